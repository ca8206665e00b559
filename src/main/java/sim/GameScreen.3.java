package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;

public final class GameScreen extends ScrollableMenu implements Runnable {

    private       boolean dirtyView;
    private       boolean suspended;
    private       int     cleanTimer;
    private       FrameSequencer   actionButton;
    private       FrameSequencer   buttonHover;
    private       FrameSequencer   buttonPress;
    private       int     comboTimer;
    private       int     holdTimer;
    private       int     idleTimer;
    private       int     fadeTimer;
    private       int     flashTimer;
    private       short   pendingOption;
    private       short   pendingAction;
    private       int     scrollOffset;
    private       int     scrollTarget;
    private       int     scrollSpeed;
    private       HouseObject focusObject;
    private       int     frameTimer;
    private       int     frameIndex;
    private       int     blinkTimer;
    private       int     cameraY;
    private       boolean blinking;
    private       int     blinkCount;
    private       FrameSequencer   cursorSprite;
    private       int     cursorFrame;
    private       int     cursorTimer;
    private       int     state;
    private       int     elapsed;
    private       int     viewportMode;
    private       int     slotMode;
    private       byte    mode;
    private       boolean busy;
    private       int     panelX;
    private       int     panelWidth2;
    private       short   actionCode;
    private       byte[]  bankSims;
    private       boolean hasPet;
    private       boolean cancelled;
    private       short   selectedOption;
    private       short[] bottomIconIds;
    private       short[] commandArgs;
    private       HouseObject hoverItem;
    private       boolean hasOverlay;
    private       short[] footerIconIds;
    private       int     hoverIndex;
    private       boolean cleaningOpen;
    private       boolean cleaningPending;
    private       short[] cleaningItems;
    private       boolean finished;
    private       int     panelMode;
    private       int     actionTimer;
    private       int     defaultIndex;
    private       int     selectedGroup;
    private       int     selectedSlot;
    private       boolean canAct;
    private       int     actionType;
    private       int     actionType2;
    private       int     topIconId;
    private       int     bottomIconId;
    private       int     layoutMode;
    private       HouseObject selection;
    private       int     drawMode;
    private       int     boardTop;
    private       int     boardBottom;
    private       FrameSequencer[] cardSprites;
    private       int[][] cardPositions;
    private       int     barValue;
    private       int     barMax;
    private       int     cellCount;
    private       int     focusCol;
    private       int     focusRow;
    private       int     idleTicks;
    private       int     holdTicks;
    private       int     queueCount;
    private       int[]   itemIds;
    private       HouseObject[] items;
    private       int[]   itemX;
    private       int[]   itemY;
    private       SimAgent      world;
    private       House         camera;
    private       short[] menuData;
    private       EncodedString[] labels;
    private       int     decayRate;
    private       int     focusIndex;
    private       short[][] layoutTable;
    FrameSequencer iconA;
    FrameSequencer arrowIcon;
    FrameSequencer bannerIcon;
    private int[] tmpPos = new int[10];
    /**
     * These 48-entry buffers receive frame positions from applyPalette and are passed to
     * loadAnimFramesSync.
     */
    private int[] animX = new int[48];
    private int[] animY = new int[48];
    int bonusCount = 0;
    boolean dirty2 = false;
    /**
     * This initialiser runs before any assignment to cameraY, so fixedY starts at 0 and does not
     * follow later camera moves.
     */
    int fixedY = cameraY;
    private int[]     barPos = new int[4];
    private int[]     barLevel = new int[4];
    int baseSpeed = 70;
    int counter = 0;
    protected int state2 = 0;
    protected int target = 0;
    protected boolean dirty = false;
    protected boolean busy2 = false;
    protected boolean focusActor = false;
    protected boolean inCooking2 = false;

