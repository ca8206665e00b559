package sim;

import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import com.ea.sdksdk.Graphics;
import java.lang.reflect.Array;
import java.util.Stack;

public final class GameScreen extends ScrollableMenu implements Runnable {
    private boolean dirtyView;
    private boolean finished;
    private int introTimer;
    private FrameSequencer actionButton;
    private FrameSequencer buttonHover;
    private FrameSequencer buttonPress;
    private int mealTimer;
    private int cleanTimer;
    private int busyFlag;
    private short selectedIndex2;
    private short hoverIndex;
    private ClayManAnim focusActor;
    private int scrollY;
    private int animFrame;
    private FrameSequencer buttonLabel;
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
    private short actionCode;
    private byte dragState;
    private boolean hasPet;
    private boolean cancelled;
    private short selectedOption;
    private short[] bottomIconIds;
    private short[] commandArgs;
    private short[] slotLevels;
    private ClayManAnim hoverItem;
    private boolean hasOverlay;
    private short[] footerIconIds;
    private int lastState;
    private boolean inCooking;
    private boolean actionTaken;
    private short[] cleaningItems;
    private boolean confirmOpen;
    private short[] headerIconIds;
    private int messageCount;
    private ClayManAnim dragSprite;
    private int careLevel;
    private int actionTimer;
    private int defaultIndex;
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
    private int bobberDepth;
    private int dragStartY;
    private int cursorIndex;
    private int fishPull;
    private boolean canAct;
    private ClayManAnim currentObject;
    private boolean hasCurrentObject;
    private ClayManAnim[] actorList;
    private Sim[] townList;
    private Sim ownerSim;
    private Stack history;
    private boolean canUndo;
    private boolean canRedo;
    private short[] keyBuffer;
    private boolean facingLocked;
    private FrameSequencer infoSprite;
    private int actionDelay2;
    private FrameSequencer bannerSprite;
    private boolean ended;
    private int actionType;
    private ClayManAnim lastTarget;
    private int layoutMode;
    private ClayManAnim activeVillager;
    private int drawMode;
    private FrameSequencer[] cardSprites;
    private int[][] cardPositions;
    private int barValue;
    private int focusCol;
    private int focusRow;
    private int selectedZ;
    private boolean allowPlace;
    private boolean exitRequested;
    private boolean confirmed;
    private FrameSequencer[] dotSprites;
    private int hoverCell;
    private int pendingX;
    private int pendingY;
    private int pendingZ;
    private int pendingW;
    private int idleTimer;
    private int[] extraArgs;
    private int extraCount;
    private int idleTicks;
    private SimAgent world;
    private House camera;
    private int fishTimer;
    private int menuAction;
    private byte[][] routes;
    private byte[] routeBytes;
    private short[][] layoutTable;
    FrameSequencer iconA;
    FrameSequencer arrowUp;
    FrameSequencer arrowDown;
    FrameSequencer arrowLeft;
    FrameSequencer arrowRight;
    FrameSequencer iconF;
    FrameSequencer buttonA;
    FrameSequencer coinIcon;
    FrameSequencer arrowIcon;
    FrameSequencer badgeIcon;
    FrameSequencer bannerIcon;
    FrameSequencer buttonBack;
    private int[] tmpPos = new int[10];
    private int[] valueBuffer = new int[48];
    boolean hasTicked = false;
    int viewMode = defaultViewMode;
    private int lastKey = 0;
    private int[] barPos = new int[4];
    private int[] barStart = new int[4];
    private byte[] barMode = new byte[4];
    int baseSpeed = 70;
    int bottomEdge = 210;
    int counter = 0;
    protected int stateCode = 0;
    protected int targetCode = 0;
    protected boolean isDirty = false;
    protected boolean isLocked = false;
    protected boolean isHidden = false;
    protected boolean isActive = false;

    private void handleKeyEvent(int keyCode, int keyState) {
        handleKey(keyCode);
        // Every key goes to handleKey. Only codes with a bit in this mask also refresh the view.
        if ((0x1e3de & keyCode) != 0) {
            refreshView();
        }
    }

