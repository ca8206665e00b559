package sim;
import java.util.Stack;
import java.util.Vector;

/**
 * Main play screen: camera and scroll movement, menu and build-mode input, and the overlays drawn
 * over the house scene.
 */
public final class GameScreen extends ScrollableMenu implements Runnable {

    public static com.ea.sdksdk.EncodedString[] encodedStrings = new com.ea.sdksdk.EncodedString[5];

    private static final int[] ambientSoundsFull = {
            com.gta.myworld.R.raw.amb_birds_chirping_1, com.gta.myworld.R.raw.amb_birds_chirping_2,
            com.gta.myworld.R.raw.amb_birds_chirping_3, com.gta.myworld.R.raw.amb_birds_chirping_4,
            com.gta.myworld.R.raw.amb_birds_chirping_5, com.gta.myworld.R.raw.amb_birds_chirping_6,
            com.gta.myworld.R.raw.amb_birds_chirping_7, com.gta.myworld.R.raw.amb_traffic_bkg_1,
            com.gta.myworld.R.raw.amb_traffic_bkg_2, com.gta.myworld.R.raw.amb_traffic_bkg_3,
            com.gta.myworld.R.raw.amb_traffic_bkg_4, com.gta.myworld.R.raw.amb_traffic_bkg_5,
            com.gta.myworld.R.raw.traffic_noise1
    };

    /**
     * The short list is the first six entries of the full list.
     */
    private static final int[] ambientSoundsShort = {
            com.gta.myworld.R.raw.amb_birds_chirping_1, com.gta.myworld.R.raw.amb_birds_chirping_2,
            com.gta.myworld.R.raw.amb_birds_chirping_3, com.gta.myworld.R.raw.amb_birds_chirping_4,
            com.gta.myworld.R.raw.amb_birds_chirping_5, com.gta.myworld.R.raw.amb_birds_chirping_6
    };

    private static final byte[] rates = {0x2, 0x2, 0x2, 0x0, 0x0, 0x2, 0x2, 0x1};
    private static final byte[] colSteps = {0x0, 0x1, -1, -2, 0x2, -1, 0x1, 0x0};