    private void applyStatus(int flags, int button) {
        screen.handleScrollKey(menuData, flags);
        SimAgent world = this.world;
        int kind = menuData[2];

        if (matchesInput(flags, button, 4128, 32027)) {
            switch (kind) {
                // Kinds 0 to 2 keep the menu open so they can be repeated. The other handled kinds
                // close it after acting.
                case 0:
                    world.addWeekday(1000);
                    break;

                case 1:
                    world.runDebugCommand(0);
                    break;

                case 2:
                    world.runDebugCommand(1);
                    break;

                case 3:
                    world.runDebugCommand(2);
                    leaveMenu();
                    break;

                case 4:
                    world.runDebugCommand(12);
                    leaveMenu();
                    break;

                case 5: {
                    HouseObject[] objects = getObjects();

                    for(int k = 0; k < objects.length; k++) {
                        // The state flag is checked first so objects already in that state are not
                        // triggered again. Case 6 undoes only those objects.
                        if (objects[k].hasFlag(67108864) && !objects[k].hasStateFlag(256)) {
                            objects[k].triggerBurn();
                        }
                    }

                    leaveMenu();
                    break;
                }

                case 6: {
                    HouseObject[] objects = getObjects();

                    for(int k = 0; k < objects.length; k++) {
                        if (objects[k].hasFlag(67108864) && objects[k].hasStateFlag(256)) {
                            objects[k].resetFlags();
                        }
                    }

                    leaveMenu();
                    break;
                }

                case 7: {
                    HouseObject[] objects = getObjects();

                    for(int k = 0; k < objects.length; k++) {
                        if (objects[k].hasFlag(134217728) && !objects[k].hasStateFlag(512)) {
                            objects[k].triggerOverflow();
                        }
                    }

                    leaveMenu();
                    break;
                }

                case 8: {
                    HouseObject[] objects = getObjects();

                    for(int k = 0; k < objects.length; k++) {
                        if (objects[k].hasFlag(134217728) && objects[k].hasStateFlag(512)) {
                            objects[k].resetSecondary();
                        }
                    }

                    leaveMenu();
                    break;
                }

                case 9:
                    world.runDebugCommand(24);
                    leaveMenu();
                    break;

                case 10:
                    world.runDebugCommand(25);
                    leaveMenu();
                    break;

                // Kinds 11 to 15 are adjustable rows that the confirm input leaves alone. They are
                // handled by the left/right branch below.
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    break;

                default:
                    // Menu items start at index 5 of menuData and index 2 holds the current
                    // selection. Kinds past 15 run the command stored in their own item.
                    world.runDebugCommand(menuData[kind + 5]);
                    leaveMenu();
            }
        } else if (matchesInput(flags, button, 98384, 0)) {
            // The pressed bits pick one command of each odd/even pair. The label is then rebuilt
            // so the row shows the new score.
            boolean pressed = (flags & 0x8010) != 0;
            if (kind == 11) {
                world.runDebugCommand(pressed ? 13 : 14);
                labels[11] = AppEngine.newStringBuffer("< Cooking: " + world.needScore(0) + " >");
            } else {
                // Rows 12 to 15 are reached by pre-incrementing row, so labels share the same
                // index as kind.
                int row = 11 + 1;
                if (kind == row) {
                    world.runDebugCommand(pressed ? 15 : 16);
                    labels[row] = AppEngine.newStringBuffer("< Cleaning: " + world.needScore(1) + " >");
                } else if (kind == ++row) {
                    world.runDebugCommand(pressed ? 17 : 18);
                    labels[row] = AppEngine.newStringBuffer("< Fishing: " + world.needScore(2) + " >");
                } else if (kind == ++row) {
                    world.runDebugCommand(pressed ? 19 : 20);
                    labels[row] = AppEngine.newStringBuffer("< Repairing: " + world.needScore(3) + " >");
                } else if (kind == ++row) {
                    world.runDebugCommand(pressed ? 21 : 22);
                    labels[row] = AppEngine.newStringBuffer("< Gardening: " + world.needScore(4) + " >");
                }
            }
        } else if (matchesInput(flags, button, 0, 4)) {
            leaveMenu();
        }

    }

    private void tickSlots(int delta, int limit, int[] slots) {
        idleTicks += delta;
        // The counter restarts at 0 rather than carrying the excess. slots must be non-empty for
        // the random pick.
        if (idleTicks > limit) {
            idleTicks = 0;
            int index = screen.randomInRange(0, slots.length - 1);
            screen.getSound().play(slots[index], 1);
        }

    }

