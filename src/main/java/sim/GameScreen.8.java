package sim;

import app.anim.FrameSequencer;
import app.anim.ImageLoader;
import app.anim.SpriteAnim;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;
import com.ea.sdksdk.SDKCanvas;
import java.util.Stack;

public final class GameScreen extends ScrollableMenu implements Runnable {
    private short selectedIndex2;
    private short hoverIndex;
    private int animationStep;
    private int rowCount;
    private int pendingSim;
    private HouseObject focusActor;
    private int scrollX;
    private int scrollY;
    private int animFrame;
    private int cameraY;
    private int focusTimer;
    private int state;
    private int elapsed;
    private int pendingState;
    private int actionIndex;
    private int actionDelay;
    private int ackCount;
    private byte mode;
    private boolean busy;
    private int panelX;
    private int fieldB;
    private int panelWidth2;
    private int panelHeight;
    private int stage;
    private int bankCursor;
    private int bankIndex;
    private byte dragState;
    private byte[] bankSims;
    private boolean hasPet;
    private HouseObject petObject;
    private boolean hasOverlay;
    private boolean confirmOpen;
    private int maxBottomWidth;
    private int maxCountWidth;
    private int bottomPanelY;
    private boolean paused;
    private HouseObject currentObject;
    private boolean hasCurrentObject;
    private Stack history;
    private boolean canUndo;
    private boolean canRedo;
    private boolean facingLocked;
    private FrameSequencer infoSprite;
    private FrameSequencer cursorSprite;
    private int actionType2;
    private int topIconId;
    private int bottomIconId;
    private int selectedIdx;
    private int focusCol;
    private int selectedZ;
    private int pendingItem;
    private int pendingX;
    private int pendingY;
    private int pendingZ;
    private int[] extraArgs;
    private int extraCount;
    private SimAgent world;
    private House house;
    private int pickIndex;
    private int pickDelta;
    FrameSequencer badgeIcon;
    FrameSequencer selectSprite;
    FrameSequencer backSprite;
    FrameSequencer busySprite;
    FrameSequencer alertSprite;
    FrameSequencer moodSprite;
    FrameSequencer arrowIcon;
    FrameSequencer nextArrowIcon;
    FrameSequencer markerSprite;
    FrameSequencer highlightSprite;
    private int[] tmpPos = new int[10];
    private int[] animX = new int[48];
    private int[] animY = new int[48];
    boolean dirty2 = false;
    int fixedX = animFrame;
    int fixedY = cameraY;
    int paneX = 70;
    int paneY = 170;
    int paneWidth = 210;
    protected int dragX = 0;
    protected int dragY = 0;
    protected boolean dragging = false;

    public void drawCursor(Graphics g, int x, int y) {
        // The cursor is hidden in state 19.
        if (state != 19) {
            cursorSprite.paint(g, x, y);
        }
    }

    public void drawHouseRows(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        AppEngine se = screen;
        House mod = house;
        int ITEM_W = 49;
        int txtX = clipX + 3;
        int renderIndex = getScrollOffset();
        int selectedIndex = getSelectedIndex();
        int rowY = clipY;
        int renderCount = 0;
        for (; (rowY < clipY + clipH) && (renderIndex < getItemCount()); renderIndex++) {
            // One hit region is registered per visible row, numbered from 10. The last row may run
            // past the clip bottom.
            AppEngine.registerRegion(renderCount + 10, clipX, rowY, clipW, ITEM_W);
            renderCount++;
            int textId = mod.getEntryLabel(mod.getEntryAt(renderIndex));
            int font;
            if (renderIndex == selectedIndex) {
                drawRowFrame(g, clipX, rowY, clipW, ITEM_W, clipY + clipH, 0x33000000, renderIndex);
                font = 0;
            } else {
                drawHighlight(g, clipX, rowY, clipW, ITEM_W, renderIndex);
                font = 1;
            }
            se.drawSoftKeyEntry(textId, font, txtX, rowY + 24, 6);
            rowY += ITEM_W;
            drawSeparator(g, clipX, rowY, clipW);
        }
    }

