package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;

public final class GameScreen extends ScrollableMenu implements Runnable {

    /**
     * rates and colSteps are indexed together by route direction 0..7.
     */
    private static final byte[] rates = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] colSteps = {0, 1, -1, -2, 2, -1, 1, 0};
    private boolean finished;
    private int introTimer;
    private FrameSequencer buttonPress;
    private int mealTimer;
    private HouseObject focusActor;
    private int scrollX;
    private int scrollY;
    private int animFrame;
    private int cameraY;
    private int focusIndex;
    private int comboTimer;
    private int state;
    private int elapsed;
    private int cookTickCount;
    private int actionIndex;
    private int actionDelay;
    private int ackCount;
    private int panelX;
    private int panelWidth2;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean buildMode;
    private boolean downHeld;
    private int bobberDepth;
    private boolean canAct;
    private boolean canUndo;
    private int actionDelay2;
    private int cursorIndex2;
    private int selectedIngredient;
    private int cursorMode;
    private int cursorResult;
    private int actionType;
    private int modeTicks;
    private HouseObject lastTarget2;
    private int layoutMode;
    private HouseObject activeVillager;
    private int drawMode;
    private int phase;
    private int boardTop;
    private int boardBottom;
    private FrameSequencer[] cardSprites;
    private int[][] cardPositions;
    private int barValue;
    private int barMax;
    private int cellCount;
    private int highlightCell;
    private int pendingW;
    private int idleTicks;
    private SimAgent world;
    private House camera;
    private int fishTimer;
    private FrameSequencer bobberSprite;
    private int cursorRow;
    private int cursorCol;
    private int driftX;
    private int driftY;
    private int menuAction;
    private int pickIndex;
    private int pickDelta;
    private short[] menuData;
    private EncodedString[] labels;
    private int menuStep;
    private int fishPhase;
    private int fishPhaseNext;
    private int dragDistance;
    private FrameSequencer fishSound;
    private int fishType;
    private FrameSequencer tileSlot;
    private byte[][] routes;
    private int heat;
    private int columnCount;
    FrameSequencer iconA;
    FrameSequencer arrowUp;
    FrameSequencer arrowDown;
    FrameSequencer arrowRight;
    FrameSequencer iconF;
    FrameSequencer badgeIcon;
    FrameSequencer bannerIcon;
    private int[] animX = new int[48];
    private int[] animY = new int[48];
    boolean dirty2 = false;
    /**
     * This copies cameraY at construction, which is 0, and does not follow later changes.
     */
    int fixedY = cameraY;
    private boolean requireFlag = false;
    /**
     * barPos is indexed by highlightCell.
     */
    private int[] barPos = new int[4];
    int maxDisplay = 170;
    int menuY = 110;
    int bottomEdge = 210;
    protected boolean isActive = false;

    private void tickSimStates(int delta) {
        AppEngine game = screen;
        SimAgent world = this.world;
        pendingW += delta;

        // A dirty world halves the interval to 1500. The counter resets to 0 instead of
        // subtracting, so any overshoot past the interval is dropped.
        int interval = world.isDirty() ? 3000 >> 1 : 3000;

        if (pendingW > interval) {
            pendingW = 0;

            int location = camera.getStyleId();
            int simTotal = world.getSimCount();

            // Index 0 is never visited by this pass.
            int i = 1;
            while (i < simTotal) {
                int score = world.baseScore(i);
                Sim sim = findTownByTag(i);

                if (sim != null) {
                    // Any of the low three score bits sets state 1. Bit 0x10 sets 4 when the sim
                    // is at the camera's location and 256 otherwise.
                    if ((score & 7) != 0) {
                        sim.setBathState(1);
                    }
                    if ((score & 0x10) != 0) {
                        if (location == world.getSimLocation(i)) {
                            sim.setBathState(4);
                        } else {
                            traceEvent("adding leave (for sleep) flag");
                            sim.setBathState(256);
                        }
                    }
                } else if ((score & 8) != 0 && location == world.getSimLocation(i) && checkAssets() != -1) {
                    HouseObject house = findObjectByType(4);
                    AppEngine.checkCondition(house != null, "no town object!");
                    ((Sim) spawnAlongPath(1, house, i))
                        .setBathState((game.getRandomTick() < 50 ? 2 : 0) |
                            (game.getRandomTick() < 50 ? 8 : 0) |
                            (game.getRandomTick() < 50 ? 64 : 0) |
                            (game.getRandomTick() < 50 ? 32 : 0) |
                            (game.getRandomTick() < 50 ? 16 : 0));
                }
                i++;
            }

            // each pass picks a random town sim, so some may be picked more than once
            Sim[] towns = getTowns();
            for (int i2 = 0; i2 < towns.length; i2++) {
                Sim sim = towns[game.randomInRange(0, towns.length - 1)];
                // Only idle, ready sims of non-zero type receive a new random mask.
                if (sim.isIdleState() && sim.isReady() && sim.getType() != 0) {
                    int mask = (game.getRandomTick() < 50 ? 2 : 0) |
                               (game.getRandomTick() < 25 ? 8 : 0) |
                               (game.getRandomTick() < 50 ? 64 : 0) |
                               (game.getRandomTick() < 25 ? 16 : 0) |
                               (game.getRandomTick() < 60 ? 32 : 0);
                    if (location != world.getSimLocation(sim.getSlot())) {
                        // Away from the camera's location, bits 0x02 and 0x10 are cleared. For
                        // example, a mask of 0x7A becomes 0x68.
                        mask &= ~0x12;
                    }
                    sim.setBathState(mask);
                }
            }
        }

        Sim sim = getTown();
        // With effects off, flags are cleared on every tick. With effects on but not overloaded,
        // the tick only adds to idleTicks.
        if (game.isEffectsOn()) {
            if (isOverloaded()) {
                if (sim.isIdleState()) {
                    int moodValue = world.moodScore();
                    if (camera.getStyleId() != 0 && !world.hasRelationFlag(0, 1)) {
                        // Bit 0x20 is added only for a non-zero style id whose relation flag (0,
                        // 1) is absent.
                        moodValue |= 0x20;
                    }
                    sim.setBathState(moodValue);
                }
            } else {
                idleTicks += delta;
            }
        } else {
            sim.clearFlags();
        }
    }

    private void handleCookingTouch(int x, int y) {
        switch (actionType) {
            case 3:
                if (isPressed(x, y, 4128, 8)) {
                    setMode2(4);
                }
                break;
        }
    }

    private void drawCookingGrid(Graphics graphics) {
        // rates[0] doubles as a divisor, so it must stay non-zero. A row step is four units.
        int unit = SpriteAnim.getWidth(637, 0) / rates[0];
        int step = unit << 2;
        int rowSpan = step * columnCount;

        // The shift binds after the sum, so this is (boardTop + boardBottom - rowSpan) / 2 and the
        // grid is centred vertically. For example, 40 + 200 - 96 gives a top of 72. Rows start one
        // step below top.
        int top = boardTop + boardBottom - rowSpan >> 1;
        int firstRow = top + step;
        // This places startX a quarter of the panel width in from panelX. For example, a width of
        // 200 puts it 50 to the right.
        int startX = panelX + (panelWidth2 >> 1) - (panelWidth2 >> 2);
        int arrowX = startX + unit * 11;

        fillTiled(graphics, panelX + 10, boardTop, panelWidth2 - 20,
            boardBottom - boardTop - 0, 630);

        int row = 0;
        while (row < columnCount) {
            int y = row * step + firstRow;
            SpriteAnim.drawFrame(graphics, 634, 0, startX, y);

            byte[] route = routes[row];
            int x = startX;

            int k = 0;
            while (k < route.length) {
                // Each route byte must be 0..7 because it indexes rates and colSteps. Directions 3
                // and 4 have a rate of 0, so they move only vertically. With unit 5, direction 2
                // moves x by +10 and y by -5.
                byte dir = route[k];
                SpriteAnim.drawFrame(graphics, 637, dir, x, y);
                x += rates[dir] * unit;
                y += colSteps[dir] * unit;
                k++;
            }
            row++;
        }

        // marker height follows heat in fixed point
        int arrowY = FixedMath.mul(rowSpan, FixedMath.div(heat, 131072)) + top;
        tileSlot.paint(graphics, arrowX, arrowY);
        drawSlotsScaled(graphics, 1, startX, firstRow);
    }

    private void tickZoomEvents(int delta) {
        AppEngine game = screen;
        SimAgent world = this.world;
        pendingW += delta;

        int interval = world.isDirty() ? 5000 >> 1 : 5000;

        if (pendingW > interval) {
            pendingW = 0;
            traceEvent("zoom map event");

            Sim[] towns = getTowns();
            // With fewer than two towns, the threshold rises from 5 to 50, so spawns become far
            // more likely.
            int limit = towns.length >= 2 ? 5 : 50;

            int simTotal = world.getSimCount();
            int found = 0;

            int k = 0;
            while (k < 4) {
                // Samples are drawn with replacement from 1..simCount-1, so one index may be
                // handled twice. Index 0 is never picked.
                int index = game.randomInRange(1, simTotal - 1);
                Sim sim = findTownByTag(index);
                int score = world.baseScore(index);

                if (sim != null) {
                    if ((score & 7) != 0) {
                        sim.setBathState(1);
                    }
                    if ((score & 0x10) != 0) {
                        traceEvent("adding leave (for sleep) flag");
                        sim.setBathState(256);
                    }
                } else if ((score & 8) != 0 && (score & 0x10) == 0 &&
                           checkAssets() != -1 && found == 0) {
                    if (game.getRandomTick() < limit) {
                        HouseObject house = findObjectByType(4);
                        AppEngine.checkCondition(house != null, "no town object!");
                        ((Sim) spawnAlongPath(1, house, index)).setBathState(32);
                    }
                    // found is set even when the random roll fails. This limits each interval to
                    // at most one spawn attempt among the four samples.
                    found = 1;
                }
                k++;
            }

            int i2 = 0;
            while (i2 < towns.length) {
                Sim sim = towns[i2];
                if (sim.getSlot() != 0) {
                    sim.setBathState(32);
                }
                i2++;
            }
        }
    }

    private void onTouchMap(int x, int y) {
        // The menu press is tested first, so it wins over every minigame handler.
        if (isPressed(x, y, 0, 68)) {
            enterMenu();
        } else if (layoutMode == 1) {
            switch (drawMode) {
                case 0:
                    onTouchCursor(x, y);
                    return;
                case 1:
                    onTouchFishing(x, y);
                    return;
                case 2:
                    onTouchIntro(x, y);
                    return;
                case 3:
                    onTouchCleaning(x, y);
                    return;
            }
        }
    }

    private void drawSlots(Graphics graphics) {
        int cellWidth = SpriteAnim.getWidth(610, 0);
        int cellSize = cellWidth * 4;
        int cellGap = cellWidth * 4;

        fillTiled(graphics, panelX + 15, boardTop + 5, panelWidth2 - 30,
            boardBottom - boardTop - 10, 610);

        int startX = panelX + (panelWidth2 >> 1) - (cellSize >> 1);
        int startY = boardTop + boardBottom - cellGap >> 1;

        int k = 2;
        // Entries 0 and 1 of cardPositions are not drawn here. A frame of -1 marks an empty card.
        while (k < 24) {
            int[] pos = cardPositions[k];
            int frame = pos[2];
            if (frame != -1) {
                SpriteAnim.drawFrame(graphics, 613, frame,
                    pos[0] + startX, pos[1] + startY);
            }
            k++;
        }

        int cursorX = cursorRow + driftX >> 3;
        int cursorY = cursorCol + driftY >> 3;
        int offsetX = FixedMath.mul(cursorX, cellSize);
        int offsetY = FixedMath.mul(cursorY, cellGap);

        bobberSprite.paint(graphics, offsetX + startX, offsetY + startY);
        drawSlotsFrom(graphics, 2, startX, startY);
    }

    private void tickNpcHouse(int delta) {
        pendingW += delta;

        if (pendingW > 5000) {
            pendingW = 0;

            SimAgent world = this.world;
            House camera = this.camera;

            int index = screen.randomInRange(1, world.getSimCount() - 1);
            Sim sim = findTownByTag(index);

            // A sim that is missing is spawned at the house for its location first, so sim is
            // never null below.
            if (sim == null) {
                int location = world.getSimLocation(index);
                HouseObject house = findObjectByType(camera.getObjectId(location));
                AppEngine.checkCondition(house != null, "can't find an NPC house: " + location);
                sim = (Sim) spawnAlongPath(1, house, index);
            }

            if (sim.isIdleState()) {
                sim.interactWith(106, pickTarget());
            }
        }
    }

    private void advanceVillagers(int delta, int index) {
        int i = index;
        // cardSprites must hold at least 24 entries.
        while (i < 24) {
            cardSprites[i].update(delta);
            i++;
        }
    }

    private void drawStatus2(Graphics graphics) {
        switch (menuAction) {
            case 0:
                drawMenu2(graphics);
                break;
            default:
                break;
        }
        measureScene(graphics);
    }

    private void runAction(int actionId) {
        switch (actionId) {
            case 60:
                screen.setMenuType(1);
                return;

            case 61:
                screen.setMenuType(3);
                return;

            case 67:
                leaveMenu();
                return;

            case 70:
                setMenuState(2);
                return;

            case 72:
                setMenuState(3);
                return;

            case 74:
                setMenuState(4);
                return;

            case 76:
                setMenuState(1);
                return;

            case 113:
                if (state == 16) {
                    leaveMenu();
                    setState(4);
                } else {
                    loadSlots();
                    // Action 113 only leaves the menu while in state 16.
                    popQueue();
                }
                return;

            case 114:
                loadSlots();
                slotValue(7);
                setPhase(1);
                return;

            // Ids 115 to 122 map to tabs out of numeric order. Id 121 has no case and reaches
            // default.
            case 115:
                loadSlots();
                slotValue(8);
                setTab(1);
                return;

            case 116:
                loadSlots();
                slotValue(8);
                setTab(0);
                return;

            case 117:
                loadSlots();
                slotValue(8);
                setTab(2);
                return;

            case 118:
                loadSlots();
                slotValue(8);
                setTab(3);
                return;

            case 119:
                loadSlots();
                slotValue(8);
                setTab(4);
                return;

            case 120:
                loadSlots();
                slotValue(8);
                setTab(5);
                return;

            case 122:
                loadSlots();
                slotValue(8);
                setTab(6);
                return;

            case 123:
                cancelMove();
                return;

            case 124:
                loadSlots();
                return;

            case 274:
            case 275:
                loadSlots();
                return;

            case 324:
                loadSlots();
                setPhase(9);
                return;

            case 325:
                loadSlots();
                setPhase(11);
                requireFlag = true;
                return;

            case 326:
                loadSlots();
                // Facing is written back after rotating so the house record matches the actor.
                // focusActor must be non-null.
                focusActor.rotateInPlace();
                camera.setObjectFacing(focusActor.getSlot(), focusActor.getDirection());
                return;

            case 327:
                if (isInMode2()) {
                    loadSlots();
                    int simIndex = world.getSimIdAt(0);
                    broadcastTarget(159, findObjectByType(world.objectTypeOf(simIndex)), 0, 0);
                } else {
                    showOptions();
                }
                return;

            case 328:
                showQuit();
                return;

            case 329:
                showPauseMenu();
                return;

            default:
                // Any action id without a case fails this check.
                AppEngine.checkCondition(false, "action not implemented");
                return;
        }
    }

    private void onTouchCursor(int x, int y) {
        int cellCount = this.cellCount;
        int highlight = this.highlightCell;

        // These guards keep highlight within 0..cellCount-1 without wrapping. cellCount must not
        // exceed 4, the length of barPos.
        if (isPressed(x, y, 32784, 0) && highlight > 0) {
            highlight = (highlight + cellCount - 1) % cellCount;
        }
        if (isPressed(x, y, 65600, 0) && highlight < cellCount - 1) {
            highlight++;
            highlight %= cellCount;
        }
        if (isPressed(x, y, 4128, 0)) {
            // The bar drops by menuStep and is clamped at 0.
            int max = Math.max(barPos[highlight] - menuStep, 0);
            barPos[highlight] = max;
        }

        this.highlightCell = highlight;

        if (screen.cheatActive && isPressed(x, y, 1, 0)) {
            barValue = barMax - 1;
        }
    }

    private void drawMenu2(Graphics graphics) {
        AppEngine game = screen;
        House camera = this.camera;
        SimAgent world = this.world;

        int shopType = camera.getCostForShopType(pickIndex, getCurrentShopType());
        setSlot(1, this.camera.getObjectWidth(pickIndex));

        int frameCount = camera.getFrameCount(shopType);
        // Slot 711 is shown instead of a number when the value is zero or less.
        if (frameCount > 0) {
            EncodedString text = game.nextBuffer();
            game.appendNumber(frameCount);
            game.setStringSlotRef(-9, text);
            setSlot(2, -9);
        } else {
            setSlot(2, 711);
        }

        int spriteOffset = camera.getSpriteOffset(shopType);
        if (spriteOffset > 0) {
            EncodedString text = game.nextBuffer();
            game.appendNumber(spriteOffset);
            game.setStringSlotRef(-8, text);
            setSlot(3, -8);
        } else {
            setSlot(3, 711);
        }

        // A positive pickDelta multiplies by frameCount and a negative one by spriteOffset. For
        // example, 12 × 3 gives 36, and -(-2) × 5 gives 10.
        int total = pickDelta >= 0 ? frameCount * pickDelta : -pickDelta * spriteOffset;

        EncodedString text2 = game.nextBuffer();
        game.appendSigned(world.needLevel(shopType));
        game.appendStringSlot(27);
        game.appendSigned(camera.getSpriteLayer(shopType));
        game.setStringSlotRef(-7, text2);
        setSlot(4, -7);

        EncodedString text3 = game.nextBuffer();
        game.appendSigned(pickDelta);
        game.setStringSlotRef(-6, text3);
        setSlot(5, -6);

        EncodedString text4 = game.nextBuffer();
        game.appendNumber(total);
        game.setStringSlotRef(-5, text4);
        setSlot(6, -5);

        EncodedString text5 = game.nextBuffer();
        game.appendNumber(mealTimer);
        game.setStringSlotRef(-4, text5);
        setSlot(7, -4);

        drawSlotRow(graphics, 23);
    }

    private void tickFishing(int delta) {
        SimAgent world = this.world;

        if (actionDelay2 != 0) {
            // A pending delay jumps the clock once, by actionDelay2 × 1000, and is then cleared so
            // the jump never repeats.
            world.advanceClock(actionDelay2 * 1000);
            actionDelay2 = 0;
        } else {
            // A dirty world runs the clock 16 times faster. For example, a delta of 50 advances it
            // by 800.
            world.advanceClock(world.isDirty() ? delta << 4 : delta);
        }

        int minute = world.moodMinute();
        fishTimer = stepToward(fishTimer, minute, delta, 8);

        if (!getTown().isBlocked()) {
            int score = world.baseScore(0);
            // The prompt for bit 1 takes priority over bit 2. Neither prompt appears while
            // something is selected.
            if ((score & 1) != 0 && !hasSelection()) {
                showPrompt(638, -1);
            } else if ((score & 2) != 0 && !hasSelection()) {
                showPrompt(639, -1);
            }
        } else {
            clearFocus();
        }
    }

    private void onTouchFishing(int x, int y) {
        // Left and right steering only counts while dragDistance is inside (-16384, 65536). A
        // catch sets it to exactly 65536, which shuts steering off until something lowers it
        // again. The masks 0x8010 and 0x10040 are the same key groups passed to isPressed as 32784
        // and 65600 elsewhere.
        if (dragDistance > -16384 && dragDistance < 65536) {
            leftHeld = (0x8010 & x) != 0;
            rightHeld = (0x10040 & x) != 0;
        } else {
            leftHeld = false;
            rightHeld = false;
        }

        // A catch needs dragDistance of at least 58982, just below the 65536 a catch then sets.
        // Pressing earlier, or away from the fish, vibrates and moves to state 8.
        if (isPressed(x, y, 4128, 0) && dragDistance >= 58982) {
            if (isFishNearTarget()) {
                fishPhase = fishPhaseNext;
                fishSound.setSequence(623, 16);
                dragDistance = 65536;
            } else {
                screen.vibrate();
                setState(8);
            }
        }

        if (screen.cheatActive && isPressed(x, y, 1, 0)) {
            fishPhase = fishPhaseNext;
            fishSound.setSequence(623, 16);
            dragDistance = 65536;
        }
    }

    private void drawFishing(Graphics graphics) {
        drawRowWithIcons(graphics, menuData, 0, labels);
    }

    private void setCookingPhase(int mode) {
        SimAgent world = this.world;

        this.cursorMode = mode;

        int cursorIndex = this.cursorIndex2;
        int value;
        switch (mode) {
            case 0:
                value = world.getOptionA(cursorIndex);
                break;
            case 1:
                value = world.getOptionB(cursorIndex, cursorResult);
                break;
            case 2:
                value = world.getOptionC(cursorIndex);
                break;
            case 3:
                value = world.getOptionD(cursorIndex);
                break;
            // Mode 4 sets slot 5 and then falls into default on purpose. Its value stays -1, so
            // setOption is skipped and only enterMenu2 runs.
            case 4:
                slotValue(5);
            default:
                value = -1;
                break;
        }

        if (value != -1) {
            // Without a selected ingredient, 816 is passed in place of an item cost.
            setOption(value, selectedIngredient != -1 ? world.getItemCost(selectedIngredient) : 816);
        }

        enterMenu2();
    }

    private void onTouchIntro(int x, int y) {
        moveCamera(x);

        // The route advances only while tileSlot is looping.
        if (tileSlot.isLooping() && isPressed(x, y, 4128, 0)) {
            advanceRoute();
        }

        if (screen.cheatActive && isPressed(x, y, 1, 0)) {
            setState(2);
        }
    }

    private void setMode2(int mode) {
        actionType = mode;
        elapsed = 0;

        switch (mode) {
            // Mode 1 saves the current focus before switching to the town sim. Mode 5 restores it
            // and then clears it, so it must run after mode 1.
            case 1:
                lastTarget2 = focusActor;
                selectUnit((HouseObject) getTown());
                break;
            case 5:
                selectUnit(lastTarget2);
                lastTarget2 = null;
                handleCookingMode();
                break;
        }

        enterMenu2();
    }

    private void onTouchCleaning(int x, int y) {
        moveCamera(x);

        // Presses do not restart sequence 611 while it is already playing.
        if (bobberSprite.getSequence() != 611 && isPressed(x, y, 4128, 0)) {
            bobberSprite.setSequence(611, 16);
        }

        if (screen.cheatActive && isPressed(x, y, 1, 0)) {
            setState(2);
        }
    }

    private void tickMode(int delta) {
        modeTicks += delta;

        // The timed chain is 1 → 2 after canAct, 2 → 3 after 500, and 4 → 5 after 1000. Moving
        // from 3 to 4 needs the press handled in handleCookingTouch.
        switch (actionType) {
            case 1:
                tickAction(delta);
                if (canAct) {
                    selectUnit((HouseObject) null);
                    setMode2(2);
                }
                return;
            case 2:
                if (elapsed > 500) {
                    setMode2(3);
                }
                break;
            case 4:
                if (elapsed > 1000) {
                    setMode2(5);
                }
                return;
        }
    }

    private void onTouchPlanning(int x, int y) {
        SimAgent world = this.world;
        House camera = this.camera;

        switch (menuAction) {
            case 0:
                if (isPressed(x, y, 0, 4)) {
                    setMenuAction(1);
                } else if (updateSelection(x, y)) {
                    updateScroll2(0);
                } else if (isPressed(x, y, 4128, 12288) && pickDelta != 0) {
                    int shopType = camera.getCostForShopType(pickIndex, getCurrentShopType());
                    int delta = pickDelta;
                    // Buying charges getFrameCount per unit and selling uses getSpriteOffset, the
                    // same split drawMenu2 uses for its total. For example, pickDelta -2 with an
                    // offset of 5 gives a cost of -10, so addWeekday receives +10.
                    int cost = (pickDelta > 0 ? camera.getFrameCount(shopType)
                                               : camera.getSpriteOffset(shopType)) * delta;

                    world.addItemCount(shopType, pickDelta);
                    if (pickDelta > 0) {
                        world.personaWeight(shopType);
                    }
                    world.addWeekday(-cost);
                    updateScroll2(0);
                } else {
                    if (isPressed(x, y, 32784, 0)) {
                        updateScroll2(pickDelta - 1);
                        onOpen();
                    }
                    if (isPressed(x, y, 65600, 0)) {
                        updateScroll2(pickDelta + 1);
                        onClose();
                    }
                }
        }
    }

    private void setState(int layout) {
        House camera = this.camera;
        SimAgent world = this.world;
        this.layoutMode = layout;

        boolean flag = false;
        switch (layout) {
            case 0:
                if (drawMode == 1) {
                    int posX = getTown().getPosX();
                    int posY = getTown().getPosY();
                    int tileX = camera.screenToTileX(posX, posY);
                    int tileY = camera.isoToTileY(posX, posY);

                    // Type 5 puts the camera 50 tiles right of the town sim, and any other type
                    // puts it 10 tiles left. The value is shifted into 16.16, so tileX 20 with
                    // type 5 gives 70 << 16 = 4587520. Setting scroll equal to the target means no
                    // pan animation.
                    int offset = activeVillager.getType() == 5 ? tileX + 50 : tileX - 10;
                    focusActor = null;
                    animFrame = offset << 16;
                    scrollX = animFrame;
                    cameraY = tileY << 16;
                    scrollY = cameraY;
                } else {
                    selectUnit((HouseObject) getTown());
                }
                break;

            case 1:
                switch (drawMode) {
                    case 0:
                        onMessage((byte) 2);
                        break;
                    case 1:
                        onMessage((byte) 3);
                        break;
                    case 2:
                        onMessage((byte) 4);
                        break;
                    case 3:
                        onMessage((byte) 5);
                        break;
                }
                break;

            case 2:
                selectUnit(activeVillager);
                slotValue(5);
                updateTownState(phase);

                switch (drawMode) {
                    case 0:
                        world.beginNeed(28);
                        {
                            int simIndex = world.currentSimIndex();
                            if (simIndex == 0) {
                                world.beginNeed(29);
                            } else if (simIndex == 9) {
                                world.beginNeed(31);
                            } else if (simIndex == 6) {
                                world.beginNeed(30);
                            }
                        }
                        break;
                    case 1:
                        activeVillager.clearDirty();
                        world.beginNeed(22);
                        if (fishType == 32) {
                            world.beginNeed(23);
                        } else if (fishType == 33) {
                            world.beginNeed(24);
                        } else if (fishType == 30) {
                            world.beginNeed(25);
                        }
                        world.addItemCount(fishType, 1);
                        setPendingRect(fishType, 1, 335, 716);
                        break;
                    case 2:
                        world.beginNeed(26);
                        activeVillager.resetFlags();
                        break;
                    case 3:
                        activeVillager.resetSecondary();
                        break;
                }
                flag = true;
                break;

            case 3:
                if (drawMode == 1) {
                    activeVillager.clearDirty();
                }
                selectUnit(activeVillager);

                // In drawMode 2, a roll below 5 queues 805 and leaves flag false, so no follow-up
                // need starts.
                if (drawMode == 2 && screen.getRandomTick() < 5) {
                    queueAction(805);
                } else {
                    getTown().interrupt();
                    getTown().queueInteraction(8, null, 0, 0);
                    queueMessagePair(755, 754);
                    flag = true;
                }
                break;

            case 4:
                if (drawMode == 1) {
                    activeVillager.clearDirty();
                }
                actionDelay2 = 0;
                selectUnit(activeVillager);
                getTown().interrupt();
                queueMessagePair(756, 754);
                flag = true;
                break;

            case 5:
                AppEngine.checkCondition(drawMode == 0, "only cooking uses timeup state");
                elapsed = 0;
                cardSprites[0].setSequence(641, 4);
                break;

            case 6:
                AppEngine.checkCondition(drawMode == 0, "only cooking uses outro state");
                break;

            case 7: {
                AppEngine.checkCondition(drawMode == 1, "only fishing uses intro state");
                Sim sim = getTown();
                sim.setMaskFlag(128);
                sim.setBasinState(22);
                break;
            }

            case 8: {
                AppEngine.checkCondition(drawMode == 1, "only fishing uses outro state");
                Sim sim = getTown();
                sim.setMaskFlag(128);
                // The fishing outro picks basin state 26 for a completed catch and 23 otherwise.
                sim.setBasinState(isFishComplete() ? 26 : 23);
                break;
            }

            case 9:
                AppEngine.checkCondition(drawMode == 3, "only cleaning uses timeup state");
                elapsed = 0;
                cardSprites[0].setSequence(641, 4);
                break;
        }

        // a finished cooking or fishing activity starts its follow-up need
        if (flag) {
            // Only cooking (drawMode 0) and fishing (drawMode 1) start a follow-up need.
            switch (drawMode) {
                case 0:
                    world.beginNeed(1);
                    break;
                case 1:
                    world.beginNeed(0);
                    break;
            }
        }
    }

}