    private void setSlotMark(int slot, boolean flag) {
        short[] pos = layoutTable[slot];
        short x;
        short y;
        int key;
        if (flag) {
            x = pos[2];
            y = pos[3];
            key = 635;
        } else {
            x = pos[0];
            y = pos[1];
            key = 633;
        }

        // Layout coordinates are shifted into 16.16 fixed point. The flag picks the second
        // coordinate pair and key 635; otherwise the first pair and key 633 are used.
        int index = allocSlot(key, x << 16, y << 16, 20);
        if (index != -1) {
            // The flag is packed into bit 16 and the slot into the low bits, so slot must stay
            // below 65536. For example, slot 3 with the flag set stores 0x10003. Nothing is tagged
            // when allocSlot returns -1.
            cardPositions[index][2] = (flag ? 1 << 16 : 0) | slot;
        }

    }

    private void drawBarSegment(Graphics graphics, int x, int y, int w, int h, int capLeft, int capRight, int mid, int style) {
        int savedHeight = graphics.getHeight();
        int savedDepth = graphics.getDepth();
        int savedWidth = graphics.getWidth();
        int savedColor = graphics.getColor();
        int fullWidth = FixedMath.mul(w, h);
        int leftW = SpriteAnim.getWidth(capLeft, style);
        int rightW = SpriteAnim.getWidth(capRight, style);
        // The middle is capped so that left cap, middle and right cap never exceed w. When the
        // scaled width is shorter, the right cap sits right after the shortened middle.
        int midW = Math.min(w - rightW - leftW, fullWidth - leftW);
        graphics.clearRect(x + leftW, savedDepth, midW, savedColor);
        SpriteAnim.drawFrame(graphics, mid, style, x + leftW, y);
        graphics.clearRect(x, savedDepth, leftW, savedColor);
        SpriteAnim.drawFrame(graphics, capLeft, style, x, y);
        graphics.clearRect(x + leftW + midW, savedDepth, rightW, savedColor);
        SpriteAnim.drawFrame(graphics, capRight, style, midW + (leftW + x), y);
        // This passes back the four values read on entry, undoing the per-segment changes made
        // above.
        graphics.clearRect(savedHeight, savedDepth, savedWidth, savedColor);
    }

    private void drawCareRow(Graphics graphics, int x, int y, int width, int slot, int fill, boolean flag) {
        int barWidth = width + 1;
        int careFlags = world.getCareFlags(slot);
        int style;
        // Bit 2 takes priority over bit 1 when choosing the style.
        if ((careFlags & 2) != 0) {
            style = 1;
        } else if ((careFlags & 1) != 0) {
            style = 3;
        } else {
            style = 2;
        }

        // A highlighted row draws only the background in the care style. Otherwise a neutral
        // background is drawn, with the fill on top in style + 3.
        drawBarSegment(graphics, x, y, barWidth, 65536, 668, 669, 667, flag ? style : 0);
        if (!flag) {
            drawBarSegment(graphics, x, y, barWidth, fill, 668, 669, 667, style + 3);
        }

        int icon = world.getCareIcon(slot);
        int iconX = x + (barWidth >> 1);
        int iconY = y + 3;
        int variant = flag ? 0 : 1;
        screen.drawSoftKeyEntry(icon, variant, iconX, iconY, 17);
    }