    public void handleTapZone(int pointerX, int pointerY) {
        if (isPressed(pointerX, pointerY, 4128, 12)) {
            // Advancing a card takes priority; otherwise a random tick below 15 starts a pan to a
            // random card, and any other tick falls back to state 5.
            if (world.canAdvanceCard()) {
                selectCell(world.offsetX(0), world.offsetY(0) + 1, false);
            } else if (screen.getRandomTick() < 15) {
                beginPan(world.pickRandomCard());
            } else {
                setState(5);
            }
        }
    }

    protected void setState(int newState) {
        AppEngine se = screen;
        // Hit regions are cleared before the new state registers its own. leaveState runs whenever
        // the old state was 1, even when re-entering state 1.
        AppEngine.resetRegions();
        int oldState = state;
        state = newState;
        elapsed = 0;
        if (oldState == 1) {
            leaveState();
        }
        // Busy is the default for every state; only states 5 and 7 clear it. applyViewport runs
        // after the switch, so it sees the new state's setup.
        busy = true;
        se.resetScrollers();
        clearDirection();
        switch (newState) {
            case 1:
                startThread();
                stage = 0;
                hasPet = false;
                hasOverlay = false;
                break;

            case 2:
                se.setScrollLayout(actionIndex, actionDelay);
                break;

            case 3:
                loadSlots();
                setSoftKeys(84, 69);
                break;

            case 4:
                se.stopAll();
                break;

            case 5:
                setCurrentSprite(1);
                busy = false;
                break;

            case 6:
                enterMenu2();
                setSoftKeys(32, 33);
                break;

            case 7:
                busy = false;
                break;

            case 11:
                selectedZ = world.advanceTalk();
                setSoftKeys(704, 703);
                break;

            case 15:
                setSoftKeys(pendingZ, pendingY);
                break;

            default:
                break;
        }
        applyViewport();
    }

    protected void requestState(int nextState) {
        pendingState = nextState;
        // Only records the target state and starts a fade-in unless one is already running.
        if (!screen.isFadingIn()) {
            screen.fadeIn();
        }
        clearDirection();
    }

    public void setPendingAction(int item, int x, int y, int fallbackKey) {
        pendingItem = item;
        pendingX = x;
        pendingY = y;
        // The key becomes 717 when the need level equals the item's sprite layer; state 15 shows
        // pendingZ and pendingY as its soft keys.
        pendingZ = world.needLevel(item) == house.getSpriteLayer(item) ? 717 : fallbackKey;
    }

    public void enterModeAuto(int style, int reason) {
        enterMode(style, reason, 1);
    }

    public void enterModeSilent(int style, int reason) {
        enterMode(style, reason, 0);
    }

    public void queueAction(int itemId) {
        // The item is stored under string slot -11, and mode 0 then uses that slot as its top
        // icon.
        screen.setStringSlot(-11, itemId, screen.getActiveSaveName());
        startActionMode(0, -11, -1);
    }

    public boolean isModeZero() {
        return mode == 0;
    }

    public boolean isInMode1() {
        return mode == 1;
    }

    public boolean isInMode2() {
        return mode == 2;
    }