    private boolean dirtyView;
    private boolean finished;
    private int introTimer;
    private app.anim.FrameSequencer actionButton;
    private app.anim.FrameSequencer buttonHover;
    private app.anim.FrameSequencer buttonPress;
    private int mealTimer;
    private int cleanTimer;
    private int busyFlag;
    private int listOffset;
    private int cursorOffset;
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
    private boolean dirty;
    private int focusTimer;
    private app.anim.FrameSequencer buttonLabel;
    private int focusIndex;
    private int comboTimer;
    private int state;
    private int elapsed;
    private int cookTickCount;
    private int actionIndex;
    private int actionDelay;
    private int ackCount;
    private byte mode;
    private boolean busy;
    private int bottomBarHeight;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private short selectedOption;
    private int attackTimer;
    private int bankIndex;
    private int stage;
    private byte dragState;
    private byte[] bankSims;
    private boolean hasPet;
    private boolean cancelled;
    private short actionCode;
    private short[] bottomIconIds;
    private short[] commandArgs;
    private short[] slotLevels;
    private HouseObject hoverItem;
    private boolean hasOverlay;
    private short[] footerIconIds;
    private int lastState;
    private boolean inCooking;
    private boolean actionTaken;
    private short[] cleaningItems;
    private boolean confirmOpen;
    private short[] headerIconIds;
    private int messageCount;
    private int currentId;
    private HouseObject dragSprite;
    private int careLevel;
    private int actionTimer;
    private int defaultIndex;
    private int labelHeight;
    private int bottomRowY;
    private int labelWidth;
    private int bottomPanelY;
    private int cursorX;
    private boolean paused;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean buildMode;
    private boolean downHeld;
    private int screenX;
    private int screenY;
    private int velocityX;
    private int velocityY;
    private int lastVelocityX;
    private int lastVelocityY;
    private boolean cameraSettled;
    private HouseObject currentObject;
    private boolean hasCurrentObject;
    private HouseObject[] actorList;
    private Sim[] townList;
    private Sim ownerSim;
    private Stack history;
    private boolean canUndo;
    private boolean canRedo;
    private short[] keyBuffer;
    private boolean facingLocked;
    private Vector hitActors;
    private app.anim.FrameSequencer infoSprite;
    private int actionDelay2;
    private app.anim.FrameSequencer bannerSprite;
    private int cursorIndex2;
    private int selectedIngredient;
    private int cursorMode;
    private int cursorResult;
    private boolean ended;
    private int actionType;
    private int actionType2;
    private int topIconId;
    private int bottomIconId;
    private int selectedIdx;
    private int modeTicks;
    private HouseObject lastTarget2;
    private int layoutMode;
    private HouseObject activeVillager;
    private int drawMode;
    private int phase;
    private int boardTop;
    private int boardBottom;
    private app.anim.FrameSequencer[] cardSprites;
    private int[][] cardPositions;
    private int barValue;
    private int barMax;
    private int cellCount;
    private int highlightCell;
    private int focusCol;
    private int focusRow;
    private int selectedZ;
    private boolean allowPlace;
    private boolean exitRequested;
    private boolean confirmed;
    private app.anim.FrameSequencer[] dotSprites;
    private int hoverCell;
    private int pendingX;
    private int pendingY;
    private int pendingZ;
    private int pendingW;
    private int idleTimer;
    private int[] extraArgs;
    private int extraCount;
    private int idleTicks;
    private int itemCount2;
    private int[] itemIds;
    private HouseObject[] items;
    private int[] itemXs;
    private int[] itemYs;
    private SimAgent world;
    private House camera;
    private int fishTimer;
    private app.anim.FrameSequencer bobberSprite;
    private int cursorRow;
    private int cursorCol;
    private int lastPull;
    private int radius;
    private int phase2;
    private int timerA;
    private int timerB;
    private int driftX;
    private int driftY;
    private int menuAction;
    private int pickIndex;
    private int pickDelta;
    private short[] menuData;
    private com.ea.sdksdk.EncodedString[] labels;
    private int menuStep;
    private int decayRate;
    private int barPos;
    private int barStart;
    private int barLevel;
    private int lastSlot;
    private int fishPhase;
    private int fishPhaseNext;
    private app.anim.FrameSequencer fishSound;
    private app.anim.FrameSequencer iconAlt;
    private int dragDistance;
    private int fishSize;
    private int fishStrength;
    private app.anim.FrameSequencer tileSlot;
    private byte[][] routes;
    private byte[] routeBytes;
    private short[][] layoutTable;
    private int heat;
    private int columnCount;
    private int spawnCount;
    private int spawnTimer;
    app.anim.FrameSequencer moneyIcon;
    app.anim.FrameSequencer clockIcon;
    app.anim.FrameSequencer arrowIcon;
    app.anim.FrameSequencer selectIcon;
    app.anim.FrameSequencer moveIcon;
    app.anim.FrameSequencer rotateIcon;
    app.anim.FrameSequencer sellIcon;
    app.anim.FrameSequencer storeIcon;
    app.anim.FrameSequencer infoIcon;
    app.anim.FrameSequencer tickIcon;
    app.anim.FrameSequencer crossIcon;
    app.anim.FrameSequencer starIcon;
    private int[] tmpPos = new int[10];
    private int[] pathXs = new int[48];
    private int[] pathYs = new int[48];
    long lastTime = 0L;
    int frameCount = 0;
    /**
     * Field initialisers run in declaration order before the constructor, so these copy the
     * default 0 of animFrame and cameraY.
     */
    boolean started = false;
    int fixedX = animFrame;
    int fixedY = cameraY;
    private boolean replaceMode = false;
    private int dragCounter = 0;
    private int[] touchStartXs = new int[4];
    private int[] touchStartYs = new int[4];
    private byte[] touchFlags = new byte[4];
    int boxLeft = 70;
    int boxRight = 170;
    int boxTop = 110;
    int boxBottom = 210;
    int scrollOffset = 0;
    protected int touchMode = 0;
    protected int touchValue = 0;
    protected boolean touchActive = false;
    protected boolean touchMoved = false;
    protected boolean touchReleased = false;
    protected boolean touchHandled = false;