    private void drawPetPanel(Graphics graphics, int x, EncodedString top, EncodedString bottom) {
        AppEngine engine = screen;
        int w = engine.getWidth2();
        int h = engine.getHeight2();
        int type2 = actionType2;
        int half = w >> 1;
        int halfH = (h >> 1) - 0;
        SpriteAnim.drawFrame(graphics, x, 0, half, halfH);
        int[] offs = scratch;
        if (top != null) {
            // offs is the shared scratch buffer, so each getFirePoint call must come right before
            // the drawing that reads it.
            SpriteAnim.getFirePoint(offs, x, 0, 0);
            engine.drawStringAt(top, 1, half + offs[0], offs[1] + (halfH + 1), 17);
        }

        if (bottom != null) {
            SpriteAnim.getFirePoint(offs, x, 0, 1);
            engine.drawStringAt(bottom, 1, half + offs[0], offs[1] + (halfH + 1), 17);
        }

        if (type2 == 8) {
            SpriteAnim.getFirePoint(offs, x, 0, 0);
            drawCareRowIcon(graphics, half + offs[0], halfH + offs[1], 0, true, 0);
        } else if (type2 == 5) {
            int stage = camera.getStageSize();
            SpriteAnim.getFirePoint(offs, stage, 0, 1);
            SpriteAnim.drawFrame(graphics, stage, 0, half - offs[0], halfH - offs[1]);
        }

        if (actionType == 3) {
            if (topIconId != -1) {
                // For example, with h 320 (halfH 160) and a sprite 100 high, the top icon lands at
                // y 75 and the bottom icon at 265.
                int topY = halfH - (halfH - (SpriteAnim.getHeight(x, 0) >> 1) >> 1) - 30;
                // Types 3 and 7 draw the top id as scroller text rather than an animated sprite.
                if (type2 != 3 && type2 != 7) {
                    engine.drawAnimSprite( 0, topIconId, 1, innerWidth, half, topY, 17);
                } else {
                    engine.drawScrollerText(0, graphics, topIconId, 1, half, topY, 17);
                }
            }

            if (bottomIconId != -1) {
                int bottomY = h - 0 - (h - 0 - ((SpriteAnim.getHeight(x, 0) >> 1) + halfH) >> 1);
                engine.drawAnimSprite( 0, bottomIconId, 1, innerWidth, half, bottomY, 3);
            }
        }

    }

    private void drawStats(Graphics graphics, boolean flag) {
        SimAgent world = this.world;
        int row = 0;
        int slot;
        int stateId;
        if (flag) {
            slot = this.focusCol;
            row = focusRow;
            stateId = 9;
        } else {
            slot = world.getPanelSlot(0);
            if (slot == -1) {
                stateId = 6;
            } else {
                row = world.getPanelRow(0);
                stateId = 7;
            }
        }

        int textId = 115;
        // With no slot, only row 1 is set and stateId 6 is drawn.
        if (slot == -1) {
            if (flag) {
                textId = 628;
            }
        } else {
            AppEngine engine = screen;
            if (flag) {
                if (slot == world.getPanelSlot(0)) {
                    textId = 630;
                } else {
                    textId = 629;
                }
            }

            setStatRow(1, textId);
            setStatRow(2, world.stateCount(slot));
            setStatRow(3, world.getStatValue(slot, row));
            int rank = world.getSkillRank(slot, row);
            EncodedString name = engine.nextBuffer();
            // The append calls name no buffer, so each text is built between its nextBuffer call
            // and its setStringSlotRef. Interleaving two builds would mix them.
            engine.appendSigned(rank);
            engine.setStringSlotRef(-9, name);
            setStatRow(4, -9);
            int strangerSlot = world.stranger(slot);
            setStatRow(5, camera.getObjectWidth(strangerSlot));
            setStatRow(6, world.getTextId(world.dreamCost(slot)));
            int flags = world.getNeedFlags(slot, row);
            EncodedString flagsText = engine.nextBuffer();
            EncodedString header = engine.getStringSlot(27);
            int count = 0;

            int i;
            for(i = 0; i < SimAgent.DAY_MASKS.length; ++i) {
                if ((SimAgent.DAY_MASKS[i] & flags) != 0) {
                    // The separator goes between day names only, never before the first.
                    if (count > 0) {
                        engine.appendText(header);
                    }

                    engine.appendStringSlot(SimAgent.DAY_TEXT_IDS[i]);
                    ++count;
                }
            }

            engine.setStringSlotRef(-8, flagsText);
            setStatRow(7, -8);
            EncodedString costText = engine.nextBuffer();
            engine.appendNumber(world.getFoodCost(slot, row));
            engine.appendStringSlot(662);
            engine.appendNumber(world.getMoodBonus(slot, row));
            engine.setStringSlotRef(-7, costText);
            setStatRow(8, -7);
            if (!flag) {
                EncodedString attendText = engine.nextBuffer();
                i = 0;

                for(int j = 0; j < SimAgent.CHOICE_IDS.length; ++j) {
                    if ((SimAgent.CHOICE_IDS[j] & flags) != 0) {
                        engine.appendStringSlot(SimAgent.ATTEND_TEXT_IDS[j]);
                        ++i;
                    }
                }

                // With no choice bits set, row 9 falls back to text 664.
                if (i > 0) {
                    engine.setStringSlotRef(-6, attendText);
                    setStatRow(9, -6);
                } else {
                    setStatRow(9, 664);
                }
            }
        }

        setStatRow(1, textId);
        drawStatRow(graphics, stateId);
    }