    @Override
    public void onItemPress(int delta) {
        elapsed += delta;
        AppEngine se = screen;
        // State 1 skips the timers, the state handlers and the zoom update completely.
        if (state == 1) {
            tickPhase(delta);
        } else {
            advanceTimers(delta);
            if (facingLocked) {
                infoSprite.update(delta);
            }
            se.advanceScrollTimers(delta);
            dirty2 = false;
            switch (state) {
                case 8:
                    updateAll(delta);
                    break;

                case 5:
                    tickBuilding(delta);
                    break;

                case 17:
                    handleStateTick(delta);
                    se.advanceScrollTimers(delta);
                    break;

                case 19:
                    tickMode(delta);
                    break;

                case 6:
                    finishLoad();
                    if (dragState == 0) {
                        setState(5);
                    }
                    break;

                case 16:
                    handleKey(delta);
                    break;

                case 7:
                    updatePhase(delta);
                    break;
            }
            // Each non-loading tick clears dirty2 before the state handlers run, so zoom 30 with
            // pixel scale 4 lasts only while a handler keeps setting it. Otherwise the canvas
            // returns to zoom 1 and scale 2. Each setter is called only when the value differs.
            if (dirty2) {
                if (SDKCanvas.getInstance().getZoom() != 30F) {
                    SDKCanvas.getInstance().setZoom(30);
                }
                if (SDKCanvas.getInstance().getPixelScale() != 4) {
                    SDKCanvas.getInstance().setPixelScale(4);
                }
            } else {
                if (SDKCanvas.getInstance().getZoom() != 1F) {
                    SDKCanvas.getInstance().setZoom(1);
                }
                if (SDKCanvas.getInstance().getPixelScale() != 2) {
                    SDKCanvas.getInstance().setPixelScale(2);
                }
            }
        }
    }

    public HouseObject placeActorAt(int type, int gx, int gy, int zOrder, int subtype) {
        House mod = house;
        int px = mod.toWorldX(gx);
        int py = mod.toWorldY(gy);
        return createActor(type, px, py, zOrder, subtype);
    }

    public HouseObject findObjectOfKind(int category, int gx, int gy) {
        int bestDist = -1;
        HouseObject bestObj = null;
        HouseObject objects[] = getObjects();
        for (int i = 0; i < objects.length; i++) {
            HouseObject obj = objects[i];
            if (obj.getType() != category) {
                continue;
            }
            // Manhattan distance in the coordinates given; (2,3) to (5,1) is 3 + 2 = 5.
            int dist = Math.abs(gx - obj.getPosX()) + Math.abs(gy - obj.getPosY());
            // The bestObj null check lets the first match replace the -1 starting distance. A tie
            // keeps the earlier object, and null comes back when nothing matches.
            if (dist < bestDist || bestObj == null) {
                bestDist = dist;
                bestObj = obj;
            }
        }
        return bestObj;
    }

    public boolean hasObjectAt(int category, int gx, int gy) {
        House mod = house;
        gx = mod.toGridColumn(gx);
        gy = mod.toGridColumn(gy);
        HouseObject objects[] = getObjects();
        for (int i = 0; i < objects.length; i++) {
            HouseObject obj = objects[i];
            if (obj.getCategory() != category) {
                continue;
            }
            int objX = mod.toGridColumn(obj.getPosX());
            int objY = mod.toGridRow(obj.getPosY());
            if (objX == gx && objY == gy) {
                return true;
            }
        }
        return false;
    }

    public void traceEvent(String tag) {
    }

    public void setPending(HouseObject obj) {
        if (hasPet || confirmOpen) {
            return;
        }
        currentObject = obj;
        focusActor = null;
        if (obj == null) {
            hasCurrentObject = true;
        }
    }

    public void selectUnit(HouseObject obj) {
        focusActor = obj;
        if (obj != null) {
            int pos[] = tmpPos;
            obj.computeScreenPos(pos);
            animFrame = pos[0];
            cameraY = pos[1];
            paused = true;
            focusTimer = 0;
        } else {
            animFrame = scrollX;
            cameraY = scrollY;
            paused = false;
        }
    }

    public void commitSelection(HouseObject obj) {
        selectUnit(obj);
        // Unlike selectUnit, this also makes the focus position the new scroll position.
        scrollX = animFrame;
        scrollY = cameraY;
        centerCamera();
    }

    public void setObjectTarget(int targetX, int targetY, int zOrder, int subtype) {
        HouseObject actor = createActor(7, targetX, targetY, 3, -1);
        // Actor creation may return null, and in that case nothing is set.
        if (actor != null) {
            actor.setSpriteAndTimer(zOrder, subtype);
        }
    }

    public void setCellValue(int gx, int gy, int value) {
        HouseObject actor = createActor(8, gx, gy, 3, -1);
        if (actor != null) {
            actor.setHeightOffset(value);
        }
    }