    public GameScreen(AppEngine engine) {
        super(engine);
    }

    private void advanceTimers(int delta) {
        actionButton.update(delta);
        int amount = this.world.moneyAmount();
        mealTimer = stepToward(mealTimer, amount, delta, 9);
        // The button and banner animations freeze while busy; the action button and money counter
        // keep running.
        if (!isBusy()) {
            buttonPress.update(delta);
            buttonHover.update(delta);
            bannerSprite.update(delta);
        }
        if (state == 5 && !inCooking && !hasOverlay) {
            SimAgent world = this.world;
            for (int index = 0; index < dotSprites.length; index++) {
                int buff = world.buffValue(index);
                app.anim.FrameSequencer sprite = dotSprites[index];
                sprite.update(delta);
                // A dot restarts sequence 596 once its current run ends, if it was on 597 or its
                // buff is set. Indexes assume world holds a buff for every dot sprite.
                if (!sprite.isPlaying() && (sprite.getSequence() == 597 || buff != -1)) {
                    sprite.setSequence(596, 20);
                }
            }
        }
    }

    private void handleKeyInput(int key, int keyCount) {
        if (isPressed(key, keyCount, 0, 4)) {
            onMenuBack();
            if (cancelled) {
                // The parent table is rebuilt first; the saved option and row are written
                // afterwards and the scroll is updated from them.
                world.setCommandTables(bottomIconIds, commandArgs, slotLevels);
                bottomIconIds[4] = selectedOption;
                cancelled = false;
                bottomIconIds[2] = actionCode;
                AppEngine.updateScrollOffset(bottomIconIds);
            } else {
                closeActionMenu();
            }
        } else if (isPressed(key, keyCount, 4128, 16)) {
            // Menu tables keep a header of five cells: cell 2 is the selected row, cell 4 the
            // option, and entries start at cell 5.
            int index = bottomIconIds[2] + 5;
            // In state 7 the row's icon id is run directly instead of its command code.
            if (state == 7) {
                runAction(bottomIconIds[index]);
            } else {
                // Codes: -4 closes, -3 removes the hovered item and closes, -2 opens a sub-table,
                // and 136 or 137 dismiss. Any other code clears the slots and queues that action
                // on focusActor.
                short code = commandArgs[index];
                if (code == -4) {
                    closeActionMenu();
                } else if (code == -3) {
                    removeFromList(hoverItem);
                    closeActionMenu();
                } else if (code == -2) {
                    // The parent row is saved in actionCode and cancelled is set, so the next back
                    // press rebuilds the parent table instead of closing the menu.
                    actionCode = bottomIconIds[2];
                    cancelled = true;
                    short code1 = bottomIconIds[index];
                    world.setCommandTables(bottomIconIds, commandArgs, slotLevels, code1);
                    bottomIconIds[4] = selectedOption;
                } else if (code != 137 && code != 136) {
                    if (code == 111) {
                        handleSpecialAction();
                    } else if (code == 126) {
                        handleAlternateAction();
                    } else {
                        clearSlots();
                        queueAction(code, focusActor, 0, 0);
                    }
                } else {
                    handleDismissAction();
                }
            }
        } else {
            screen.handleScrollKey(bottomIconIds, key);
        }
    }

    private void drawStatsScreen(com.ea.sdksdk.Graphics g) {
        AppEngine engine = screen;
        if (focusCol != -1) {
            drawStats(g, true);
        } else {
            drawScene(g);
            engine.drawBackdrop(g);
            drawMenuPanel(g);
        }
        drawQueue(g);
    }

    /**
     * Phases 2 and 3 both start at 1000, so the hold in phase 2 always runs 500 units and the fall
     * always starts from 1000.
     */
    private void setMode(int busyFlag) {
        this.busyFlag = busyFlag;
        switch (busyFlag) {
            case 0:
                cursorOffset = 0;
                break;
            case 1:
                world.markTalkDone();
                cursorOffset = 0;
                break;
            case 2:
                cursorOffset = 1000;
                break;
            case 3:
                cursorOffset = 1000;
                break;
            default:
                break;
        }
    }