    private int findTargetId() {
        SimAgent world = this.world;
        // The cast relies on flag 16384 marking an Occupant. With a pet and no busy state, a
        // missing hover gives -1 without checking talk.
        if (!busy && hasPet) {
            if (hoverItem != null && hoverItem.hasFlag(16384)) {
                return ((Occupant)hoverItem).getGrowthTime();
            }
        } else if (world.isTalkActive()) {
            return world.currentSimIndex();
        }

        return -1;
    }

    private void enterMenu() {
        // Any open selection and cleaning menu are closed first, so only one overlay is active.
        if (hasPet) {
            closeSelection();
        }

        if (cleaningOpen) {
            leaveCleaning();
        }

        clearDirection();
        screen.getSound().stopCurrent();
        hasOverlay = true;
        hoverIndex = 0;
        // State 16 adds item 113 ahead of the common list.
        if (state == 16) {
            AppEngine.initMenu(footerIconIds, 66, screen.getHeaderValue());
            AppEngine.appendMenuItem(footerIconIds, 113);
            AppEngine.appendMenuItem(footerIconIds, 67);
            AppEngine.appendMenuItem(footerIconIds, 60);
            AppEngine.appendMenuItem(footerIconIds, 61);
            AppEngine.appendMenuItem(footerIconIds, 70);
            AppEngine.appendMenuItem(footerIconIds, 72);
            AppEngine.appendMenuItem(footerIconIds, 74);
            AppEngine.appendMenuItem(footerIconIds, 76);
        } else {
            AppEngine.initMenu(footerIconIds, 66, screen.getHeaderValue());
            AppEngine.appendMenuItem(footerIconIds, 67);
            AppEngine.appendMenuItem(footerIconIds, 60);
            AppEngine.appendMenuItem(footerIconIds, 61);
            AppEngine.appendMenuItem(footerIconIds, 70);
            AppEngine.appendMenuItem(footerIconIds, 72);
            AppEngine.appendMenuItem(footerIconIds, 74);
            AppEngine.appendMenuItem(footerIconIds, 76);
        }

        // Index 2 holds the highlighted item, so the menu always opens on its first entry.
        footerIconIds[2] = 0;
        applyViewport();
    }

    private void leaveMenu() {
        hasOverlay = false;
        applyViewport();
    }

    private void enterCleaning() {
        cleaningPending = false;
        if (hasPet) {
            closeSelection();
        }

        clearDirection();
        screen.getSound().stopCurrent();
        short[] menu = cleaningItems;
        cleaningOpen = true;
        AppEngine.initMenu(menu, 957, screen.getHeaderValue());
        // Item 113 appears only while the queue holds entries. Items 114 and 329 are mutually
        // exclusive.
        if (queueCount > 0) {
            AppEngine.appendMenuItem(menu, 113);
        }

        if (world.hasCardFor(null, 0)) {
            AppEngine.appendMenuItem(menu, 327);
        }

        if (!isInMode2()) {
            AppEngine.appendMenuItem(menu, 328);
        }

        if (!isInMode2() && camera.getStyleId() == 0) {
            AppEngine.appendMenuItem(menu, 114);
        } else {
            AppEngine.appendMenuItem(menu, 329);
        }

        AppEngine.appendMenuItem(menu, 116);
        AppEngine.appendMenuItem(menu, 115);
        AppEngine.appendMenuItem(menu, 117);
        AppEngine.appendMenuItem(menu, 118);
        AppEngine.appendMenuItem(menu, 119);
        AppEngine.appendMenuItem(menu, 120);
        AppEngine.appendMenuItem(menu, 122);
        if (screen.cheatActive) {
            AppEngine.appendMenuItem(menu, 123);
        }

        applyViewport();
    }