    public void removeUnit(HouseObject obj) {
        // Focus and pet selection are dropped first, so neither keeps pointing at the removed
        // object.
        if (focusActor == obj) {
            selectUnit(null);
        }
        if (hasPet && petObject == obj) {
            resetSelection2();
        }
        // Only objects flagged 0x4000 carry a bank item id; any other object skips the bank
        // update.
        int itemId = obj.hasFlag(0x4000) ? obj.getSlot() : -1;
        obj.setFootprintOccupancy(false);
        history.removeElement(obj);
        canUndo = true;
        if (itemId != -1) {
            canRedo = true;
            int slot = AppEngine.indexOf(itemId, bankSims);
            if (slot != -1) {
                int savedScore = world.bonusFor(itemId, 0);
                // A non-zero bonus adds 0x100 to the sound flags and a zero bonus adds 0x200. The
                // bank slot is then set to -1 so that indexOf no longer finds it.
                int soundFlags = 0x4000 | (savedScore != 0 ? 0x100 : 0x200);
                screen.playSoundSlot(soundFlags, slot);
                bankSims[slot] = -1;
            }
        }
    }

    public boolean isInState7() {
        return state == 7;
    }

    public void setSelectedPair(int a, int b) {
        AppEngine se = screen;
        selectedIndex2 = (short) a;
        hoverIndex = (short) b;
        animationStep = 0;
        rowCount = 0;
        // pendingSim keeps the combined width in the upper 16 bits: width of a, plus 5, plus width
        // of b plus 5 when b is not -1. Widths 40 and 30 give (40 + 5 + 35) << 16, which is 80 <<
        // 16.
        int base = (se.getTextWidthById(a, 1) << 16) + 0x50000;
        if (b != -1) {
            base += (se.getTextWidthById(b, 1) + 5) << 16;
        }
        pendingSim = base;
    }

    public void drawRowList(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        AppEngine se = screen;
        SimAgent controller = se.getAgent();
        if (getItemCount() == 0) {
            // An empty list draws only label 664, centred at the top, and registers no rows.
            se.drawSoftKeyEntry(664, 1, clipX + (clipW >> 1), clipY + 3, 17);
            return;
        }
        // A cached width of 0 means it has not been measured yet, so it is measured again on every
        // draw until some label is wider than 0. Measuring starts at index 1.
        if (maxBottomWidth == 0) {
            int count = controller.getRowCount();
            int w = 0;
            for (int i = 1; i < count; i++) {
                int textW = se.getTextWidthById(controller.getItemAt(i), 1);
                w = w <= textW ? textW : w;
            }
            maxBottomWidth = w;
        }
        int ITEM_W = 49;
        int ICON_W = clipW;
        int TEXT_W = maxBottomWidth;
        int PAD = 3;
        // The icon fills the width left after the widest label and 9 pixels. With clipW 200 and
        // label width 60, iconW is 131 and iconX is clipX + 66.
        int iconW = ICON_W - TEXT_W - 9;
        int iconX = (clipX + clipW) - iconW - PAD;
        int renderIndex = getScrollOffset();
        int selectedIndex = getSelectedIndex();
        int rowY = clipY;
        while ((rowY < clipY + clipH) && (renderIndex < getItemCount())) {
            int i = controller.getSlotItem(renderIndex);
            int itemId = controller.getItemAt(i);
            if (renderIndex == selectedIndex) {
                drawRowFrame(g, clipX, rowY, clipW, ITEM_W, clipY + clipH, 0x33000000, renderIndex);
            } else {
                drawHighlight(g, clipX, rowY, clipW, ITEM_W, renderIndex);
            }
            se.drawSoftKeyEntry(itemId, 1, clipX + PAD, rowY + 5, 0x14);
            drawCareRow(g, iconX, rowY + PAD + 5, iconW, controller.getIconFor(i), 0x10000, true);
            rowY += ITEM_W;
            drawSeparator(g, clipX, rowY, clipW);
            renderIndex++;
        }
    }