    /**
     * An open engine menu takes all input first. In states 1 to 3, confirm saves except in state
     * 1, then state 2 leaves the menu and the others queue a touch.
     */
    private void handleTouch(int x, int y) {
        AppEngine engine = screen;
        if (engine.getMenuType() != -1) {
            engine.handleKeyEvent(x, y);
        } else {
            switch (lastState) {
                case 0:
                    if (isPressed(x, y, 0, 4)) {
                        leaveMenu();
                    } else if (isPressed(x, y, 4128, 16)) {
                        int index = footerIconIds[2] + 5;
                        runAction(footerIconIds[index]);
                    } else {
                        engine.handleScrollKey(footerIconIds, x);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    if (isPressed(x, y, 4128, 256)) {
                        if (lastState != 1) {
                            engine.closeRecordStore();
                            engine.saveGameRecords();
                        }
                        if (lastState != 2) {
                            queueTouchAlt(1, -1);
                        } else {
                            leaveMenu();
                        }
                    } else if (isPressed(x, y, 0, 516)) {
                        setMenuState(0);
                    }
                    break;
                case 4:
                    if (isPressed(x, y, 4128, 256)) {
                        engine.closeRecordStore();
                        engine.saveGameRecords();
                        changeState(4);
                    } else if (isPressed(x, y, 0, 516)) {
                        setMenuState(0);
                    }
                    break;
                case 5:
                    applyStatus(x, y);
                    break;
                default:
                    AppEngine.checkCondition(false, "invalid state");
                    break;
            }
        }
    }

    private void drawMenu(com.ea.sdksdk.Graphics g) {
        AppEngine engine = screen;
        setSlot(1, 703);
        setSlot(2, 648);
        com.ea.sdksdk.EncodedString str = engine.nextBuffer();
        engine.appendNumber(selectedZ);
        engine.setStringSlotRef(-9, str);
        setSlot(3, -9);
        drawScene(g);
        engine.drawBackdrop(g);
        drawActionIcon(g, 21);
        drawQueue(g);
    }

    /**
     * Three-phase transition on cursorOffset, advanced only when the camera is settled. Phase 1
     * ramps from 0 to 1000 and, on the call after reaching 1000, switches to 2 and runs
     * handlePhase. Phase 2 holds until 1500. Phase 3 restarts at 1000 and ramps down to 0, then
     * onTransitionEnd. With delta 50, the rise takes 20 calls plus one.
     */
    private void adjustSpeed(int delta) {
        if (cameraSettled) {
            switch (busyFlag) {
                case 1:
                    world.markTalkDone();
                    if (cursorOffset == 1000) {
                        setMode(2);
                        handlePhase();
                    } else {
                        cursorOffset = Math.min(cursorOffset + delta, 1000);
                    }
                    break;
                case 2:
                    world.markTalkDone();
                    cursorOffset += delta;
                    if (cursorOffset >= 1500) {
                        setMode(3);
                    }
                    break;
                case 3:
                    world.markTalkDone();
                    if (cursorOffset == 0) {
                        setMode(0);
                        onTransitionEnd();
                    } else {
                        cursorOffset = Math.max(cursorOffset - delta, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleTapTargets(int x, int y) {
        AppEngine engine = screen;
        if (isPressed(x, y, 0, 4)) {
            engine.dismissMenu();
            leaveCleaning();
        } else if (isPressed(x, y, 4128, 16)) {
            int index = cleaningItems[2] + 5;
            runAction(cleaningItems[index]);
        } else {
            engine.handleScrollKey(cleaningItems, x);
        }
    }

    private void drawSigns(com.ea.sdksdk.Graphics g) {
        SimAgent world = this.world;
        AppEngine engine = screen;
        drawScene(g);
        screen.drawBackdrop(g);
        int col = this.focusCol;
        byte[] bytes = world.getCellBytes(col, focusRow);
        byte b0 = bytes[0];
        byte b1 = bytes[1];
        byte b2 = bytes[2];
        byte b3 = bytes[3];
        int cost = world.getCellCost(world.dreamCost(col));
        setSlot(0, cost);
        setSlot(1, cost);
        int action;
        // Cell bytes are reward id, amount, second reward id, amount, with -1 meaning none. Layout
        // 21 shows one reward, 22 shows two, and 1 shows neither. A second reward alone still
        // selects 22 and leaves slots 2 and 3 untouched.
        if (b0 != -1) {
            action = 21;
            setSlot(2, world.rewardIconId(b0));
            com.ea.sdksdk.EncodedString str = engine.nextBuffer();
            engine.appendValue(world.rewardTextId(b0));
            engine.appendTextId(27);
            engine.appendValue(b1);
            engine.setStringSlotRef(-9, str);
            setSlot(3, -9);
        } else {
            action = 1;
        }
        if (b2 != -1) {
            action = 22;
            setSlot(4, world.rewardIconId(b2));
            com.ea.sdksdk.EncodedString str = engine.nextBuffer();
            engine.appendValue(world.rewardTextId(b2));
            engine.appendTextId(27);
            engine.appendValue(b3);
            // The second text uses string slot -8, so it does not overwrite the first one held in
            // -9.
            engine.setStringSlotRef(-8, str);
            setSlot(5, -8);
        }
        drawActionIcon(g, action);
        drawQueue(g);
    }

    /**
     * Once a selection has been shown for more than 2000 units, rowCount grows by delta * 3276 per
     * call until it passes pendingSim, then the selection is cleared.
     */
    private void updateCounter(int delta) {
        if (selectedIndex2 != -1) {
            animationStep += delta;
            if (animationStep > 2000) {
                if (rowCount > pendingSim) {
                    selectedIndex2 = -1;
                    hoverIndex = -1;
                } else {
                    rowCount += delta * 3276;
                }
            }
        }
    }

    private void handleSelect(int x, int y) {
        if (isPressed(x, y, 0, 4)) {
            leaveRepair();
        } else if (isPressed(x, y, 4128, 16)) {
            leaveRepair();
            confirmSelection();
        } else if (screen.handleListKey(headerIconIds, x)) {
            selectByIndex(headerIconIds[2]);
        }
        if (isPressed(x, y, 32784, 0) || !isPressed(x, y, 65600, 0)) {}
    }

    private void drawOverlay(com.ea.sdksdk.Graphics g) {
        drawScene(g);
        screen.drawBackdrop(g);
        drawMenuPanel(g);
        drawQueue(g);
    }

    // Decodes the held key mask into the four scroll directions.
    private void setFlags(int flags) {
        leftHeld = (0x8092 & flags) != 0;
        rightHeld = (0x10248 & flags) != 0;
        downHeld = (flags & 0x200e) != 0;
        buildMode = (flags & 0x4380) != 0;
    }

    /**
     * messageCount selects the input phase; 3, 7 and 8 are message phases that only wait for a
     * confirm and return to phase 2.
     */
    private void dispatchInput(int x, int y) {
        switch (messageCount) {
            case 1:
                handleTrigger(x, y);
                break;
            case 2:
                handleConfirm(x, y);
                break;
            case 3:
            case 7:
            case 8:
                if (isPressed(x, y, 4128, 12)) {
                    setPhase(2);
                }
                break;
            case 4:
            case 11:
                handleCancel(x, y);
                break;
            case 5:
                handleDrag(x, y);
                break;
            case 9:
                handleSellTouch(x, y);
                break;
            case 10:
                handleConfirmTouch(x, y);
                break;
            default:
                break;
        }
    }

    private void drawHud(com.ea.sdksdk.Graphics g) {
        drawScene(g);
        screen.drawBackdrop(g);
        drawActionIcon(g, 25);
        drawQueue(g);
    }

    // Glides toward the focused target, or scrolls freely with the held direction keys.
    private void updateScroll(int dt) {
        int dx;
        int dy;
        if (!paused) {
            dx = (rightHeld ? 0x10000 : 0x0) + (leftHeld ? -65536 : 0x0);
            dy = (buildMode ? 0x10000 : 0x0) + (downHeld ? -65536 : 0x0);
            if (dx != 0 || dy != 0) {
                app.anim.FixedMath.atan2(dy, dx);
            }
        }
        if (paused) {
            if (focusActor != null) {
                int[] pos = tmpPos;
                focusActor.computeScreenPos(pos);
                animFrame = pos[0];
                cameraY = pos[1];
            }
            if (confirmOpen) {
            }
            int moveStep = dt * 0x4CCC;
            // The offsets are shifted down 8 bits before hypot and compared back at full scale
            // with dist << 8. If one step covers the remaining distance, the scroll snaps exactly
            // onto the target.
            dx = (animFrame - scrollX) >> 8;
            dy = (cameraY - scrollY) >> 8;
            int dist = app.anim.FixedMath.hypot(dx, dy);
            if (moveStep >= (dist << 8)) {
                scrollX = animFrame;
                scrollY = cameraY;
            } else {
                // dx/dist is the direction at the reduced scale, and the ratio scales it so each
                // call moves about moveStep at full scale.
                int ratio = app.anim.FixedMath.div(moveStep, dist);
                scrollX += app.anim.FixedMath.mul(dx, ratio);
                scrollY += app.anim.FixedMath.mul(dy, ratio);
            }
            // dirty becomes true on arrival, and that ends the glide by clearing paused.
            dirty = scrollX == animFrame && scrollY == cameraY;
            paused = paused && !dirty;
        } else if (focusIndex <= 0) {
            // Left and right use the same magnitude (0x13333), so holding both cancels to zero;
            // the same holds for the vertical pair.
            dx = ((rightHeld ? 0x13333 : 0x0) + (leftHeld ? -78643 : 0x0)) * dt;
            dy = ((buildMode ? 0x13333 : 0x0) + (downHeld ? -78643 : 0x0)) * dt;
            scrollX += dx;
            scrollY += dy;
            fixedX += dx;
            fixedY += dy;
            if (dx != 0 || dy != 0) {
                focusActor = null;
                focusIndex = 0;
                app.anim.TileLayer tiles = camera.getMainGrid();
                // The limits sit 983040 (15 << 16) short of the grid's full size. The shift needs
                // columns * tileWidth, and rows * tileHeight, below 32768 to stay within an int.
                int maxX = (tiles.getColumns() * tiles.getTileWidth() << 16) - 983040;
                int tileHeight = tiles.getTileHeight();
                int maxY = (tiles.getRows() * tileHeight << 16) - 983040;
                scrollX = app.anim.FixedMath.clamp(scrollX, 0x0, maxX);
                scrollY = app.anim.FixedMath.clamp(scrollY, 0, maxY);
                animFrame = scrollX;
                cameraY = scrollY;
                dirty = true;
                focusTimer = 0;
            }
        }
        // focusTimer counts how long the view has been moving or resting on a fresh target; any
        // call with dirty false resets it.
        if (dirty) {
            focusTimer += dt;
        } else {
            focusTimer = 0;
        }
    }

    private void handleTrigger(int x, int y) {
        if (isPressed(x, y, 0, 4)) {
            changeState(5);
        }
        updateFlags(x, y);
        if (isPressed(x, y, 0, 16)) {
            confirmSelection();
        }
    }

    private void drawRoute(com.ea.sdksdk.Graphics g) {
        drawScene(g);
        screen.drawBackdrop(g);
        drawActionIcon(g, 26);
        drawQueue(g);
    }

    private void updateCamera(int dt) {
        if (!isPopupShown()) {
            if (!hasOverlay) {
                updateScroll(dt);
            }
            if (focusActor != null && focusIndex > 0) {
            }
            boolean highlighted = dirty && focusActor != null || hasPet || (state == 7 && messageCount == 2);
            int index = highlighted ? 0x23F : 0x23E;
            buttonLabel.setSequence(index, 4);
            buttonLabel.update(dt);
        }
    }

    /**
     * The outcome order: an object type not held gives phase 8, too little money gives 7, and
     * objects that would be affected give 4 in replace mode, otherwise 3. Common input runs for
     * every non-back press.
     */
    private void handleConfirm(int x, int y) {
        if (isPressed(x, y, 0, 4)) {
            changeState(5);
            replaceMode = false;
        } else {
            if (isPressed(x, y, 4128, 16)) {
                int slot = findTargetSlot();
                int id1 = currentId = camera.objectIdAt(slot);
                if (!camera.hasObjectOfType(id1)) {
                    setPhase(8);
                } else {
                    int price = camera.getObjectPrice(currentId);
                    if (world.moneyAmount() >= price) {
                        if (camera.countAffectedObjects(currentId) > 0) {
                            setPhase(4);
                            replaceMode = true;
                        } else {
                            setPhase(3);
                        }
                    } else {
                        setPhase(7);
                    }
                }
            }
            handleCommonInput(x, y);
        }
    }

    private void drawMarkers(com.ea.sdksdk.Graphics g) {
        AppEngine engine = screen;
        SimAgent world = this.world;
        int panelX = this.panelX;
        int x = panelX + 8;
        int bottom = engine.getScreenHeight() - 0 - bottomBarHeight;
        int origin = selectedIndex2 != -1 ? bottom - app.anim.SpriteAnim.getHeight(683, 0) : bottom;
        // Rows stack upward from the bottom bar, 12 pixels per filled slot; empty slots (-1) take
        // no space. The stack starts higher by the sprite's height while a counter selection is
        // active.
        for (int slot = 0; slot < 6; slot++) {
            int item = world.slotItem(slot);
            if (item != -1) {
                int textId = world.slotTextId(item);
                int flags = world.getSlotFlags(item);
                g.fillGradientRect(panelX, origin - 12, engine.getTextWidthById(textId, 1) + x - panelX + 4, 12, 0, new int[]{-10843467, -5376001});
                ((flags & 1) == 0 ? buttonPress : buttonHover).paint(g, panelX, origin - 1);
                engine.drawSoftKeyEntry(textId, 1, x, origin + 1, 0x24);
                origin -= 12;
            }
        }
    }

    /**
     * Selection is dropped when the focused actor lacks the new flag or nothing is focused.
     */
    private void setCurrentSprite(int comboTimer) {
        this.comboTimer = comboTimer;
        if (focusActor == null || !focusActor.hasFlag(comboTimer)) {
            selectUnit((HouseObject) null);
        }
    }

    /**
     * Phase 11 moves the existing dragSprite and needs it non-null. Back puts its footprint back
     * and returns to phase 1. Confirm places it at the focus actor's position and direction,
     * stores that in the house data and selects it.
     */
    private void handleCancel(int x, int y) {
        updateFlags(x, y);
        HouseObject dragSprite = this.dragSprite;
        if (isPressed(x, y, 0, 4)) {
            updateObjects();
            if (messageCount == 11) {
                updateObjects();
                dragSprite.setFootprintOccupancy(true);
                dragSprite.clearDirty();
                this.dragSprite = null;
                setPhase(1);
                replaceMode = false;
            } else {
                setPhase(2);
            }
        } else if (isPressed(x, y, 4128, 0x800) && this.focusActor != null) {
            if (messageCount == 11) {
                HouseObject focusActor = this.focusActor;
                if (focusActor != null) {
                    dragSprite.clearDirty();
                    dragSprite.setPlacement(focusActor.getPosX(), focusActor.getPosY(), focusActor.getDirection());
                    dragSprite.setFootprintOccupancy(true);
                    camera.setObjectData(dragSprite.getSlot(), focusActor.getPosX(), focusActor.getPosY(), focusActor.getDirection());
                    selectUnit(dragSprite);
                    this.dragSprite = null;
                    updateObjects();
                    setPhase(1);
                }
            } else {
                setPhase(5);
            }
        }
    }

    private void drawDialog(com.ea.sdksdk.Graphics g) {
        drawScene(g);
        screen.drawBackdrop(g);
        drawMenuPanel(g);
        drawQueue(g);
    }

    // Accelerates the render offset toward the target, snapping once it is passed.
    private void moveCamera(int dt) {
        House grid = camera;
        int maxSpeed;
        int accel;
        if (confirmOpen) {
            maxSpeed = app.anim.FixedMath.mul(11534, 196608);
            accel = app.anim.FixedMath.mul(32, 196608);
        } else {
            maxSpeed = 11534;
            accel = 32;
        }
        int startX = grid.getRenderOffsetX();
        int startY = grid.getRenderOffsetY();
        // The target screenX/screenY is read after updateFocusPosition(), while the start offsets
        // are taken before it.
        updateFocusPosition();
        int signX = app.anim.FixedMath.sign(screenX - startX);
        int signY = app.anim.FixedMath.sign(screenY - startY);
        if (signX > 0 && lastVelocityX > 0) {
            velocityX += accel * dt;
        } else if (signX > 0 && lastVelocityX <= 0) {
            velocityX = 0x5A1;
        } else if (signX < 0 && lastVelocityX < 0) {
            velocityX -= accel * dt;
        } else if (signX < 0 && lastVelocityX >= 0) {
            velocityX = -1441;
        } else if (signX == 0 && lastVelocityX > 0) {
            velocityX = -1441;
        } else if (signX == 0 && lastVelocityX < 0) {
            velocityX = 0x5A1;
        }
        if (velocityX < -maxSpeed) {
            velocityX = -maxSpeed;
        }
        if (velocityX > maxSpeed) {
            velocityX = maxSpeed;
        }
        if (signY > 0 && lastVelocityY > 0) {
            velocityY += accel * dt;
        } else if (signY > 0 && lastVelocityY <= 0) {
            velocityY = 0x5A1;
        } else if (signY < 0 && lastVelocityY < 0) {
            velocityY -= accel * dt;
        } else if (signY < 0 && lastVelocityY >= 0) {
            velocityY = -1441;
        } else if (signY == 0 && lastVelocityY > 0) {
            velocityY = -1441;
        } else if (signY == 0 && lastVelocityY < 0) {
            velocityY = 0x5A1;
        }
        if (velocityY < -maxSpeed) {
            velocityY = -maxSpeed;
        }
        if (velocityY > maxSpeed) {
            velocityY = maxSpeed;
        }
        // A step that would pass the target snaps to it. Example: start 1000, target 3000,
        // velocity 1441, dt 2 gives 3882, so the offset becomes 3000 and that axis counts as
        // stopped.
        int nextX = velocityX * dt + startX;
        int nextY = velocityY * dt + startY;
        int stopX;
        if ((velocityX > 0 && nextX > screenX) || (velocityX < 0 && nextX < screenX)) {
            nextX = screenX;
            stopX = 1;
        } else {
            stopX = nextX == screenX ? 1 : 0;
        }
        int stopY;
        if ((velocityY > 0 && nextY > screenY) || (velocityY < 0 && nextY < screenY)) {
            nextY = screenY;
            stopY = 1;
        } else {
            stopY = nextY == screenY ? 1 : 0;
        }
        lastVelocityX = velocityX;
        lastVelocityY = velocityY;
        grid.setRenderOffsetX(nextX);
        grid.setRenderOffsetY(nextY);
        // Settled only when both axes reached their target on this frame; adjustSpeed advances its
        // transition only while this holds.
        cameraSettled = stopX != 0 && stopY != 0;
        // While an object is current, the scroll cursor moves by the same amount as the render
        // offset, so it keeps its place over the grid.
        if (currentObject != null || hasCurrentObject) {
            scrollX += nextX - startX;
            scrollY += nextY - startY;
        }
    }

    /**
     * Purchase order: charge effect, money taken, object added, objects refreshed, then the new
     * actor is created with the index addHouseObject returned and selected.
     */
    private void handleDrag(int x, int y) {
        if (isPressed(x, y, 4128, 256)) {
            HouseObject focusActor = this.focusActor;
            if (focusActor != null) {
                SimAgent world = this.world;
                House camera = this.camera;
                int price = this.camera.getObjectPrice(currentId);
                chargeAt(focusActor.getPosX(), focusActor.getPosY(), price);
                world.addMoney(-price);
                int objectIndex = camera.addHouseObject(currentId, focusActor.getPosX(), focusActor.getPosY(), focusActor.getDirection());
                updateObjects();
                selectUnit(createActor(currentId, focusActor.getPosX(), focusActor.getPosY(), focusActor.getDirection(), objectIndex));
                world.recordPurchase(currentId);
                setPhase(6);
            }
        } else if (isPressed(x, y, 0, 516)) {
            setPhase(4);
        }
    }

}