    private void leaveCleaning() {
        cleaningOpen = false;
        applyViewport();
    }

    private void leaveRepair() {
        finished = false;
        applyViewport();
    }

    private void showCareIcon() {
        setIcon(camera.getSlotForIcon(), 49, 0);
    }

    private void refreshMode() {
        int mode = getSelectedSlotId();
        // actionTimer caches the last slot, so sound and frames reload only when the selection
        // changes.
        if (mode != actionTimer) {
            actionTimer = mode;
            AppEngine engine = screen;
            engine.playSoundSlot(98304, 1);
            // A slot at level 0 gets 32768; any other level gets 65536.
            int palette = world.getSlotLevel(mode, 0) == 0 ? 32768 : 65536;
            camera.applyPalette(mode, animX, animY);
            engine.loadAnimFramesSync(palette, animX, animY, 1);
        }

    }

    private void showRepairIcon() {
        setIcon(world.getLowestSlot(), 49, defaultIndex);
    }

    private void showDefaultIcon() {
        setIcon(4, 49, -1);
    }

    private void showHealIcon() {
        setIcon(world.sleepFlags(), 49, -1);
    }

    private void showSickIcon() {
        setIcon(world.getIconSlot(), 49, -1);
    }

    private void showBonusIcon() {
        int icon = panelMode == 10 ? selectedSlot : 0;
        setIcon(world.needCount(), 49, icon);
    }

    private void selectPet() {
        selectedSlot = getSelectedSlot();
        selectedGroup = camera.getSlotCountFor(petIndexForSlot());
        setIcon(camera.getSlotCount(selectedGroup), 49, -1);
    }

    private int petIndexForSlot() {
        return world.itemCount(getSelectedSlot());
    }

    private void startRepair() {
        // finished is cleared before the result is shown.
        leaveRepair();
        screen.vibrate();
        // Text 544 is shown when a repair is needed, and 545 otherwise.
        int icon = !world.isRepairNeeded() ? 545 : 544;
        screen.drawTextLine(icon, 1, panelWidth);
        slotValue(14);
    }

    private void resetHold() {
        holdTicks = 0;
        getTown().clearFlags();
    }

    private HouseObject pickTarget() {
        HouseObject[] objects = getObjects();
        // The walk only covers indices below 257, so a longer list would leave objects that are
        // never checked.
        AppEngine.checkCondition(objects.length <= 257, "LGC isn't big enough for destination list");
        int index = screen.randomInRange(0, objects.length - 1);

        HouseObject target;
        for(int i = 0; i < objects.length; ++i) {
            target = objects[index];
            if (target.hasFlag(2048)) {
                return target;
            }

            // step a full-period generator modulo 257, skipping values past the list end
            do {
                // 1543 is 1 mod 257 and 3571 is 230 mod 257, so each step adds 230 mod 257.
                // Because 257 is prime, the index visits all 257 residues before repeating. The
                // loop tries objects.length candidates, so every in-range index is checked once
                // before null is returned.
                index = (index * 1543 + 3571) % 257;
            } while(index >= objects.length);
        }

        target = null;
        return target;
    }

    private void clearQueue() {
        queueCount = 0;
        // The arrays are allocated once with 3 entries, which caps the queue at 3.
        if (itemIds == null) {
            itemIds = new int[3];
            items = new HouseObject[3];
            itemX = new int[3];
            itemY = new int[3];
        }

        AppEngine.fillInts(itemIds, -1);
        AppEngine.fillObjects((Object[])items, (Object)null);
    }