    public void drawBarRows(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        AppEngine se = screen;
        SimAgent controller = se.getAgent();
        int count = controller.sleepFlags();
        if (maxCountWidth == 0) {
            int w = 0;
            for (int i = 0; i < count; i++) {
                int textW = se.getTextWidthById(controller.talkSlotFor(i), 1);
                w = w <= textW ? textW : w;
            }
            maxCountWidth = w;
        }
        int ITEM_W = 49;
        int PAD = 3;
        int txtX3 = clipX + PAD;
        // The bar takes the space left after the widest label. Rows here get no selection frame
        // and no hit region.
        int barW = clipW - maxCountWidth - 9;
        int barX = clipX + clipW - barW - PAD;
        int renderIndex = getScrollOffset();
        int rowY = clipY;
        for (; (rowY < clipY + clipH) && (renderIndex < getItemCount()); renderIndex++) {
            int i = controller.talkSlotFor(renderIndex);
            int itemId = controller.talkStateAt(renderIndex);
            drawHighlight(g, clipX, rowY, clipW, ITEM_W, renderIndex);
            se.drawSoftKeyEntry(i, 1, txtX3, rowY + 15, 0x14);
            drawGauge(g, barX, rowY + 21, barW, itemId);
            rowY += ITEM_W;
            drawSeparator(g, clipX, rowY, clipW);
        }
    }

    public void drawStatRows(Graphics g, int clipX, int clipY, int clipW, int clipH, int type) {
        AppEngine se = screen;
        SimAgent controller = world;
        House mod = house;
        int ITEM_W = 49;
        int PAD = 3;
        int txtX = clipX + PAD + 18;
        // Column layout. With a badge width of 20, the value column starts 46 pixels from the
        // right edge, its divider is 26 pixels from the right edge, and the number is centred 36
        // pixels from the right edge.
        int ICON2_W = clipX + PAD + 36 + PAD;
        int txtX2 = ICON2_W + PAD;
        int txtW = SpriteAnim.getWidth(badgeIcon.getSequence(), 0);
        int percW = (txtW + PAD) << 1;
        int txtX3 = clipX + clipW - percW;
        int divX1 = txtX3 + txtW;
        int txtX4 = (txtX3 + divX1) >> 1;
        int percX = txtX3 - txtW - PAD;
        int txtX5 = divX1 + PAD;
        int txtH = SpriteAnim.getHeight(arrowIcon.getSequence(), arrowIcon.getFrame());
        int arrowY = (ITEM_W - txtH) >> 1;
        int renderIndex = getScrollOffset();
        int selectedIndex = getSelectedIndex();
        int rowY = clipY;
        int renderCount = 0;
        for (; (rowY < clipY + clipH) && (renderIndex < getItemCount()); renderIndex++) {
            int key;
            if (type == 5) {
                key = controller.itemCount(renderIndex);
            } else if (type == 9) {
                key = mod.getCostForShopType(pickIndex, renderIndex);
            } else {
                // Any type other than 5 or 9 is expected to be 6.
                AppEngine.checkCondition(type == 6, "argh!");
                key = mod.getSlotValue(bottomPanelY, renderIndex);
            }
            int iconGroup = mod.getObjectGroup(key);
            int shadowIndex = mod.getShadowIndex(key);
            if (renderIndex == selectedIndex) {
                drawRowFrame(g, clipX, rowY, clipW, ITEM_W, clipY + clipH, 0x33000000, renderIndex);
                if (type == 9) {
                    arrowIcon.paint(g, percX, rowY + arrowY);
                    nextArrowIcon.paint(g, txtX5, rowY + arrowY);
                    int pW = SpriteAnim.getWidth(arrowIcon.getSequence(), arrowIcon.getFrame());
                    int pH = SpriteAnim.getHeight(nextArrowIcon.getSequence(), nextArrowIcon.getFrame());
                    // Regions 3 and 4 are the arrows on the selected row; they are registered only
                    // for type 9.
                    AppEngine.registerRegion(0x03, percX, rowY + arrowY, pW, pH);
                    AppEngine.registerRegion(0x04, txtX5, rowY + arrowY, pW, pH);
                }
            } else {
                drawHighlight(g, clipX, rowY, clipW, ITEM_W, renderIndex);
            }
            // A row whose top lands on the clip's last pixel line gets no hit region; row regions
            // are numbered from 10.
            if (rowY < (clipY + clipH) - 1) {
                AppEngine.registerRegion(0xA + renderCount, clipX, rowY, clipW, ITEM_W);
            }
            renderCount++;
            SpriteAnim.drawFrame(g, shadowIndex, 0, txtX, rowY + 24);
            if (renderIndex == selectedIndex) {
                se.drawScrollerBitmap(0, g, iconGroup, 1, txtX2, rowY + 24, 70, 6);
            } else {
                se.drawMenuItem(g, iconGroup, 1, txtX2, rowY + 24, 70, 6);
            }
            int need = controller.needLevel(key);
            if (renderIndex == selectedIndex) {
                // The selected row previews the pending change by adding pickDelta to its need.
                need += pickDelta;
            }
            // The number is shown as "need, slot 27, layer", with 1 instead of the layer for type
            // 6.
            if ((need > 0) || (type == 6) || ((renderIndex == selectedIndex) && (type == 9))) {
                EncodedString str = se.nextBuffer();
                se.appendNumber(need);
                se.appendStringSlot(27);
                if (type == 6) {
                    se.appendNumber(1);
                } else {
                    se.appendNumber(mod.getSpriteLayer(key));
                }
                se.drawStringAt(str, 1, txtX4, rowY + 24, 3);
            }
            rowY += ITEM_W;
            drawSeparator(g, clipX, rowY, clipW);
        }
        // The three column dividers are drawn after the rows, on top of the row frames.
        g.setColor(0x33FFFFFF);
        g.drawLine(ICON2_W, clipY, 1, clipH);
        g.drawLine(txtX3, clipY, 1, clipH);
        g.drawLine(divX1, clipY, 1, clipH);
    }