    private void drawHeader2(Graphics g) {
        AppEngine app = engine;
        // The dynamic text -9 must be set before slot 1 refers to it.
        app.setDynamicText(-9, app.getActiveSaveName());
        setSlot(1, -9);
        setSlot(2, world.persistentId(world.personaIndex()));
        drawPanelScreen(g, 17);
    }

    private int getBuildingFrame(int type) {
        SimAgent world = this.world;
        int level = world.getAttribute(type, 2);
        // Attribute 0 picks the frame set: zero gives 92 to 95, anything else gives 84 to 87.
        // Level 0, 1 and 2 each get their own frame. Any other level, negative ones included, gets
        // the last frame, so level 7 with attribute 0 at zero draws 95.
        return (world.getAttribute(type, 0) == 0)
                ? (level == 0 ? 92 : level == 1 ? 93 : level == 2 ? 94 : 95)
                : (level == 0 ? 84 : level == 1 ? 85 : level == 2 ? 86 : 87);
    }

    private void setActorStateForType(int newState, int type) {
        // A null object list makes this a no-op. Every actor of the type is changed, not just the
        // first.
        ClayManAnim[] actors = getObjects();
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                ClayManAnim a = actors[i];
                if (a.getType() == type) {
                    a.setState(newState);
                }
            }
        }
    }

    private void drawObjectPanel(Graphics g) {
        AppEngine app = engine;
        House camera = this.camera;
        SpriteAnim.setPaletteColor(g, 63);
        g.fillRect(0, 0, app.getScreenWidth(), app.getScreenHeight());
        int textHeight = drawHeader(g, 4, app.getScreenWidth() - 8, 122);
        // bottomPanelY is used here as the object index.
        setSlot(1, camera.getObjectNameId(camera.getObjectAt(bottomPanelY)));
        drawFixedPanel(g, 14, textHeight);
    }

    private void tickBuilding(int delta) {
        if (!isBusy()) {
            SimAgent agent = this.world;
            if (dragState > 0) {
                slotValue(6);
            } else {
                if (isBusy2()) {
                    adjustSpeed(delta);
                }
                // handleCommands runs only when not finished and not paused. If it returns true,
                // the rest of this tick is skipped for the frame.
                if (finished || agent.isPaused() || !handleCommands()) {
                    updateCounter(delta);
                    introTimer = delta;
                    // Fast forward speeds up only the items, by four: a delta of 50 becomes 200.
                    // Camera, counter and resize still get the plain delta.
                    tickItems(agent.isFastForward() ? delta << 2 : delta);
                    updateCamera(delta);
                    moveCamera(delta);
                    onResize(delta);
                    // The per-house ticks and the queue run only when no busy state is up and no
                    // fade is running. hasTicked marks that this has happened at least once.
                    if (!isBusy2() && !engine.isFading()) {
                        hasTicked = true;
                        tickFishing(delta);
                        // Mode 2 and mode 0 have their own house ticks. Every other mode, such as
                        // 1, runs the zoom events.
                        if (mode == 2) {
                            tickNpcHouse(delta);
                        } else if (mode == 0) {
                            tickOwnHouse(delta);
                        } else {
                            tickZoomEvents(delta);
                        }
                        if (extraArgs != null) {
                            tickSlots(delta, extraCount, extraArgs);
                        }
                        updateQueue();
                    }
                }
            }
        }
    }

    private void handleTouchDown(int eventOrX, int modifiersOrY) {
        if (isPressed(eventOrX, modifiersOrY, 0, 4)) {
            clearFacingLock();
        } else if (isPressed(eventOrX, modifiersOrY, 4128, 16)) {
            // The key is read before clearFacingLock, so the selection passed on is the one
            // present at the press, whatever the clear does to the buffer.
            short savedKey = keyBuffer[2];
            clearFacingLock();
            handleListSelect(savedKey);
        } else {
            engine.handleScrollKey(keyBuffer, eventOrX);
            lastKey = keyBuffer[2];
        }
    }

    private void drawUnitPanel(Graphics g) {
        AppEngine app = engine;
        SimAgent saveMgr = this.world;
        int actor = getSelectedSlotId();
        SpriteAnim.setPaletteColor(g, 63);
        g.fillRect(0, 0, app.getScreenWidth(), app.getScreenHeight());
        int textHeight = drawHeader(g, 4, app.getScreenWidth() - 8, 116);
        setSlot(1, saveMgr.getNameOf(actor));
        int partner = saveMgr.getPartner(actor);
        // A partner of -1 means none, and both partner slots then get text 24.
        if (partner == -1) {
            setSlot(2, 24);
            setSlot(3, 24);
        } else {
            setSlot(2, 645);
            setSlot(3, saveMgr.getNameOf(partner));
        }
        setSlot(4, saveMgr.getStreetName(saveMgr.getPlotX(actor)));
        drawFixedPanel(g, 16, textHeight);
    }

    public int getSelectedSlotId() {
        return world.getSlotId(defaultIndex);
    }

    public void showTutorial() {
        if (engine.getLevel() < 5) {
            queueAction(world.currentPersonaCost());
        } else {
            slotValue(11);
        }
    }

    public void showQuitConfirm() {
        allowPlace = false;
        SimAgent world = this.world;
        showDialog(705, world.getAddressText(world.getPlotX(0), world.getPlotY(0)));
        slotValue(13);
    }

    public void requestStop() {
        confirmed = true;
    }

    public void requestSave() {
        exitRequested = true;
    }

    public boolean isOverloaded() {
        // Strictly more than 20000 idle ticks.
        return idleTicks > 20000;
    }

    public void startBattle() {
        loadSlots();
        slotValue(7);
        setPhase(2);
    }

    public void tryStartBuild() {
        loadSlots();
        int cost = camera.getUpgradeCost();
        // -1 and 0 each get their own notice. Only a positive cost starts the build phase.
        if (cost == -1) {
            showNotice(775, 310);
        } else if (cost == 0) {
            showNotice(774, 310);
        } else {
            slotValue(7);
            setPhase(10);
        }
    }

    public SimAgent getWorld() {
        return world;
    }

    public House getCatalog() {
        return camera;
    }

    public boolean isActionActive() {
        // Action types 0, 1 and 5 count as inactive. Every other value is active.
        return actionType != 0 && actionType != 1 && actionType != 5;
    }

    public boolean isInSelectMode() {
        return state == 16;
    }

    public void cancelMove() {
        // Only in state 5, and not while an overlay is open over a previous state 5.
        if (state == 5 && (!hasOverlay || lastState != 5)) {
            loadSlots();
            enterMenu();
            setMenuState(5);
        }
    }

    public void resetSelection() {
        counter = 0;
        scrollTo(0, 0, false);
    }

    public int drawItems(Graphics g, int x, int y, int width, int height, int index) {
        AppEngine app = engine;
        SimAgent saveMgr = this.world;
        // The widest mood label is measured once and cached while labelWidth is nonzero. If every
        // label measures 0, it is measured again on each call.
        if (labelWidth == 0) {
            int count = saveMgr.getMoodCount();
            int max = 0;
            for (int i = 0; i < count; i++) {
                int w = app.getTextWidth(saveMgr.getMoodLabel(i), 1);
                if (w > max) {
                    max = w;
                }
            }
            labelWidth = max;
        }
        // With a null Graphics, only the row height is returned. A row is two lines: label with
        // bar, then the value text.
        if (g != null) {
            int moodIcon = saveMgr.getMoodLabel(index);
            int moodValue = saveMgr.getMoodValue(index);
            int valueLabel = saveMgr.getMoodValueLabel(index);
            // The bar is right-aligned after the widest label plus a 3 pixel gap. For example,
            // width 200 and labelWidth 60 give a 137 wide bar at x + 63.
            int barWidth = width - labelWidth - 3;
            int barX = x + width - barWidth;
            app.drawText(moodIcon, 1, x, y + 1, 20);
            drawProgressBar(g, barX, y + 1, barWidth, moodValue);
            app.drawText(valueLabel, 1, barX, lineHeight + y + 1, 20);
        }
        return lineHeight << 1;
    }

    /**
     * info holds x, y and the width still free. The icon is a square half the screen wide, placed
     * at the right end of that width. On a 240 wide screen the cell is 120 and info[3] becomes 82.
     * A free width of 200 puts the cell at info[0] + 80 and leaves 77.
     */
    public int drawSlotIcon(Graphics g, int[] info) {
        int totalW = info[2];
        int cell = AppEngine.getInstance().getScreenWidth() / 2;
        info[3] = cell - 38;
        if (g != null) {
            int x = info[0] + totalW - cell;
            int y = info[1];
            drawDefaultFrame(g, x, y, cell, cell);
            House cat = this.camera;
            int classId = cat.getObjectGroup(getSelectedIndex());
            int animId = cat.getAnimId(classId);
            int partId = cat.getPartId(classId, 0);
            // 195 marks an object without its own animation; its parts are tried instead
            if (animId == 195 && partId != 0) {
                animId = cat.getPartAnimId(partId, 1);
                if (animId == 195) {
                    animId = cat.getPartAnimId(partId, 2);
                }
            }
            // Checked after the part fallbacks, so it fires only when neither part has an
            // animation either.
            AppEngine.checkCondition(animId != 195, "where's the anim for this furniture?");
            int offsetX = SpriteAnim.getOffsetX(animId, 0);
            int offsetY = SpriteAnim.getOffsetY(animId, 0);
            // The frame is centred in the cell after removing its own draw offset.
            SpriteAnim.drawFrame(g, animId, 0,
                    x + (cell >> 1) - offsetX - (SpriteAnim.getWidth(animId, 0) >> 1),
                    (cell >> 1) + y - offsetY - (SpriteAnim.getHeight(animId, 0) >> 1));
        }
        // The free width shrinks even when nothing is drawn, so measuring and drawing passes
        // agree.
        info[2] = totalW - cell - 3;
        return cell;
    }

    /**
     * 0x4000 makes a Sim and takes precedence over 0x2000, which makes a plain actor. Without
     * either flag, null is returned and nothing is recorded, so callers must handle null.
     */
    public ClayManAnim createActor(int type, int x, int y, int z, int variant) {
        int flags = camera.getObjectFlags(type);
        // Inside the maze, types 2 and 3 always become actors, whatever their catalogue flags say.
        if (isInMaze() && (type == 2 || type == 3)) {
            flags |= 0x2000;
        }
        ClayManAnim instance;
        if ((flags & 0x4000) != 0) {
            instance = new Sim(this);
            if (type == 0) {
                // The type 0 Sim becomes the owner. A later type 0 replaces it.
                ownerSim = (Sim) instance;
            }
        } else if ((flags & 0x2000) != 0) {
            instance = new ClayManAnim(this);
        } else {
            instance = null;
        }
        if (instance != null) {
            instance.init(type, x, y, z, variant);
            addToHistory(instance);
            // 16384 is the same value as 0x4000. The instance's own flag decides whether it is
            // loaded into the bank.
            if (instance.hasFlag(16384)) {
                loadSimIntoBank((Sim) instance);
            }
        }
        return instance;
    }

    /**
     * Path points are tried from index 0 until one is walkable. relatedTo's path must contain a
     * walkable point, since the loop has no other exit. The result is created at z 0.
     */
    public ClayManAnim spawnAlongPath(int type, ClayManAnim relatedTo, int variant) {
        int[] pos = this.tmpPos;
        int idx = 0;
        do {
            relatedTo.getPathPoint(pos, idx);
            idx++;
        } while (!camera.isWalkable(pos[0], pos[1]));
        return createActor(type, pos[0], pos[1], 0, variant);
    }

    public void onMessage(byte type) {
        AppEngine app = engine;
        // Each message type is shown at most once. It is marked shown even with hints off, so
        // turning hints on later will not bring it back.
        if (!app.isMessageShown(type)) {
            app.markMessageShown(type);
            if (app.areHintsEnabled()) {
                int titleId;
                int textId;
                switch (type) {
                    default:
                        AppEngine.checkCondition(false, "Invalid message ID");
                        // an unknown id falls back to the first message
                    case 0:
                        titleId = 90;
                        textId = 91;
                        break;
                    case 1:
                        titleId = 92;
                        textId = 93;
                        break;
                    case 2:
                        titleId = 94;
                        textId = 95;
                        break;
                    case 3:
                        titleId = 96;
                        textId = 97;
                        break;
                    case 4:
                        titleId = 98;
                        textId = 99;
                        break;
                    case 5:
                        titleId = 100;
                        textId = 101;
                        break;
                    case 6:
                        titleId = 500;
                        textId = 102;
                        break;
                    case 7:
                        titleId = 514;
                        textId = 106;
                        break;
                    case 8:
                        titleId = 507;
                        textId = 103;
                        break;
                    case 9:
                        titleId = 493;
                        textId = 104;
                        break;
                    case 10:
                        titleId = 400;
                        textId = 107;
                        break;
                    case 11:
                        titleId = 403;
                        textId = 108;
                        break;
                    case 12:
                        titleId = 404;
                        textId = 109;
                        break;
                    case 13:
                        titleId = 409;
                        textId = 110;
                        break;
                    case 14:
                        titleId = 408;
                        textId = 111;
                        break;
                    case 15:
                        titleId = 410;
                        textId = 112;
                        break;
                }
                loadSlots();
                // The text id goes first and the title id second.
                setTitleOffset(textId, titleId);
                // Setting finished routes later input to handleKeyPress and skips command handling
                // in tickBuilding.
                finished = true;
                applyViewport();
            }
        }
    }

    @Override
    public void onItemAction(int originFlag) {
        AppEngine app = engine;
        SimAgent agent = app.getSaveManager();
        AppEngine.logDebug("SceneGame.starting");
        agent.resetQuests();
        if (titleBar == null) {
            titleBar = new FrameSequencer();
            titleBarAlt = new FrameSequencer();
        }
        if (iconA == null) {
            iconA = new FrameSequencer();
            arrowUp = new FrameSequencer();
            arrowDown = new FrameSequencer();
            arrowLeft = new FrameSequencer();
            arrowRight = new FrameSequencer();
            iconF = new FrameSequencer();
            buttonA = new FrameSequencer();
            coinIcon = new FrameSequencer();
        }
        if (arrowIcon == null) {
            arrowIcon = new FrameSequencer();
            bannerIcon = new FrameSequencer();
            badgeIcon = new FrameSequencer();
            buttonBack = new FrameSequencer();
        }
        arrowIcon.setSequence(643, 20);
        bannerIcon.setSequence(642, 20);
        badgeIcon.setSequence(663, 20);
        buttonBack.setSequence(662, 20);
        iconA.setSequence(565, 20);
        arrowUp.setSequence(567, 20);
        arrowDown.setSequence(569, 20);
        arrowLeft.setSequence(561, 20);
        arrowRight.setSequence(566, 20);
        iconF.setSequence(568, 20);
        buttonA.setSequence(570, 20);
        coinIcon.setSequence(562, 20);
        state = 0;
        elapsed = 0;
        cookTickCount = 0;
        actionIndex = 0;
        actionDelay = -1;
        busy = false;
        bottomBarHeight = SpriteAnim.getHeight(595, 0) + SpriteAnim.getHeight(594, 0);
        panelX = 0;
        panelY = 0;
        panelWidth = app.getScreenWidth() - panelX;
        // The panel runs from the top down to the bottom bar, overlapping it by 5 pixels. With a
        // 320 high screen and a 40 high bar, this gives 285, and actionCode (285 - 70) / 60 = 3.
        panelHeight = app.getScreenHeight() - 0 - panelY - bottomBarHeight + 5;
        actionCode = (short) ((panelHeight - 70) / 60);
        thread = null;
        initAssets();
        dirtyView = false;
        finished = false;
        introTimer = 0;
        mealTimer = agent.getMoney();
        cleanTimer = 0;
        busyFlag = 0;
        selectedIndex2 = -1;
        hoverIndex = -1;
        focusActor = null;
        comboTimer = 0;
        paused = false;
        leftHeld = false;
        rightHeld = false;
        buildMode = false;
        downHeld = false;
        screenX = 0;
        screenY = 0;
        bobberDepth = 0;
        dragStartY = 0;
        cursorIndex = 0;
        fishPull = 0;
        canAct = false;
        currentObject = null;
        hasCurrentObject = false;
        actorList = null;
        townList = null;
        ownerSim = null;
        if (history == null) {
            history = new Stack<>();
        }
        // The stack is reused across restarts and only emptied here.
        history.removeAllElements();
        canUndo = true;
        canRedo = true;
        hasPet = false;
        cancelled = false;
        selectedOption = 0;
        if (bottomIconIds == null) {
            bottomIconIds = new short[55];
            commandArgs = new short[55];
            slotLevels = new short[55];
        }
        hoverItem = null;
        hasOverlay = false;
        // The footer menu is built once, so the header value is read only on the first start.
        if (footerIconIds == null) {
            short[] ids = new short[15];
            AppEngine.initMenu(ids, 66, app.getHeaderValue());
            AppEngine.appendMenuItem(ids, 67);
            AppEngine.appendMenuItem(ids, 60);
            AppEngine.appendMenuItem(ids, 61);
            AppEngine.appendMenuItem(ids, 70);
            AppEngine.appendMenuItem(ids, 72);
            AppEngine.appendMenuItem(ids, 74);
            AppEngine.appendMenuItem(ids, 76);
            footerIconIds = ids;
        }
        if (keyBuffer == null) {
            keyBuffer = new short[25];
        }
        lastState = 0;
        inCooking = false;
        actionTaken = false;
        if (cleaningItems == null) {
            cleaningItems = new short[20];
        }
        confirmOpen = false;
        if (headerIconIds == null) {
            headerIconIds = new short[25];
        }
        messageCount = 0;
        dragSprite = null;
        careLevel = -1;
        actionTimer = 0;
        defaultIndex = 0;
        bottomPanelY = 0;
        cursorX = 0;
        focusCol = 0;
        focusRow = 0;
        selectedZ = 0;
        allowPlace = false;
        exitRequested = false;
        confirmed = false;
        hoverCell = -1;
        pendingX = 0;
        pendingY = 0;
        pendingZ = 0;
        pendingW = 0;
        idleTimer = 0;
        extraArgs = null;
        idleTicks = 0;
        clearSlots();
        world = agent;
        camera = app.getHouse();
        fishTimer = agent.getMoodMinute();
        // actionDelay2 is cleared here, before the origin checks, so that origin 97 can set it to
        // 30 below.
        actionDelay2 = 0;
        ended = false;
        actionType = 0;
        lastTarget = null;
        layoutMode = 0;
        activeVillager = null;
        if (barPos == null) {
            barPos = new int[4];
            barStart = new int[4];
            barMode = new byte[4];
        }
        routes = null;
        routeBytes = null;
        layoutTable = null;
        menuAction = 0;
        if (actionButton == null) {
            actionButton = new FrameSequencer();
            buttonHover = new FrameSequencer();
            buttonPress = new FrameSequencer();
            buttonLabel = new FrameSequencer();
            dotSprites = new FrameSequencer[4];
            for (int i = 0; i < 4; i++) {
                dotSprites[i] = new FrameSequencer();
            }
            bannerSprite = new FrameSequencer();
            cardSprites = new FrameSequencer[24];
            int[] dims = {24, 3};
            // Same shape as new int[24][3]: one x, y, z style triple per card.
            cardPositions = (int[][]) Array.newInstance(int.class, dims);
            for (int i = 0; i < 24; i++) {
                cardSprites[i] = new FrameSequencer();
            }
        }
        actionButton.setSequence(685, 20);
        buttonHover.setSequence(646, 20);
        buttonPress.setSequence(645, 20);
        buttonLabel.setSequence(575, 20);
        bannerSprite.setSequence(591, 20);
        SpriteAnim.setPaletteColor(app.getSaveSlotData(), 72);
        infoSprite = new FrameSequencer();
        infoSprite.setSequence(661, 20);
        setupLayout();
        mode = 0;
        // special origins choose the house mode and then start from state 5
        if (originFlag == 99) {
            mode = 2;
        } else if (originFlag == 98) {
            mode = 2;
            originFlag = 5;
        } else if (originFlag == 100) {
            mode = 1;
            originFlag = 5;
        } else if (originFlag == 97) {
            actionDelay2 = 30;
            originFlag = 5;
        } else {
            originFlag = originFlag == -1 ? 5 : originFlag;
        }
        ackCount = originFlag;
        slotValue(1);
        AppEngine.logDebug("SceneGame.started");
    }

    @Override
    public void onItemChange(int eventOrX, int modifiersOrY) {
        // Input is ignored while loading (state 1), and while a busy state is up, unless busyFlag
        // is 2.
        if (state != 1 && (!isBusy2() || busyFlag == 2)) {
            AppEngine app = engine;
            // A pending slot change waits for the fade to finish. It is applied once and then
            // cleared.
            if (app.isFadeDone() && cookTickCount != 0) {
                slotValue(cookTickCount);
                app.fadeOut();
                cookTickCount = 0;
            } else if (!app.isFading()) {
                // Overlays take priority in this order. busy blocks only the pet, facing and
                // cooking handlers, not the overlay, finished or confirm ones.
                if (hasOverlay) {
                    handleTouch(eventOrX, modifiersOrY);
                } else if (!busy && hasPet) {
                    handleKeyInput(eventOrX, modifiersOrY);
                } else if (!busy && facingLocked) {
                    handleTouchDown(eventOrX, modifiersOrY);
                } else if (!busy && inCooking) {
                    handleTapTargets(eventOrX, modifiersOrY);
                } else if (finished) {
                    handleKeyPress(eventOrX, modifiersOrY);
                } else if (confirmOpen) {
                    handleSelect(eventOrX, modifiersOrY);
                } else {
                    switch (state) {
                        case 3:
                            handleClickArea(eventOrX, modifiersOrY);
                            break;
                        case 5:
                            handleTapAt(eventOrX, modifiersOrY);
                            break;
                        case 7:
                            dispatchInput(eventOrX, modifiersOrY);
                            break;
                        case 8:
                            handleTabInput(eventOrX, modifiersOrY);
                            break;
                        case 9:
                            handleMenuTap(eventOrX, modifiersOrY);
                            break;
                        case 10:
                            handleFocusTouch(eventOrX, modifiersOrY);
                            break;
                        case 11:
                            handleLevelTouch(eventOrX, modifiersOrY);
                            break;
                        case 12:
                            handleBackTouch(eventOrX, modifiersOrY);
                            break;
                        case 13:
                            onTap(eventOrX, modifiersOrY);
                            break;
                        case 14:
                            handleCloseTouch(eventOrX, modifiersOrY);
                            break;
                        case 15:
                            handleClearTouch(eventOrX, modifiersOrY);
                            break;
                        case 16:
                            onTouchMap(eventOrX, modifiersOrY);
                            break;
                        case 17:
                            onTouchPlanning(eventOrX, modifiersOrY);
                            break;
                        case 18:
                            handleCursorTouch(eventOrX, modifiersOrY);
                            break;
                        case 19:
                            handleResultTouch(eventOrX, modifiersOrY);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public void showTimedMessage(int titleId, int textId, int cleanTimer) {
        // Repair mode is left before the timer and dialog are set.
        leaveRepair();
        this.cleanTimer = cleanTimer;
        showDialog(titleId, textId);
        slotValue(9);
    }

    public void choosePlot(int focusCol, int focusRow, boolean force) {
        leaveRepair();
        this.focusCol = focusCol;
        this.focusRow = focusRow;
        // A column of -1 means no plot and shows a fixed dialog.
        if (focusCol == -1) {
            showDialog(552, 628);
        } else {
            // An occupied plot, unless forced, opens the building instead and returns without
            // entering state 10.
            if (!force && !world.isPlotFree(focusCol, focusRow)) {
                selectBuilding(focusCol, focusRow);
                return;
            }
            int plotX = world.getPlotX(0);
            // 631 if the player has no plot yet, 633 if the chosen column is the player's,
            // otherwise 632. Only the column is compared.
            int textId = plotX == -1 ? 631 : plotX == focusCol ? 633 : 632;
            engine.prepareText(textId, 1, dialogText);
        }
        slotValue(10);
    }

    public void startMinigame(int drawMode, ClayManAnim activeVillager) {
        loadSlots();
        // The world clock stays paused for the minigame.
        world.pauseClock();
        this.activeVillager = activeVillager;
        this.drawMode = drawMode;
        resetMinigame();
        barValue = 0;
        int delay;
        // The known minigames start with a delay of 20. Unknown modes start with none.
        switch (drawMode) {
            case 0:
                initCooking();
                delay = 20;
                break;
            case 1:
                initCleaning();
                delay = 20;
                break;
            case 2:
                initRepair();
                delay = 20;
                break;
            case 3:
                initFishing();
                delay = 20;
                break;
            default:
                delay = 0;
                break;
        }
        actionDelay2 = delay;
        slotValue(16);
        selectMinigameStep(0);
    }

    public void broadcastAction(int action, ClayManAnim target, int argument, int extra) {
        Sim player = getPlayerSim();
        player.performAction(action, target, argument, extra);
        Sim[] sims = getSims();
        for (int i = 0; i < sims.length; i++) {
            Sim sim = sims[i];
            // The player is skipped by reference, so it acts but does not observe its own action.
            if (sim != player) {
                sim.observeAction(target);
            }
        }
    }

    public void notifySims(int action, Sim actor, ClayManAnim target) {
        SimAgent world = this.world;
        int houseId = camera.getHouseId();
        Sim[] sims = getSims();
        int flags = world.getActionFlags(action);
        // Action 23 also adds to stat 0.
        if (action == 23) {
            world.addStat(0, 1);
        }
        for (Sim sim : sims) {
            int simId = sim.getSimId();
            // Sims with id 0, the actor and the target never respond. With 0x20000, only sims
            // living in this house are asked. respondTo runs for each eligible sim, and only with
            // 0x400000 does the first response stop the loop.
            if (simId != 0 && sim != target && sim != actor
                    && ((0x20000 & flags) == 0 || world.getHouseOf(simId) == houseId)
                    && sim.respondTo(action, actor, target)
                    && (0x400000 & flags) != 0) {
                logTrace("sim responded");
                break;
            }
        }
    }

    public void onActorTapped(ClayManAnim who) {
        int id = who.getType();
        if (id == 116) {
            engine.setSceneCursor((Sim) null);
            engine.setSelection(52);
            queueTouch(2, 100);
        } else if (id == 1) {
            // A type 1 actor must be a Sim, or this cast fails.
            engine.setSceneCursor((Sim) who);
            engine.setSelection(54);
            queueTouch(2, 100);
        } else {
            int index = camera.indexOfObjectId(id);
            engine.setSceneId(index);
            queueTouch(2, -1);
        }
    }

    /**
     * The first category 4 object that the sim manages to reserve wins. Otherwise the last
     * unoccupied category 9 object is used. getObjects must not return null here.
     */
    public void pickTarget(Sim who) {
        ClayManAnim[] actors = getObjects();
        ClayManAnim found = null;
        ClayManAnim fallback = null;
        for (int i = 0; i < actors.length; i++) {
            ClayManAnim a = actors[i];
            if (a.getCategory() == 4) {
                if (who.reserveSlot(a)) {
                    found = a;
                    break;
                }
            } else if (a.getCategory() == 9 && a.isUnoccupied()) {
                fallback = a;
            }
        }
        ClayManAnim target = found != null ? found : fallback;
        if (target != null) {
            who.useObject(target);
        } else if (who.getSimId() == 0) {
            who.interactWith(6, (ClayManAnim) null);
        }
    }

    @Override
    public void paint(Graphics g) {
        AppEngine app = engine;
        switch (state) {
            case 1:
                app.drawLoading(g);
                break;
            // States 3 and 9 share the full scene with HUD and stage. State 5 draws the scene
            // without them. Unlisted states draw nothing.
            case 3:
            case 9:
                drawQueue(g);
                app.drawHud(g);
                drawStage(g);
                drawForeground(g);
                break;
            case 5:
                drawQueue(g);
                drawForeground(g);
                break;
            case 7:
                drawInputScreen(g);
                break;
            case 8:
                drawTabScreen(g);
                break;
            case 10:
                drawFocusScreen(g);
                break;
            case 11:
                drawLevelScreen(g);
                break;
            case 12:
                drawBackScreen(g);
                break;
            case 13:
                drawConfirmScreen(g);
                break;
            case 14:
                drawCloseScreen(g);
                break;
            case 15:
                drawClearScreen(g);
                break;
            case 16:
                drawMapScreen(g);
                break;
            case 17:
                drawPlanningScreen(g);
                break;
            case 18:
                drawCursorScreen(g);
                break;
            case 19:
                drawResultScreen(g);
                break;
            default:
                break;
        }
    }
}