    private void updateQueue() {
        Occupant occupant = getTown();
        int[] ids = itemIds;
        HouseObject[] queued = items;
        if (queueCount > 0) {
            if (occupant.isIdleState()) {
                --queueCount;

                // With a capacity of 3, two moves shift every entry down by one. Only the object
                // reference at the new end is cleared.
                for(int i = 0; i < 2; ++i) {
                    ids[i] = ids[i + 1];
                    queued[i] = queued[i + 1];
                    itemX[i] = itemX[i + 1];
                    itemY[i] = itemY[i + 1];
                }

                queued[queueCount] = null;
                // The next entry is announced only if one remains after the shift.
                if (queueCount > 0) {
                    broadcastTarget(ids[0], queued[0], itemX[0], itemY[0]);
                }
            } else if (ids[0] != occupant.getAnimId()) {
                int animId = occupant.getAnimId();
                if ((world.getItemFlags(animId) & 262144) == 0) {
                    ids[0] = animId;
                    queued[0] = occupant.getFruitCount();
                }
            }
        } else {
            // An empty queue is seeded from the occupant's current animation, under the same flag
            // rule.
            int animId = occupant.getAnimId();
            if ((world.getItemFlags(animId) & 262144) == 0) {
                ids[0] = occupant.getAnimId();
                queued[0] = occupant.getFruitCount();
                queueCount = 1;
            }
        }

    }

    /**
     * This removes the newest entry, not the head. Emptying the queue interrupts the occupant.
     */
    private void popQueue() {
        resetHold();
        if (queueCount > 0) {
            --queueCount;
            items[queueCount] = null;
            if (queueCount == 0) {
                getTown().interrupt();
            }
        }

    }

    private void handleAction309() {
        // Items start at index 5, and commandArgs runs parallel to bottomIconIds.
        int index = bottomIconIds[2] + 5;
        short value = commandArgs[index];
        short action = bottomIconIds[index];
        if (action == 309 || action == 308) {
            selectedOption = bottomIconIds[2];
            cancelled = true;
            world.applyCardA(bottomIconIds, commandArgs, value);
            // Slot 4 is written back after the card is applied, so it keeps actionCode whatever
            // applyCardA stored there.
            bottomIconIds[4] = actionCode;
            if (bottomIconIds[0] == 0) {
                loadSlots();
                showPairEvent(761, 760);
            }
        } else {
            loadSlots();
            int cost = world.getActionCost(action);
            queueAction(value, focusObject, cost, 0);
        }

    }

    private void handleAction284() {
        int index = bottomIconIds[2] + 5;
        short value = commandArgs[index];
        short action = bottomIconIds[index];
        if (action == 284) {
            selectedOption = bottomIconIds[2];
            cancelled = true;
            world.applyCardB(bottomIconIds, commandArgs, value);
            bottomIconIds[4] = actionCode;
            if (bottomIconIds[0] == 0) {
                loadSlots();
                showPairEvent(783, 782);
            }
        } else {
            loadSlots();
            int slot = camera.indexOfGroup(action);
            queueAction(value, focusObject, slot, 0);
        }

    }

    private void handleAction300() {
        int index = bottomIconIds[2] + 5;
        short value = commandArgs[index];
        short action = bottomIconIds[index];
        if (action == 300) {
            selectedOption = bottomIconIds[2];
            cancelled = true;
            world.applyCardC(bottomIconIds, commandArgs, value);
            bottomIconIds[4] = actionCode;
            if (bottomIconIds[0] == 0) {
                loadSlots();
                showPairEvent(781, 780);
            }
        } else {
            loadSlots();
            int slot = camera.findTypeIndex(action);
            queueAction(value, focusObject, slot, 0);
        }

    }

    private void clearFocus() {
        clearSelected(639);
        clearSelected(638);
    }

    private void handleCookingMode() {
        // 0x7F80000 equals 133693440, so both branches start from the same value. Mode 2 only
        // clears bit 0x1000000, giving 0x6F80000.
        int value = isInMode2() ? 0x7f80000 & 0xfeffffff : 133693440;
        screen.playSoundSlot(value, -1);
        switch (actionType2) {
            case 0:
                screen.setScrollLayout(1, -1);
                break;

            case 2:
                slotValue(5);
                break;

            case 3:
                if (world.isDreamSlotFree()) {
                    showNotice(804);
                    setMode2(2);
                } else {
                    slotValue(5);
                }
                break;

            case 5:
                if (camera.isMaxUpgrade()) {
                    world.beginNeed(63);
                }

                slotValue(5);
                break;

            default:
                slotValue(5);
        }

    }