    public int drawStatusRow(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            int iconX = x + 10;
            int iconY = 24 - (SpriteAnim.getHeight(573, 0) >> 1);
            int textW = w - 30;
            int textX = x + w - textW;
            SimAgent controller = world;
            int entry = controller.getCurrentEntry();
            int textId = controller.getEntryTextId(entry);
            int iconId = entry == -1 ? 195 : 596;
            screen.drawTextWrapped(19, textId, 1, textW, textX, y + 24, 6);
            SpriteAnim.drawFrame(g, iconId, 0, iconX, y + iconY);
        }
        // A null Graphics only measures. The result is 52 minus the height from drawInfoFrame.
        return 52 - screen.drawInfoFrame(null, x, y, w, h);
    }

    public int drawPetRows(Graphics g, int x, int y, int w, int h) {
        // A null Graphics only measures; 96 equals the sum returned below.
        if (g == null) return 96;
        SimAgent controller = world;
        int sleepId = getSelectedSlotId();
        drawCareRow(g, x, y, w, controller.getIconFor(sleepId), 0x10000, true);
        int barY = y + 18 + 12;
        int BAR_H = 3;
        int[] displayValues = tmpPos;
        // tmpPos is reused to hold up to two (id, value) pairs, and an id of -1 ends the list
        // early.
        controller.fillValues(sleepId, displayValues);
        for (int i = 0; i < 4; i += 2) {
            if (displayValues[i] == -1) {
                break;
            }
            int value = displayValues[i + 1];
            drawCareRow(g, x, barY + BAR_H, w, displayValues[i], value, false);
            barY += BAR_H + 30;
        }
        return 18 + 6 + 48 + 8 + 16;
    }

    @Override
    protected synchronized void tick() {
        AppEngine se = screen;
        switch (stage) {
            case 0:
                AppEngine.clearHits();
                stage++;
                break;

            case 1: {
                House mod = house;
                mod.setArea(panelX, fieldB, panelWidth2, panelHeight);
                canUndo = true;
                canRedo = true;
                boolean followTownFallback = true;
                switch (mode) {
                    case 2:
                        endInteraction();
                        break;

                    case 1:
                        refreshAllSims();
                        // In mode 1 the camera jumps to the town only when there is at most one
                        // town; otherwise it keeps the position left by refreshAllSims.
                        followTownFallback = getTowns().length <= 1;
                        break;

                    default:
                        handleExitState();
                        break;
                }
                if (followTownFallback) {
                    HouseObject item = getTown();
                    int x = item.getPosX();
                    int y = item.getPosY();
                    animFrame = mod.isoToScreenX(x, y);
                    cameraY = mod.isoToScreenY(x, y);
                }
                scrollX = animFrame;
                scrollY = cameraY;
                clearCurrent();
                fixedX = animFrame;
                fixedY = cameraY;
                centerCamera();
                stage++;
                se.resetAnim();
                break;
            }

            case 2: {
                int action = 8;
                switch (mode) {
                    default:
                        // After the failed check an unknown mode falls through into case 0.
                        AppEngine.checkCondition(false, "invalid map mode");
                        // an unknown mode is handled like mode 0

                    case 0: {
                        action |= 0x10;
                        HouseObject townLot = findObjectByTag(10);
                        if (townLot != null) {
                            if (townLot.getType() == 46) {
                                // Type 46 sets a flag bit and repeats the 0x10 already set above.
                                action |= 0x8000000 | 0x10;
                            }
                            if (townLot.getType() == 48) {
                                action |= 0x10000000;
                            }
                            if (townLot.getType() == 50) {
                                action |= 0x20000000;
                            }
                            if (townLot.getType() == 52) {
                                action |= 0x40000000;
                            }
                        }
                        break;
                    }

                    case 1:
                        if (se.getSelection() == 52) {
                            action |= 0x20000;
                        } else if (se.getSelection() == 54) {
                            action |= 0x40000;
                        }
                        break;

                    case 2:
                        action |= 0x20;
                        break;
                }
                if (se.isActionReady(action)) {
                    stage++;
                }
                break;
            }

            case 3: {
                ImageLoader regions = se.getSaveSlotData();
                House mod = house;
                if (isInMode2()) {
                    // Loads images 51 and 48 into slots 0 to 3. pal1 stays patch 0, and pal2 is
                    // patch 1 for slot 0 up to patch 4 for slot 3.
                    int num = 0;
                    int pal1[] = mod.getPatchColors(0);
                    int pal2[] = mod.getPatchColors(1);
                    SpriteAnim.loadImageWithPoints(regions, 51, pal1, pal2, num);
                    SpriteAnim.loadImageWithPoints(regions, 48, pal1, pal2, num);
                    num++;
                    pal2 = mod.getPatchColors(2);
                    SpriteAnim.loadImageWithPoints(regions, 51, pal1, pal2, num);
                    SpriteAnim.loadImageWithPoints(regions, 48, pal1, pal2, num);
                    num++;
                    pal2 = mod.getPatchColors(3);
                    SpriteAnim.loadImageWithPoints(regions, 51, pal1, pal2, num);
                    SpriteAnim.loadImageWithPoints(regions, 48, pal1, pal2, num);
                    num++;
                    pal2 = mod.getPatchColors(4);
                    SpriteAnim.loadImageWithPoints(regions, 51, pal1, pal2, num);
                    SpriteAnim.loadImageWithPoints(regions, 48, pal1, pal2, num);
                    applyStageOne();
                    stage++;
                } else {
                    enterMenu2();
                    // Repeats until dragState is no longer positive. While bankIndex is negative,
                    // each pass just counts it down.
                    while (dragState > 0) {
                        if (bankIndex >= 0) {
                            finishLoad();
                        } else {
                            dragState--;
                        }
                    }
                    stage++;
                }
                break;
            }

            case 4: {
                int ambient[] = null;
                int waitLen = 0;
                if (isInMode2()) {
                    waitLen = 3000;
                    ambient = ambientSoundsFull;
                } else if (se.getSelection() == 52) {
                    waitLen = 8000;
                    ambient = ambientSoundsShort;
                } else if (se.getSelection() != -1) {
                    waitLen = 10000;
                    ambient = ambientSoundsFull;
                }
                extraArgs = ambient;
                extraCount = waitLen;
                stage++;
                break;
            }

            case 5:
                se.setFadeSpeed(50);
                se.fadeIn();
                threadState = 2;
                stage++;
                break;

            case 6:
                if (!se.isFading()) {
                    se.setFadeSpeed(50);
                    se.fadeOut();
                    // Fades out and enters the state stored in ackCount; mode 2 sends message 1,
                    // every other mode sends message 0.
                    setState(ackCount);
                    if (isInMode2()) {
                        onMessage((byte) 1);
                    } else {
                        onMessage((byte) 0);
                    }
                    threadState = 3;
                    AppEngine.logEvent("loading");
                    stage++;
                }
                break;

            default:
                break;
        }
    }

    public void startActionMode(int mode, int slot, int itemId) {
        ImageLoader regions = screen.getSaveSlotData();
        SimAgent controller = world;
        int pal1[] = animX;
        int pal2[] = animY;
        House mod = house;
        controller.markTalkDone();
        screen.vibrate();
        actionType2 = mode;
        // State 19 hides the cursor in drawCursor and routes ticks to tickMode.
        setState(19);
        setMode2(1);
        int ICON_RES0 = -1;
        int requestId;
        switch (mode) {
            case 0:
                ICON_RES0 = slot;
                requestId = 0x80000;
                slot = -1;
                break;

            case 1:
                requestId = 0x100000;
                ICON_RES0 = 790;
                slot = -1;
                break;

            case 2:
                requestId = 0x200000;
                ICON_RES0 = 789;
                slot = -1;
                break;

            case 3:
                requestId = 0x400000;
                ICON_RES0 = 791;
                slot = -1;
                break;

            case 4:
                requestId = 0x800000;
                ICON_RES0 = 792;
                break;

            case 5:
                requestId = 0x1000000;
                ICON_RES0 = 794;
                slot = -1;
                break;

            case 6:
                requestId = 0x2000000;
                ICON_RES0 = 795;
                break;

            // Modes 6 and 7 share one request and differ only in the top icon.
            case 7:
                requestId = 0x2000000;
                ICON_RES0 = 797;
                break;

            case 8:
                ICON_RES0 = controller.persistentId(controller.personaIndex());
                requestId = 0x4000000;
                // Modes 4, 6 and 7 keep the caller's slot as the bottom icon, mode 8 uses 799, and
                // every other mode clears it to -1.
                slot = 799;
                break;

            default:
                requestId = 0;
                slot = -1;
                break;
        }
        SpriteAnim.loadImage(regions, 27);
        SpriteAnim.loadImage(regions, 26);
        // Three requests build their images here, recoloured through the animX and animY scratch
        // arrays. Every other request, including 0 for an unknown mode, goes to startScene.
        if (requestId == 0x2000000) {
            mod.applyPalette(0, pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 20, pal1, pal2, 0);
            mod.applyPalette(controller.dreamCost(focusCol), pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 21, pal1, pal2, 0);
        } else if (requestId == 0x100000) {
            mod.applyPalette(0, pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 24, pal1, pal2, 0);
            mod.applyPalette(itemId, pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 25, pal1, pal2, findTownByTag(itemId).getStatusFlags());
        } else if (requestId == 0x800000) {
            mod.applyPalette(0, pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 29, pal1, pal2, 0);
        } else {
            screen.startScene(requestId);
        }
        topIconId = ICON_RES0;
        bottomIconId = slot;
        selectedIdx = itemId;
    }

    @Override
    public boolean isPressed(int left, int top, int right, int bottom) {
        return super.isPressed(left, top, right, bottom);
    }
}