    private void handleKey(int key) {
        // Input is ignored entirely while an overlay is shown or the screen is suspended.
        if (!hasOverlay && !suspended) {
            getTown().tick(key);
            selection.tick(key);
            setActorStateForType(key, 7);
            if (layoutMode == 0) {
                moveCamera(key);
                // A completed action clears the selected unit before the next state is chosen from
                // drawMode.
                if (canAct) {
                    selectUnit((HouseObject)null);
                    setState(drawMode == 1 ? 7 : 1);
                }
            } else {
                switch (drawMode) {
                    case 0:
                        handleQueueMode(key);
                        break;

                    case 1:
                        scrollBy(key);
                        break;

                    case 2:
                        updateRunning(key);
                        break;

                    case 3:
                        updateSpawn(key);
                }
            }
        }

    }

    /**
     * All per-action flags and the focus object are cleared, so nothing carries over from the
     * previous action.
     */
    private void resetState(int state, int target) {
        state2 = state;
        this.target = target;
        dirty = false;
        busy2 = false;
        focusActor = false;
        inCooking2 = false;
        focusObject = null;
    }

    private void handleQueueMode(int key) {
        handleMenuKeyRow(key, cellCount);
        if (layoutMode == 5) {
            cardSprites[0].advance(key);
            if (elapsed > 3200) {
                setState(2);
            }
        } else if (layoutMode == 6) {
            if (!cardSprites[focusIndex].isPlaying()) {
                setState(3);
            }
        } else {
            barValue += key;
            if (barValue > barMax) {
                setState(5);
            } else {
                int x = panelX + (panelWidth2 >> 1);
                int stepX = SpriteAnim.getWidth(617, 0);
                int stepY = SpriteAnim.getHeight(618, 0);
                // This centres the cells on x. For example, with cellCount 3, stepX 20 and x 100,
                // the cells start at 80, 100 and 120.
                int startX = x - (cellCount * stepX >> 1) + (stepX >> 1);
                // The shift halves the whole sum stepY + boardTop + boardBottom, because + binds
                // tighter than >>.
                int startY = stepY + (boardTop + boardBottom) >> 1;
                int[] pos = tmpPos;

                int value;
                // barPos and barLevel hold 4 entries, so cellCount must not exceed 4. The first
                // cellCount entries of cardSprites are the cell sprites, and the next cellCount
                // entries are their paired sprites.
                for(int i = 0; i < cellCount; ++i) {
                    value = barPos[i];
                    if (value > 0) {
                        value += decayRate * key;
                        barPos[i] = value;
                    }

                    int frameA;
                    int frameB;
                    // The thresholds are 16.16 fixed-point values: 6553600 is 100<<16, 1638400 is
                    // 25<<16 and 4915200 is 75<<16. Once a cell's value passes 100, its sprites
                    // stop being updated.
                    if (value <= 6553600) {
                        if (value < 1638400) {
                            frameA = 29;
                            frameB = 621;
                        } else if (value < 4915200) {
                            frameA = 30;
                            frameB = 620;
                        } else {
                            frameA = 31;
                            frameB = 621;
                        }

                        FrameSequencer sprite = cardSprites[i];
                        sprite.setSequence(frameA, 4);
                        if (sprite.advance(key) && sprite.collidesWith(pos, 0)) {
                            allocSlot(42, pos[0] + startX, pos[1] + startY, 16);
                        }

                        cardSprites[cellCount + i].setSequence(frameB, 4);
                    }

                    barLevel[i] = decayBar(barLevel[i], value, key, 8);
                    // A cell ends the round either by passing 100<<16 or when its decayed level
                    // drops below 1<<16. Either way state 6 is entered.
                    if (value > 6553600 || barLevel[i] < 65536) {
                        SpriteAnim.getFirePoint(pos, 618, 0, 0);
                        focusIndex = allocSlot(616, pos[0] + startX, pos[1] + startY, 16);
                        screen.vibrate();
                        setState(6);
                    }

                    startX += stepX;
                }

            }
        }
    }
}
