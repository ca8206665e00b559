package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;
import com.ea.sdksdk.TextManager;
import com.gta.myworld.R;

final class SceneMenu extends ScrollableMenu implements Runnable {
    /**
     * menuIndex indexes this table, so the frame count of strip 700 used by drawPanel must not
     * exceed these 13 rows.
     */
    private static final short[] rowTextIds = {723, 724, 725, 726, 727, 728, 729, 730, 731, 732, 733, 734, 735};
    /**
     * editChar and selectedLetter index this table. Position i is (char)(i + 65), as drawKeyboard
     * draws it.
     */
    private static final char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private static final char[][] keypadLetters = {new char[]{'1'}, new char[]{'A', 'B', 'C', '2'}, new char[]{'D', 'E', 'F', '3'}, new char[]{'G', 'H', 'I', '4'}, new char[]{'J', 'K', 'L', '5'}, new char[]{'M', 'N', 'O', '6'}, new char[]{'P', 'Q', 'R', 'S', '7'}, new char[]{'T', 'U', 'V', '8'}, new char[]{'W', 'X', 'Y', 'Z', '9'}, new char[]{'0'}};
    private int valueSlot;
    private int colorPatch;
    private int panelCurrent;
    private int panelTarget;
    private int scrollXCurrent;
    private int scrollXTarget;
    private int listFrame;
    private int selectedFrame;
    private int normalFrame;
    private int selectedOption;
    private int minIndex;
    private int maxIndex;
    private boolean musicOn;
    private boolean soundOn;
    private boolean vibrateOn;
    private short[] mainMenu;
    private short[] languageMenu;
    private EncodedString[] languageNames;
    private int state;
    private int stateElapsed;
    private int stateDuration;
    private int spriteId;
    private int menuIndex;
    private int scrollYCurrent;
    private int scrollYTarget;
    /**
     * The current menu screen. 0 means none entered yet, and 1 is the loading screen.
     */
    private int menuState = 0;
    /**
     * 0 means no state is waiting for a fade.
     */
    private int pendingState = 0;
    private int pendingScene = 0;
    private int pendingSceneArg = -1;
    FrameSequencer menuBackground = new FrameSequencer();
    public long totalElapsed = 0;
    /**
     * 16 triples shared by applyPalette and loadAnimFramesSync.
     */
    private int[] startTable = new int[16*3];
    private int[] endTable = new int[16*3];
    private boolean inputLocked = false;
    private int cursorRow = 0;
    private int idleTicks = 0;
    private int editRow = -1;
    private int editChar = 0;
    private int[] rowChars = new int[8];
    /**
     * -1 means no key tapped since the last keyboard paint.
     */
    int selectedLetter = -1;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private FrameSequencer upHold;
    private FrameSequencer downHold;
    private FrameSequencer preview;

    public SceneMenu(AppEngine engine) {
        super(engine);
        engine.setFadeSpeed(50);
        this.upHold = new FrameSequencer();
        this.downHold = new FrameSequencer();
        this.preview = new FrameSequencer();
        // Starts stopped, so the first updatePreview picks a sequence.
        this.preview.setPlaying(false);
    }

    private void playMenuMusic() {
        this.screen.getSound().loadSound(R.raw.menu);
    }

    @Override
    public void onEnd() {
        AppEngine.logDebug("SceneMenu.ending");
        // Sounds stop and unload before the string chunk loaded in tick step 0 is freed.
        this.screen.unloadAnimFrames(3076, -1);
        this.screen.playMusic(-1);
        this.screen.getSound().unload();
        TextManager.freeStringsChunk(1);
        AppEngine.logDebug("SceneMenu.ended");
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    public void initMainMenu(int startSelection) {
        // 15 shorts: 5 header plus room for 10 entries. These five ids are the keys handleCommand
        // accepts.
        short[] table = this.mainMenu;
        AppEngine.initMenu(table, 50, this.screen.getVisibleRows());
        AppEngine.appendMenuItem(table, 51);
        AppEngine.appendMenuItem(table, 59);
        AppEngine.appendMenuItem(table, 60);
        AppEngine.appendMenuItem(table, 61);
        AppEngine.appendMenuItem(table, 42);
        AppEngine.selectMenuItem(table, startSelection);
    }

    protected void switchState(int next) {
        // Hit regions are cleared on every switch, so the previous screen's regions are gone
        // before the new one draws.
        AppEngine.resetRegions();
        AppEngine engine = this.screen;
        int prev = this.menuState;
        this.menuState = next;
        // Leaving state 1 stops the loader thread that entering it started.
        if (prev == 1) {
            stopThread();
        }
        engine.resetFlags();
        engine.clearPromptFlags();
        switch (next) {
            case 1:
                startThread();
                engine.setSoftKeyActions(0, 0);
                break;
            case 2:
                // Uses the arguments stored by queueScene.
                engine.requestScene(this.pendingScene, this.pendingSceneArg);
                break;
            case 3:
                engine.exitApp();
                break;
            case 4:
                engine.setSoftKeyActions(0, 16384);
                break;
            case 6:
                engine.loadImageGroup(2);
                engine.setSoftKeyActions(0, 0);
                startScene();
                break;
            case 7:
                engine.playMusic(R.raw.menu);
                this.state = 19;
                engine.unloadAnimFrames(2, 0);
                engine.setSoftKeyActions(0, 16);
                break;
            case 8:
                resetItems();
                engine.setSoftKeyActions(0, 0);
                break;
            case 10:
                // Coming back from 11 or 16 keeps the current row. Any other entry resets to row 0
                // with the scroll snapped.
                if (prev != 11 && prev != 16) {
                    moveSelection(0, 0);
                } else if (prev == 11) {
                    setPreviewSequence(false);
                }
                engine.setSoftKeyActions(0, 2);
                break;
            case 11:
                resetPersonaList();
                setPreviewSequence(true);
                engine.layoutText(736, 1, this.panelWidth);
                engine.setSoftKeyActions(0, 0);
                break;
            case 12:
                resetTraitList();
                setPreviewSequence(true);
                engine.layoutText(744, 1, this.panelWidth);
                engine.getSimAgent().getChosenTraitCount();
                engine.setSoftKeyActions(0, 0);
                break;
            case 13:
                // Coming back from 17 skips clearLoad, so the typed name stays.
                if (prev != 17) {
                    clearLoad();
                }
                break;
            case 14:
                applyLayout(false);
                engine.setSoftKeyActions(0, 0);
                break;
            case 15:
                engine.setSoftKeyActions(512, 256);
                setTitle(55, 54);
                break;
            case 16:
                setTitle(57, 56);
                engine.setSoftKeyActions(512, 256);
                break;
            case 17:
                setTitle(58, 52);
                engine.setSoftKeyActions(512, 256);
                break;
            case 18:
                setTitle(68, 42);
                engine.setSoftKeyActions(512, 256);
                break;
            case 19:
                setTitle(71, 743);
                engine.setSoftKeyActions(512, 256);
                break;
            case 20:
                setTitle(71, 743);
                engine.setSoftKeyActions(512, 256);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart(int startState) {
        AppEngine.logDebug("SceneMenu.starting");
        initLayout();
        this.screen.clearCollected();
        ensureLanguageMenu();
        // -1 means go to state 7 once loading ends.
        if (startState == -1) {
            startState = 7;
        }
        // stateAfterLoad holds the state tick switches to when loading ends. 4 and 5 are entered directly
        // with stateAfterLoad set to 6. Every other id goes through the loading state 1 first.
        this.stateAfterLoad = startState;
        if (startState == 4 || startState == 5) {
            this.stateAfterLoad = 6;
            switchState(startState);
        } else {
            queueState(1);
        }
        this.loadState = 0;
        AppEngine.logDebug("SceneMenu.started");
    }

    protected void queueState(int next) {
        this.pendingState = next;
        // The fade is started only once. Queueing again before it finishes only replaces the
        // target.
        if (!this.screen.isFadingIn()) {
            this.screen.fadeIn();
        }
    }

    private void ensureLanguageMenu() {
        // Built once and kept for the life of the scene.
        if (this.languageMenu == null) {
            int count = this.screen.getLanguageCount();
            // Five header shorts plus one per page.
            short[] table = new short[count + 5];
            this.languageMenu = table;
            AppEngine.initMenu(table, 3, this.screen.getVisibleRows());
            EncodedString[] buttons = this.languageNames = new EncodedString[count + 1];
            for (int i = 0; i < count; i++) {
                AppEngine.appendMenuItem(table, i);
                buttons[i] = TextManager.getHeaderString2(i, 0, null);
            }
            int saved = this.screen.getLanguage();
            // A saved choice preselects its entry, and -1 keeps the one initMenu set.
            if (saved != -1) {
                table[2] = (short) saved;
            }
        }
    }

    private void resetMenu() {
        AppEngine engine = this.screen;
        SimAgent agent = engine.getSimAgent();
        engine.resetGameData();
        engine.clearSaveName();
        // Music and sound read as on when their stored values are nonzero.
        this.musicOn = agent.getPersonaSlot(0, 6) != 0;
        this.soundOn = agent.getPersonaSlot(0, 8) != 0;
        this.vibrateOn = isFlagSet(agent.getPersonaSlot(0, 2));
        this.cursorRow = 0;
        queueState(10);
        applyLayout(false);
    }

    @Override
    public void onInput(int keys, int action) {
        if (this.menuState != 1) {
            AppEngine engine = this.screen;
            // A queued state is applied only once the fade-in has finished. The fade is then
            // reversed to reveal the new state.
            if (engine.isFadeDone() && this.pendingState != 0) {
                switchState(this.pendingState);
                engine.fadeOut();
                this.pendingState = 0;
            } else if (!engine.isFading()) {
                int menuType = engine.getMenuType();
                if (menuType != -1) {
                    if (menuType == 5) {
                        handleLanguageKeys(keys, action);
                    } else {
                        engine.handleMenuKeys(keys, action);
                    }
                    // When the overlay menu closes, the current state is entered again to rebuild
                    // its regions and prompts.
                    if (engine.getMenuType() == -1) {
                        switchState(this.menuState);
                    }
                } else {
                    switch (this.menuState) {
                        case 4:
                            handleLanguageKeys(keys, action);
                            break;
                        case 5:
                            queueState(1);
                            break;
                        case 6:
                            handleIntroKeys(keys, action);
                            break;
                        case 7:
                            if (isPressed(keys, action, 4128, 16)) {
                                // The highlighted entry's command is mainMenu[mainMenu[2] + 5],
                                // because entries start at offset 5.
                                int index = this.mainMenu[2] + 5;
                                handleCommand(this.mainMenu[index]);
                                break;
                            }
                            if (isPressed(keys, action, 0, 4)) {
                                switchState(18);
                                break;
                            }
                            engine.moveSelection(this.mainMenu, keys);
                            break;
                        case 8:
                            updateSelection(keys, action);
                            if (isPressed(keys, action, 0, 4)) {
                                switchState(7);
                            }
                            break;
                        case 10:
                            handleEditorKeys(keys, action);
                            break;
                        case 11:
                            handlePersonaKeys(keys, action);
                            break;
                        case 12:
                            handleTraitKeys(keys, action);
                            break;
                        case 13:
                            handleKeyboardKeys(keys, action);
                            break;
                        case 14:
                            handleSlotKeys(keys, action);
                            break;
                        case 16:
                            if (isPressed(keys, action, 4128, 256)) {
                                switchState(14);
                                break;
                            }
                            if (isPressed(keys, action, 0, 516)) {
                                switchState(10);
                            }
                            break;
                        case 17:
                            if (isPressed(keys, action, 4128, 256)) {
                                engine.startNewGame();
                                engine.beginGame();
                                // Queues state 2, passing scene 2 and argument -1 through
                                // queueScene.
                                queueScene(2, -1);
                                break;
                            }
                            if (isPressed(keys, action, 0, 516)) {
                                switchState(13);
                            }
                            break;
                        case 18:
                            if (isPressed(keys, action, 4128, 256)) {
                                switchState(3);
                                break;
                            }
                            if (isPressed(keys, action, 0, 516)) {
                                switchState(7);
                            }
                            break;
                        case 19:
                            if (isPressed(keys, action, 4128, 256)) {
                                queueState(13);
                                break;
                            }
                            if (isPressed(keys, action, 0, 516)) {
                                switchState(12);
                            }
                            break;
                        case 20:
                            if (isPressed(keys, action, 4128, 256)) {
                                queueState(12);
                                break;
                            }
                            if (isPressed(keys, action, 0, 516)) {
                                switchState(11);
                            }
                            break;
                        case 21:
                            // Confirm continues the game. The 32 mask deletes the active slot and
                            // returns to slot selection, and the 4 mask only returns.
                            if (isPressed(keys, action, 4128, 65536)) {
                                engine.beginGame();
                                queueScene(2, -1);
                                break;
                            }
                            if (isPressed(keys, action, 0, 32)) {
                                engine.clearSaveSlot(engine.getActiveSlot());
                                engine.saveSettings();
                                switchState(14);
                                break;
                            }
                            if (isPressed(keys, action, 0, 4)) {
                                switchState(14);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onUpdate(int delta) {
        if (this.menuState == 1) {
            updateLoading(delta);
            return;
        }
        advanceScrollers(delta);
        switch (this.menuState) {
            case 6:
                // menuBackground is released in intro state 5, hence the null check. It only
                // animates during state 2.
                if (this.menuBackground != null && this.state == 2) {
                    this.menuBackground.update(delta);
                }
                tickState(delta);
                break;
            case 10:
                updatePreview(delta, false);
                updateEditor(delta);
                break;
            case 11:
                updatePreview(delta, true);
                break;
            case 12:
                updatePreview(delta, true);
                break;
            case 13:
                this.screen.setSoftKeyActions(0, this.screen.getSaveNameLength() != 0 ? 2 : 0);
                commitLetter(delta);
                break;
            case 14:
                updatePreview(delta, false);
                break;
            default:
                break;
        }
    }

    private void startScene() {
        this.screen.fadeStop();
        this.menuBackground.setFrame(0);
        this.menuBackground.setSequence(555, 4);
        enterState(1);
    }

    private void tickState(int delta) {
        this.totalElapsed += delta;
        this.stateElapsed += delta;
        // Each state runs for its duration, then the next numbered state starts with elapsed reset
        // to 0 by enterState.
        if (this.stateElapsed >= this.stateDuration) {
            if (this.state == 14) {
                this.stateElapsed %= 750;
                enterState(this.state + 1);
            } else {
                enterState(this.state + 1);
            }
        }
    }

    private void enterState(int state) {
        // Durations use the same unit as delta. States 3, 5, 9 and 10 keep the default 600.
        int duration = 600;
        switch (state) {
            case 1:
                duration = 1000;
                break;
            case 2:
                duration = 2000;
                break;
            case 3:
            case 5:
            case 9:
            case 10:
                break;
            case 4:
                duration = 500;
                break;
            case 6:
                duration = 300;
                break;
            case 7:
                duration = 750;
                break;
            case 8:
                duration = 700;
                break;
            case 11:
                duration = 300;
                break;
            case 12:
                duration = 750;
                break;
            case 13:
                duration = 1500;
                // Menu music starts as the intro reaches state 13.
                this.screen.playMusic(R.raw.menu);
                break;
            case 14:
                duration = 750;
                break;
            case 15:
                duration = 500;
                break;
            case 16:
                duration = 750;
                break;
            case 17:
                // One 200 step per mainMenu entry, so 5 entries give 1000, matching the reveal in
                // drawMainMenu.
                duration = this.mainMenu[0] * 200;
                break;
            case 18:
                duration = 500;
                break;
            case 19:
                // State 19 ends the intro by switching the scene to 7 with no duration.
                // switchState(7) itself also sets state 19.
                switchState(7);
                duration = 0;
                break;
            default:
                // Any state outside 1 to 19 reports failure and gets zero duration.
                AppEngine.checkCondition(false, "invalid state");
                duration = 0;
                break;
        }
        this.state = state;
        this.stateElapsed = 0;
        this.stateDuration = duration;
    }

    @Override
    public void onPointerPressed(int x, int y, int region) {
        AppEngine engine = this.screen;
        if (region == -1) {
            // On the preset row, a tap inside x < 188, 61 < y < 422 steps to the next record.
            // loadPreset wraps past the last one.
            if (this.menuState == 10 && rowTextIds[this.menuIndex] == 723 && x < 188 && y < 422 && y > 61) {
                loadPreset(this.selectedOption + 1);
            }
        } else if (engine.getMenuType() != -1) {
            if (engine.getMenuType() == 5) {
                engine.updateSelectionMenu(this.languageMenu, x, y, region);
            } else {
                engine.menuPointerPressed(x, y, region);
            }
        } else {
            switch (this.menuState) {
                case 4:
                    engine.updateSelectionMenu(this.languageMenu, x, y, region);
                    break;
                case 7:
                    engine.updateSelectionMenu(this.mainMenu, x, y, region);
                    break;
                case 8:
                    moveSelection(region);
                    break;
                case 11:
                    moveSelection(region);
                    break;
                case 12:
                    moveSelection(region);
                    break;
                case 13:
                    if (region != -1) {
                        // Key regions are registered as letter + 10 and the wide delete key as 36,
                        // so selectedLetter 26 means delete.
                        this.selectedLetter = region - 10;
                    }
                    break;
                case 14:
                    if (region != -1) {
                        engine.setActiveSlot(region - 10);
                        if (engine.isSlotUnlocked()) {
                            applyLayout(false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPointerReleased(int x, int y, int region) {
        AppEngine engine = this.screen;
        if (engine.getMenuType() != -1) {
            if (engine.getMenuType() == 5) {
                engine.releaseSelectionMenu(this.languageMenu, x, y, region);
            } else {
                engine.menuPointerReleased(x, y, region);
            }
            return;
        }
        switch (this.menuState) {
            case 4:
                engine.releaseSelectionMenu(this.languageMenu, x, y, region);
                break;
            case 7:
                engine.releaseSelectionMenu(this.mainMenu, x, y, region);
                break;
            case 10:
                int count = SpriteAnim.getFrameCount(700);
                if (region != -1) {
                    // Ids below count + 10 are rows of the left column. Higher ids are options of
                    // the strip, registered by drawPanel.
                    int rowIndex = region - 10;
                    if (rowIndex < count) {
                        moveSelection(rowIndex, 0);
                        applyLayout(false);
                        break;
                    }
                    selectIndex(rowIndex - count, false);
                    applyLayout(false);
                }
                break;
            case 11:
                engine.getSimAgent().setPersonaIdx(getSelectedIndex());
                engine.setSoftKeyActions(4, 2);
                switchState(20);
                break;
            case 12:
                int slot = getSelectedIndex();
                SimAgent agent = engine.getSimAgent();
                if (agent.traitIndexOf(0, slot) == -1) {
                    agent.addTrait(slot);
                } else {
                    agent.removeTrait(slot);
                }
                // Reaching exactly 5 flagged slots moves to the confirmation state 19.
                boolean enoughSlots = 5 == engine.getSimAgent().getChosenTraitCount();
                engine.setSoftKeyActions(4, enoughSlots ? 2 : 0);
                if (enoughSlots) {
                    switchState(19);
                }
                break;
            case 14:
                if (region != -1) {
                    engine.pushKeyPress(16);
                    engine.pushKeyRelease(16);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPointerDragged(int x, int y, int region) {
        int menuType = this.screen.getMenuType();
        if (menuType != -1) {
            switch (menuType) {
                case 0:
                case 1:
                case 3:
                    this.screen.menuPointerDragged(x, y, region);
                    break;
                case 4:
                    handleSwipe();
                    break;
                case 5:
                    this.screen.dragSelectionMenu(this.languageMenu, x, y, region);
                    break;
                default:
                    break;
            }
        }
        switch (this.menuState) {
            case 7:
                this.screen.dragSelectionMenu(this.mainMenu, x, y, region);
                break;
            case 8:
                handleDragScroll();
                break;
            case 11:
                handleDragScroll();
                break;
            case 12:
                handleDragScroll();
                break;
            default:
                break;
        }
        switch (this.menuState) {
            case 10:
                int deltaX = x - this.lastTouchX;
                int deltaY = y - this.lastTouchY;
                // In the upper area, a horizontal drag counts as a step once it is more than 20 px
                // from the last anchor. The anchor moves only when a step fires, so 50 px from the
                // anchor gives two steps.
                if (x < this.screen.getScreenWidth() && y < 420 && Math.abs(deltaX) > 20) {
                    this.lastTouchX = x;
                    // Dragging left pushes code 8 and dragging right pushes code 4, each both as a
                    // press and as a release.
                    if (deltaX < 0) {
                        this.screen.pushKeyPress(8);
                        this.screen.pushKeyRelease(8);
                    }
                    if (deltaX > 0) {
                        this.screen.pushKeyPress(4);
                        this.screen.pushKeyRelease(4);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void tick() {
        AppEngine engine = this.screen;
        trace(new StringBuffer().append("updateLoadingState: ").append(this.loadState).toString());
        switch (this.loadState) {
            // Step 0 builds the command table and starts the menu sound and strings. Each step
            // returns, so one step runs per tick.
            case 0:
                AppEngine.clearHits();
                this.mainMenu = new short[15];
                initMainMenu(-1);
                playMenuMusic();
                TextManager.loadStringsChunk(1);
                this.loadState++;
                engine.resetAnim();
                return;
            case 1:
                // Waits until the engine reports action 4 ready.
                if (engine.loadImageGroupStep(4)) {
                    this.loadState++;
                }
                return;
            case 2:
                engine.setFadeSpeed(50);
                engine.fadeIn();
                this.loadState++;
                this.threadState = 2;
                return;
            case 3:
                // The target state is entered only after the fade-in finishes. Steps 4 and above
                // do nothing.
                if (!engine.isFading()) {
                    this.threadState = 3;
                    switchState(this.stateAfterLoad);
                    AppEngine.logEvent("loading");
                    this.loadState++;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void paintContent(Graphics g) {
        AppEngine engine = this.screen;
        int menuType = engine.getMenuType();
        // An open overlay menu is drawn over the backdrop and replaces the state's own drawing.
        if (menuType != -1) {
            if (menuType == 5) {
                if (this.menuState == 4) {
                    fillScreen(g, 63);
                } else {
                    drawBackdrop(g);
                }
                drawLanguageList(g);
            } else {
                drawBackdrop(g);
                engine.drawSharedMenu(g);
                engine.drawSoftKeyBar(g);
            }
            return;
        }
        switch (this.menuState) {
            case 1:
                engine.drawLoadingScreen(g);
                break;
            case 4:
                fillScreen(g, 63);
                drawLanguageList(g);
                break;
            case 6:
                drawIntro(g);
                break;
            case 7:
                // Menu music is requested on every paint of the list.
                engine.playMusic(R.raw.menu);
                drawBackdrop(g);
                drawMainMenu(g);
                break;
            case 8:
                drawListPage(g, 4);
                engine.drawSoftKeyBar(g);
                break;
            case 10:
                drawPanel(g);
                break;
            case 11:
                drawPersonaPage(g);
                break;
            case 12:
                drawTraitPage(g);
                break;
            case 13:
                drawKeyboard(g);
                break;
            case 14:
                drawNameEntry(g);
                break;
            case 16:
                drawPanel(g);
                engine.drawOverlay(g);
                showMainPanel(g);
                engine.drawSoftKeyBar(g);
                break;
            case 17:
                drawKeyboard(g);
                engine.drawOverlay(g);
                showMainPanel(g);
                engine.drawSoftKeyBar(g);
                break;
            case 18:
                drawBackdrop(g);
                drawMainMenu(g);
                engine.drawOverlay(g);
                showMainPanel(g);
                engine.drawSoftKeyBar(g);
                break;
            case 19:
                engine.layoutText(744, 1, this.panelWidth);
                drawTraitPage(g);
                engine.drawOverlay(g);
                setTitle(71, 743);
                drawFullPanel(g, 1);
                engine.drawSoftKeyBar(g);
                break;
            case 20:
                engine.layoutText(736, 1, this.panelWidth);
                drawPersonaPage(g);
                engine.drawOverlay(g);
                setTitle(71, 120);
                drawFullPanel(g, 1);
                engine.drawSoftKeyBar(g);
                break;
            case 21:
                drawNameEntry(g);
                engine.drawOverlay(g);
                showInfo(g);
                engine.drawSoftKeyBar(g);
                break;
            default:
                break;
        }
    }

    private void drawIntro(Graphics g) {
        AppEngine engine = this.screen;
        switch (this.state) {
            case 1:
                SpriteAnim.drawFrame(g, 555, 0, engine.getCenterX(), engine.getCenterY());
                return;
            case 2:
                // In the tappable intro states, region 7 covers the whole screen.
                AppEngine.registerRegion(7, 0, 0, engine.getScreenWidth(), engine.getScreenHeight());
                drawSplash(g);
                return;
            case 3:
                int frame = SpriteAnim.getFrameCount(555) - 1;
                SpriteAnim.drawFrame(g, 555, frame, engine.getCenterX(), engine.getCenterY());
                drawFade(g, this.stateElapsed, this.stateDuration);
                return;
            case 4:
                fillScreen(g, 0);
                return;
            case 5:
                // The background animation is released here. onUpdate guards against it being
                // null.
                this.menuBackground = null;
                drawGrayFade(g, this.stateElapsed, this.stateDuration);
                return;
            case 6:
                fillScreen(g, 1);
                return;
            case 7:
                AppEngine.registerRegion(7, 0, 0, engine.getScreenWidth(), engine.getScreenHeight());
                fillScreen(g, 1);
                drawEmblem(g);
                drawFadeWhite(g, this.stateDuration - this.stateElapsed, this.stateDuration);
                return;
            case 8:
            case 9:
            case 10:
            case 11:
                AppEngine.registerRegion(7, 0, 0, engine.getScreenWidth(), engine.getScreenHeight());
                fillScreen(g, 1);
                drawEmblem(g);
                return;
            case 12:
                fillScreen(g, 1);
                drawEmblem(g);
                return;
            case 13:
            case 14:
                AppEngine.registerRegion(7, 0, 0, engine.getScreenWidth(), engine.getScreenHeight());
                drawEmblem(g);
                return;
            case 15:
                drawEmblem(g);
                drawMainMenu(g);
                return;
            case 16:
            case 17:
            case 18:
                drawBackdrop(g);
                drawMainMenu(g);
                return;
            case 19:
                AppEngine.checkCondition(false, "shouldn't be rendering this state");
                return;
            default:
                return;
        }
    }

    private void drawSplash(Graphics g) {
        AppEngine engine = this.screen;
        fillScreen(g, 0);
        this.menuBackground.paint(g, engine.getCenterX(), engine.getCenterY());
    }

    public static void drawLabelAt(Graphics g, int x, int y, int color) {
        AppEngine engine = screen;
        engine.drawStringAt(engine.getStringSlot(25), color, x, y, 3);
    }

    private void drawBackdrop(Graphics g) {
        AppEngine engine = this.screen;
        engine.getCenterX();
        engine.getCenterY();
        g.drawImage(engine.splashImage, 0, 0, 4 | 16);
        g.fillRoundGradient(0, 0, engine.getScreenWidth() >> 1, engine.getScreenHeight() >> 1, 0, new int[]{-1090519040, 520093696, 0, 520093696, -1090519040});
    }

    private void fillScreen(Graphics g, int index) {
        AppEngine engine = this.screen;
        SpriteAnim.setPaletteColor(g, index);
        g.fillRect(0, 0, engine.getScreenWidth(), engine.getScreenHeight());
    }

    private void drawGrayFade(Graphics g, int elapsed, int duration) {
        AppEngine engine = this.screen;
        // A linear ramp to opaque white: elapsed 300 of 600 gives 127 per channel. duration must
        // not be zero.
        int v = Math.min((elapsed * 255) / duration, 255);
        g.setColor(-16777216 | (v << 16) | (v << 8) | v);
        g.fillRect(0, 0, engine.getScreenWidth(), engine.getScreenHeight());
    }

    /**
     * Multiplies by 17902/65536, roughly 0.27, in the same 16.16 arithmetic as easeBetween.
     */
    private static final int scaleValue(int value) {
        return FixedMath.mul(17902, value);
    }

    // Moves from a towards b by the 16.16 progress t along the curve selected by mode.
    private int easeBetween(int a, int b, int t, int mode) {
        // t runs from 0 to 65536 for the whole move. Every mode ends exactly on b at t=65536.
        // Every mode except 2 and 6 starts exactly on a at t=0.
        int delta = b - a;
        switch (mode) {
            // An unknown mode reports the failure and then falls through to the linear case
            // instead of returning.
            default:
                AppEngine.checkCondition(false, "invalid path type");
            case 0:
                // Linear: t=16384, a quarter of the way, gives a + delta/4.
                return a + FixedMath.clamp(FixedMath.mul(t, delta), 0, delta);
            case 1:
                int mul8 = FixedMath.smoothstep(0, 65536, t);
                return a + FixedMath.clamp(FixedMath.mul(mul8, delta), 0, delta);
            case 2:
                // Maps t onto the second half of the smoothstep. At t=0 this input is 32768, so
                // the value starts at a + delta/2 and decelerates into b.
                int mul9 = (t >> 1) + 32768;
                int mul10 = FixedMath.smoothstep(0, 65536, mul9);
                return a + FixedMath.clamp(FixedMath.mul(mul10, delta), 0, delta);
            case 3:
                int diff4;
                // Overshoot: until t=58982 (0.9) the factor eases up to 68812/65536, about 1.05 of
                // delta. Over the last 6554 (0.1) it falls linearly back to exactly 1.0. The
                // result is not clamped, so it briefly passes b.
                if (t < 58982) {
                    int mul2 = FixedMath.smoothstep(0, 58982, t);
                    diff4 = FixedMath.mul(mul2, 68812);
                } else {
                    int mul3 = FixedMath.div(t - 58982, 6554);
                    int mul4 = 65536 - mul3;
                    diff4 = FixedMath.mul(3276, mul4) + 65536;
                }
                return a + FixedMath.mul(diff4, delta);
            case 4:
                int diff5;
                // Same shape as mode 3, but the peak comes at 55705 (0.85) and the settle is
                // longer, 9831 (0.15).
                if (t < 55705) {
                    int mul5 = FixedMath.smoothstep(0, 55705, t);
                    diff5 = FixedMath.mul(mul5, 68812);
                } else {
                    int mul6 = FixedMath.div(t - 55705, 9831);
                    int mul7 = 65536 - mul6;
                    diff5 = FixedMath.mul(3276, mul7) + 65536;
                }
                return a + FixedMath.mul(diff5, delta);
            case 5:
                int diff;
                // Stronger overshoot: the factor reaches 98304 (1.5 of delta) at t=0.75, then
                // comes back from 1.5 to 1.0 over the last quarter.
                if (t < 49152) {
                    diff = FixedMath.mul(FixedMath.smoothstep(0, 49152, t), 98304);
                } else {
                    diff = FixedMath.mul(32768, 65536 - FixedMath.div(t - 49152, 16384)) + 65536;
                }
                return a + FixedMath.mul(diff, delta);
            case 6:
                int diff3;
                // Before the midpoint the factor is 72089/65536 (about 1.1) times a sine of t.
                // After it, a cosine rides on 1.0 with amplitude 6554 (0.1 of delta) shrinking
                // linearly to zero, so t=65536 lands on b.
                if (t < 32768) {
                    int sin = FixedMath.sin(FixedMath.div(FixedMath.mul(t, 102944), 32768));
                    diff3 = FixedMath.mul(sin, 72089);
                } else {
                    int div = FixedMath.div(t - 32768, 32768);
                    int mul = FixedMath.mul(div, 617662);
                    int div2 = 6554 - FixedMath.mul(6554, div);
                    diff3 = FixedMath.mul(FixedMath.cos(mul), div2) + 65536;
                }
                return a + FixedMath.mul(diff3, delta);
        }
    }

    private void drawMainMenu(Graphics g) {
        AppEngine engine = this.screen;
        short[] table = this.mainMenu;
        short count = table[0];
        short target = table[2];
        int cornerHeight = SpriteAnim.getHeight(664, 0);
        int dividerHeight = SpriteAnim.getHeight(664, 12);
        int edgeHeight = SpriteAnim.getHeight(664, 3);
        int bottomHeight = SpriteAnim.getHeight(664, 5);
        int headerHeight = cornerHeight + (edgeHeight << 1) + dividerHeight;
        // Each entry takes 60 px plus a 7 px gap, and the -7 drops the gap after the last one.
        // Five entries give 5*67-7 = 328 px, plus header and footer.
        int panelHeight = count * 67 - 7 + headerHeight + bottomHeight;
        int width = (engine.getScreenWidth() * 4) / 5;
        // The panel is 4/5 of the screen width and centered. A 480 px screen gives 384 px with a
        // 48 px margin on each side.
        int centeredX = engine.getScreenWidth() - width >> 1;
        int top = (engine.getScreenHeight() - panelHeight >> 1) + 2;
        // Progress is the 16.16 fraction through the current intro state. A zero-length state
        // reports 0 instead of dividing by zero.
        int progress = this.stateDuration != 0 ? FixedMath.div(this.stateElapsed, this.stateDuration) : 0;
        int panelTop;
        // State 15 grows the panel from header-plus-footer height to full height, re-centering it
        // as it grows.
        if (this.state == 15) {
            panelHeight = easeBetween(headerHeight + bottomHeight, panelHeight, progress, 0);
            panelTop = (engine.getScreenHeight() - panelHeight >> 1) + 2;
        } else {
            panelTop = top;
        }
        drawItemPanel(g, centeredX, panelTop, width, panelHeight, -1, 5);
        if (this.state >= 16) {
            int left = engine.getScreenWidth() >> 1;
            int centerY = (headerHeight >> 1) + top;
            if (this.state == 16) {
                // State 16 drops the title frame from just above the top edge on the overshooting
                // curve 3.
                centerY = easeBetween(-SpriteAnim.getHeight(556, 9), centerY, progress, 3);
            }
            SpriteAnim.drawFrame(g, 556, 9, left, centerY);
            int[] points = scratch;
            SpriteAnim.getFirePoint(points, 556, 9, 0);
            drawLabelAt(g, left + points[0], centerY + points[1], 4);
        }
        if (this.state >= 17) {
            int itemWidth = width - 28;
            int itemX = centeredX + 14;
            int shown;
            // State 17 reveals one entry every 200, matching the count*200 duration set in
            // enterState. Progress restarts for each entry, so each new one bounces in from 3 px
            // above on curve 5. For example, elapsed 450 shows entries 0 and 1 settled and entry 2
            // a quarter of the way through its bounce.
            if (this.state == 17) {
                shown = this.stateElapsed / 200;
                progress = FixedMath.div(this.stateElapsed % 200, 200);
            } else {
                shown = count;
            }
            int index = 0;
            int itemY = top + headerHeight + 14;
            while (index < count) {
                // Entries start at offset 5 of the table. table[0] is the entry count and table[2]
                // the highlighted entry.
                short item = table[index + 5];
                // Region ids start at 10, so an id minus 10 is the entry's position in mainMenu.
                // The region is registered before the reveal check.
                AppEngine.registerRegion(index + 10, itemX, itemY, itemWidth, 60);
                int drawY;
                if (index == shown) {
                    drawY = easeBetween(-3, 0, progress, 5) + itemY;
                } else {
                    if (index > shown) {
                        break;
                    }
                    drawY = itemY;
                }
                drawFrameStyled(g, itemX, drawY, itemWidth, 60, index == target, item);
                index++;
                itemY += 67;
            }
        }
        if (this.state >= 18) {
            engine.drawNothing(g, this.state == 18 ? 0 - easeBetween(0, 0, progress, 0) : 0);
        }
    }

    private void loadPreset(int index) {
        SimAgent agent = this.screen.getSimAgent();
        int count = agent.getSpotCount();
        if (index < 0) {
            // Indices wrap: -1 goes to the last record and count goes to 0.
            index = count - 1;
        } else if (index >= count) {
            index = 0;
        }
        this.selectedOption = index;
        byte[] bytes = agent.getSpot(index);
        // The first 10 bytes become state values 0 to 9. Bytes 10 and 11 equal to 0 mean music and
        // sound on, so a record needs at least 12 bytes.
        for (int i = 0; i < 10; i++) {
            agent.setPersonaSlot(i, bytes[i]);
        }
        this.musicOn = bytes[10] == 0;
        this.soundOn = bytes[11] == 0;
        applyLayout(false);
    }

    private void handleIntroKeys(int keys, int action) {
        // In intro states 6 to 11 a confirm press jumps straight to the next state.
        if (this.state >= 6 && this.state < 12) {
            if (isPressed(keys, action, 4128, 0)) {
                enterState(this.state + 1);
            }
        }
    }

    private void updateEditor(int delta) {
        this.upHold.update(delta);
        if (!this.upHold.isPlaying()) {
            this.upHold.setSequence(569, 20);
        }
        this.downHold.update(delta);
        if (!this.downHold.isPlaying()) {
            this.downHold.setSequence(561, 20);
        }
        tickArrows(delta);
        this.scrollYCurrent = stepToward(this.scrollYCurrent, this.scrollYTarget, delta, 8);
        this.scrollXCurrent = stepToward(this.scrollXCurrent, this.scrollXTarget, delta, 8);
        this.panelCurrent = stepToward(this.panelCurrent, this.panelTarget, delta, 8);
        // Positions are 16.16. Once within half a pixel (32768) they snap onto the target, so the
        // approach ends exactly.
        if (Math.abs(this.scrollYCurrent - this.scrollYTarget) < 32768) {
            this.scrollYCurrent = this.scrollYTarget;
        }
        if (Math.abs(this.scrollXCurrent - this.scrollXTarget) < 32768) {
            this.scrollXCurrent = this.scrollXTarget;
        }
        if (Math.abs(this.panelCurrent - this.panelTarget) < 32768) {
            this.panelCurrent = this.panelTarget;
        }
    }

    private void drawPanel(Graphics g) {
        AppEngine engine = this.screen;
        engine.getSimAgent();
        AppEngine.resetRegions();
        drawItemPanel(g, 0, 0, engine.getScreenWidth(), engine.getScreenHeight() - 0, 719, 5);
        int softKeysHeight = engine.drawSoftKeys(null, 0, 0, engine.getScreenWidth(), engine.getScreenHeight() - 0);
        if (this.menuState == 10) {
            engine.drawSoftKeys(g, 0, 0, engine.getScreenWidth(), engine.getScreenHeight() - 0 - softKeysHeight);
        }
        int width = engine.getScreenWidth();
        int height = engine.getScreenHeight() - 0;
        int footerHeight = engine.drawSoftKeys(null, 0, 0, width, height);
        int cornerHeight = SpriteAnim.getHeight(664, 0);
        int edgeHeight = SpriteAnim.getHeight(664, 3);
        int headerHeight = edgeHeight + (cornerHeight + edgeHeight) + SpriteAnim.getHeight(664, 12);
        int frameHeight = (footerHeight == 0 ? cornerHeight : footerHeight) + headerHeight;
        int leftWidth = SpriteAnim.getWidth(664, 3);
        int bodyWidth = width - (SpriteAnim.getWidth(664, 4) + leftWidth);
        int bodyHeight = height - frameHeight;
        int frameCount = SpriteAnim.getFrameCount(700);
        int cellSize = SpriteAnim.getHeight(701, 0);
        int columnWidth = (2 * cellSize) + 10;
        int columnHeight = (7 * cellSize) + 10;
        int previewWidth = bodyWidth - columnWidth - 3 - 3 - 3;
        int previewX = leftWidth + 3;
        int stripX = previewX + 5;
        int stripY = headerHeight + cellSize + 5;
        int columnX = previewX + previewWidth + 3;
        int cellsX = columnX + 5;
        int cellsY = headerHeight + 5;
        int previewCenterX = previewX + (previewWidth / 2);
        int previewBottom = (headerHeight + columnHeight) - 10;
        // the preset row shows the preview area below instead of an option strip
        boolean presetRow = rowTextIds[this.menuIndex] == 723;
        if (!presetRow) {
            g.setColor(842632902);
            g.fillRect(previewX, stripY, previewWidth, cellSize);
            g.setColor(Integer.MAX_VALUE);
            g.fillRect(previewX + 5, stripY, 1, cellSize);
            g.fillRect((previewX + previewWidth) - 5, stripY, 1, cellSize);
        } else {
            g.setColor(Integer.MAX_VALUE);
            g.fillRect(previewX + 5, stripY, 1, (columnHeight - cellSize) - (cellSize / 2) - 3);
            g.fillRect((previewX + previewWidth) - 5, stripY, 1, (columnHeight - cellSize) - 3);
        }
        int arrowShift = presetRow ? cellSize * 2 : 0;
        int leftArrowY = (cellSize / 2) + stripY;
        int leftArrowBackX = previewX + 4;
        g.setColor(-1);
        g.fillTriangle(previewX, leftArrowY + arrowShift, leftArrowBackX, (leftArrowY - 4) + arrowShift, leftArrowBackX, leftArrowY + 4 + arrowShift);
        int rightArrowX = (previewX + previewWidth) + 1;
        int rightArrowY = (cellSize / 2) + stripY;
        int rightArrowBackX = rightArrowX - 4;
        g.fillTriangle(rightArrowX, rightArrowY + arrowShift, rightArrowBackX, rightArrowY - 4 + arrowShift, rightArrowBackX, rightArrowY + 4 + arrowShift);
        short rowId = rowTextIds[this.menuIndex];
        if (rowId != -1) {
            g.fillGradient(previewX, headerHeight, previewWidth, cellSize, 5, new int[]{-5376001, -10843467});
            engine.drawTextById(rowId, 0, (previewX + previewWidth) >> 1, headerHeight + (cellSize >> 1), 3);
        }
        if (this.listFrame != 195) {
            g.setClip(stripX + 2, stripY, previewWidth - 10, cellSize);
            boolean colored = this.colorPatch != -1;
            // scrollXCurrent is 16.16 and is shifted to whole pixels. Options are cellSize wide and
            // laid out left to right from minIndex.
            int rowX = stripX + (this.scrollXCurrent >> 16) + 2;
            for (int option = this.minIndex; option <= this.maxIndex; option++) {
                if (colored) {
                    House house = engine.getHouse();
                    drawButton(g, rowX, stripY, house.getPatchColors(house.getPatchData(this.colorPatch)[option]), option == this.selectedOption, cellSize);
                } else {
                    int frame = option == this.selectedOption ? this.selectedFrame : this.normalFrame;
                    SpriteAnim.drawFrame(g, frame, option, rowX, stripY);
                }
                // Option regions follow the row regions: id = rows + 10 + option. onPointerReleased undoes
                // this with rowIndex - count.
                AppEngine.registerRegion(frameCount + 10 + option, rowX, stripY, cellSize, cellSize);
                rowX += cellSize;
            }
        }
        g.setClip(0, 0, width, height);
        g.setColor(842632902);
        g.fillRect(columnX, headerHeight, columnWidth, columnHeight);
        g.setColor(Integer.MAX_VALUE);
        g.fillRect(columnX, headerHeight + 5, columnWidth, 1);
        g.fillRect(columnX, headerHeight + columnHeight - 5, columnWidth, 1);
        int cellY = cellsY;
        int cellX = cellsX;
        for (int row = 0; row < frameCount; row++) {
            int sprite = row == this.menuIndex ? 701 : 700;
            boolean enabled;
            int frame;
            if (rowTextIds[row] == 731 && !this.musicOn) {
                enabled = false;
                sprite = 699;
                frame = 0;
            } else {
                enabled = true;
                frame = row;
            }
            if (rowTextIds[row] == 734 && !this.soundOn) {
                enabled = false;
                sprite = 698;
                frame = 0;
            }
            if (rowTextIds[row] == 728 && !this.vibrateOn) {
                enabled = false;
                sprite = 697;
                frame = 0;
            }
            // From the eighth row on, rows continue in a second column one row-width to the right,
            // starting half a row lower.
            if (row == 7) {
                cellY = (cellSize / 2) + cellsY;
                cellX = cellsX + cellSize;
            }
            if (enabled) {
                AppEngine.registerRegion(row + 10, cellX, cellY, cellSize, cellSize);
            } else {
                // A disabled row loses its hit region and draws frame 0 of its disabled strip.
                AppEngine.hitRegions[row + 10].id = -1;
            }
            SpriteAnim.drawFrame(g, sprite, frame, cellX, cellY);
            cellY += cellSize;
        }
        if (presetRow) {
            g.setColor(842632902);
            g.fillRect(previewX, headerHeight + cellSize + 3, previewWidth, (columnHeight - cellSize) - 1);
            g.setClip(previewX + 5, headerHeight + cellSize + 3, previewWidth - 5, (columnHeight - cellSize) - 3);
            // On the preset row the preview shifts horizontally by panelCurrent (16.16), inside
            // the clipped area.
            drawPreview(g, (this.panelCurrent >> 16) + previewCenterX, previewBottom, false);
        } else {
            g.setColor(842632902);
            g.fillRect(previewX, stripY + cellSize + 1, previewWidth, columnHeight - ((cellSize + 3) << 1));
            drawPreview(g, previewCenterX, previewBottom, false);
        }
        g.setClip(0, 0, width, height);
    }

    private void applyLayout(boolean immediate) {
        setPreviewSequence(immediate);
        AppEngine engine = this.screen;
        House house = engine.getHouse();
        SimAgent agent = engine.getSimAgent();
        // Both calls share the same two 48-entry tables, the palette call first.
        house.applyPalette(0, this.startTable, this.endTable);
        // The frame set depends on state value 0, the same value setPreviewSequence and isFlagSet
        // branch on.
        int mask = (agent.getPersonaSlot(0, 0) == 0) ? 2048 : 1024;
        engine.unloadAnimFrames(3072, -1);
        engine.loadAllAnimFrames(mask, this.startTable, this.endTable, 0);
    }

    private void setPreviewSequence(boolean immediate) {
        int sequence, layer;
        // immediate matters only when state value 0 is 0. spriteId is the layer drawPreview paints
        // over the preview sequence.
        if (this.screen.getSimAgent().getPersonaSlot(0, 0) == 0) {
            sequence = immediate ? 719 : 17103;
            layer = immediate ? 721 : 17105;
        } else {
            sequence = 716;
            layer = 718;
        }
        this.preview.setSequence(sequence, 4);
        this.spriteId = layer;
    }

    private boolean isFlagSet(int flag) {
        AppEngine engine = this.screen;
        // Tests one bit against the mask 0xc000d. When state value 0 is 0, the bit is moved into
        // the upper 16 bits, so a different set of flags counts. Flag 2 passes both ways (bits 2
        // and 18 are in the mask), while flag 1 passes neither.
        int bit = 1 << flag;
        if (engine.getSimAgent().getPersonaSlot(0, 0) == 0) {
            bit <<= 16;
        }
        return (bit & 0xc000d) != 0;
    }

    private void moveSelection(int target, int direction) {
        AppEngine engine = this.screen;
        // skip rows that are currently disabled
        if (!this.musicOn && rowTextIds[target] == 731) {
            target += direction;
        }
        // Each disabled row is stepped over once in the move direction. With direction 0 nothing
        // moves, so a disabled row chosen directly stays selected.
        if (!this.soundOn && rowTextIds[target] == 734) {
            target += direction;
        }
        if (!this.vibrateOn && rowTextIds[target] == 728) {
            target += direction;
        }
        // Centers the target row: offset = height/2 + 2 - cellSize*target - cellSize/2. The
        // offset is clamped between height - 2 - rows*cellSize and 2. With height 400, cellSize
        // 40 and target 5 this is 202-200-20 = -18.
        int height = engine.getScreenHeight() - 0 - (SpriteAnim.getHeight(710, 0) << 1);
        int frameCount = SpriteAnim.getFrameCount(700);
        int cellSize = SpriteAnim.getHeight(701, 0);
        int offset = FixedMath.clamp((height >> 1) + 2 - (cellSize * target) - (cellSize >> 1), height - 2 - (frameCount * cellSize), 2);
        this.scrollYTarget = offset << 16;
        // Direction 0 is a jump, so the scroll snaps instead of animating toward the target.
        if (direction == 0) {
            this.scrollYCurrent = offset << 16;
        }
        this.menuIndex = target;
        int firstRow;
        int patchIndex;
        int valueIndex;
        int frame;
        int bigFrame;
        // Per row: valueIndex is the state value the option strip writes (valueSlot), and patchIndex the colour patch
        // (colorPatch). frame and bigFrame are the normal and selected sprite strips, and
        // firstRow is the lowest selectable option. -1 means none.
        switch (rowTextIds[target]) {
            case 723:
                firstRow = 0;
                patchIndex = -1;
                valueIndex = -1;
                frame = 195;
                bigFrame = 195;
                break;
            case 724:
                valueIndex = 0;
                frame = 704;
                bigFrame = 703;
                patchIndex = -1;
                firstRow = 0;
                break;
            case 725:
                firstRow = 0;
                patchIndex = 0;
                valueIndex = 1;
                frame = 195;
                bigFrame = 195;
                break;
            case 726:
                if (engine.getSimAgent().getPersonaSlot(0, 0) == 1) {
                    bigFrame = 705;
                    frame = 706;
                } else {
                    bigFrame = 707;
                    frame = 708;
                }
                valueIndex = 2;
                patchIndex = -1;
                firstRow = 0;
                break;
            case 727:
                patchIndex = 1;
                valueIndex = 3;
                frame = 195;
                bigFrame = 195;
                firstRow = 0;
                break;
            case 728:
                patchIndex = 2;
                valueIndex = 4;
                frame = 195;
                bigFrame = 195;
                firstRow = 0;
                break;
            case 729:
                valueIndex = 5;
                frame = 195;
                bigFrame = 195;
                patchIndex = 3;
                firstRow = 0;
                break;
            case 730:
                // Toggle rows show "on" as option 0 and "off" as option 1.
                this.selectedOption = this.musicOn ? 0 : 1;
                valueIndex = -1;
                frame = 714;
                bigFrame = 713;
                patchIndex = -1;
                firstRow = 0;
                break;
            case 731:
                valueIndex = 6;
                frame = 195;
                bigFrame = 195;
                patchIndex = 4;
                // Options for this row start at 1, so option 0 cannot be reached with left/right.
                firstRow = 1;
                break;
            case 732:
                valueIndex = 7;
                frame = 195;
                bigFrame = 195;
                patchIndex = 5;
                firstRow = 0;
                break;
            case 733:
                this.selectedOption = this.soundOn ? 0 : 1;
                valueIndex = -1;
                frame = 712;
                bigFrame = 711;
                patchIndex = -1;
                firstRow = 0;
                break;
            case 734:
                valueIndex = 8;
                frame = 195;
                bigFrame = 195;
                patchIndex = 6;
                firstRow = 1;
                break;
            case 735:
                valueIndex = 9;
                frame = 195;
                bigFrame = 195;
                patchIndex = 7;
                firstRow = 0;
                break;
            default:
                firstRow = 0;
                patchIndex = -1;
                valueIndex = -1;
                frame = 195;
                bigFrame = 195;
                break;
        }
        this.valueSlot = valueIndex;
        this.colorPatch = patchIndex;
        this.listFrame = 702;
        this.selectedFrame = bigFrame;
        this.normalFrame = frame;
        this.minIndex = firstRow;
        if (702 != 195) {
            // With a colour patch the option count is the patch length. Otherwise it is the frame
            // count of the selected-frame strip.
            if (patchIndex != -1) {
                AppEngine.checkCondition(702 == 702, "need the color anim");
                House house = engine.getHouse();
                this.maxIndex = house.getPatchData(patchIndex).length - 1;
            } else {
                this.maxIndex = SpriteAnim.getFrameCount(bigFrame) - 1;
            }
            // Rows bound to a state value reopen on the stored option. The others keep the current
            // selectedOption.
            if (valueIndex != -1) {
                selectIndex(engine.getSimAgent().getPersonaSlot(0, valueIndex), true);
            } else {
                selectIndex(this.selectedOption, true);
            }
        }
    }

    private void selectIndex(int index, boolean immediate) {
        SimAgent agent = this.screen.getSimAgent();
        this.selectedOption = index;
        if (this.valueSlot != -1) {
            agent.setPersonaSlot(this.valueSlot, index);
        }
        short rowId = rowTextIds[this.menuIndex];
        // "On" writes state value 5 plus one into value 6, and "off" writes 0. resetMenu reads
        // value 6 back as "on" when it is nonzero. Row 733 does the same with values 7 and 8.
        if (rowId == 730) {
            int value;
            if (index == 0) {
                this.musicOn = true;
                value = agent.getPersonaSlot(0, 5) + 1;
            } else {
                this.musicOn = false;
                value = 0;
            }
            agent.setPersonaSlot(6, value);
        } else if (rowId == 733) {
            int value;
            if (index == 0) {
                this.soundOn = true;
                value = agent.getPersonaSlot(0, 7) + 1;
            } else {
                this.soundOn = false;
                value = 0;
            }
            agent.setPersonaSlot(8, value);
        } else if (rowId == 724 || rowId == 726) {
            this.vibrateOn = isFlagSet(agent.getPersonaSlot(0, 2));
        }
        SpriteAnim.getRect(scratch, 702, 0, 0);
        int rows = this.maxIndex - this.minIndex + 1;
        int height = SpriteAnim.getHeight(701, 0);
        // The strip is 169 px wide, and shorter lists are centered by adding the spare width. For
        // 10 options of 30 px: index 4 gives 84-120-15 = -51, inside the lower bound 169-300 =
        // -131.
        int panelHeight = Math.min(rows * height, 169);
        int heightDiff = 169 - panelHeight;
        int scrollTarget = FixedMath.clamp((panelHeight >> 1) + 0 - (height * index) - (height >> 1) + heightDiff, panelHeight - 0 - (rows * height) + (heightDiff >> 1), 0);
        this.scrollXTarget = scrollTarget << 16;
        if (immediate) {
            this.scrollXCurrent = scrollTarget << 16;
        }
    }

    private void drawPreview(Graphics g, int x, int y, boolean centered) {
        SimAgent agent = this.screen.getSimAgent();
        int frame = this.preview.getSequence();
        int drawX = x;
        int drawY = y;
        // When centered, the given point is the sprite's fire point 1 instead of its origin.
        if (centered) {
            int[] points = scratch;
            SpriteAnim.getFirePoint(points, frame, 0, 1);
            drawX -= points[0];
            drawY -= points[1];
        }
        this.preview.paint(g, drawX, drawY);
        int[] points = scratch;
        this.preview.getFirePoint(points, 0);
        int value = agent.getPersonaSlot(0, 2);
        // State value 2 picks the frame of the spriteId layer, placed at the sequence's fire
        // point.
        SpriteAnim.drawFrame(g, this.spriteId, value, drawX + points[0], drawY + points[1]);
        if (agent.getPersonaSlot(0, 8) != 0) {
            // The overlay frame pairs with the base sequence: 716 takes 717, 719 takes 720,
            // anything else takes 17104.
            SpriteAnim.drawFrame(g, frame == 716 ? 717 : frame == 719 ? 720 : 17104, 0, drawX, drawY);
        }
    }

    private void drawButton(Graphics g, int x, int y, int[] colors, boolean selected, int size) {
        int width = size - 2;
        if (selected) {
            g.setColor(-1);
            g.fillRoundRect(x, y, width, size, 16, 16);
        }
        g.fillGradient(x + 2, y + 2, width - 4, size - 4, 8, colors);
    }

    private void drawFade(Graphics g, int elapsed, int duration) {
        AppEngine engine = this.screen;
        // Same ramp, placed in the alpha byte over black.
        g.setColor(Math.min((elapsed * 255) / duration, 255) << 24);
        g.fillRect(0, 0, engine.getScreenWidth(), engine.getScreenHeight());
    }

    private void drawFadeWhite(Graphics g, int elapsed, int duration) {
        AppEngine engine = this.screen;
        // Called with the remaining time, so the white wash starts opaque and clears. duration
        // must not be zero.
        int v = Math.min((elapsed * 255) / duration & 0xff, 255);
        g.setColor((v << 24) | 0xffffff);
        g.fillRect(0, 0, engine.getScreenWidth(), engine.getScreenHeight());
    }

    private void updatePreview(int delta, boolean notify) {
        // A finished sequence is restarted through setPreviewSequence, so it loops. notify picks the
        // immediate variant.
        if (!this.preview.isPlaying()) {
            setPreviewSequence(notify);
        }
        this.preview.update(delta);
    }

    private void handleCommand(int key) {
        AppEngine engine = this.screen;
        // Keys are the ids appended in initMainMenu. Any other id reports failure and does nothing.
        switch (key) {
            case 42:
                switchState(18);
                return;
            case 51:
                engine.setActiveSlot(0);
                switchState(14);
                return;
            case 59:
                switchState(8);
                return;
            case 60:
                engine.setMenuType(0);
                return;
            case 61:
                engine.setMenuType(3);
                return;
            default:
                AppEngine.checkCondition(false, "not implemented");
                return;
        }
    }

    private void handleEditorKeys(int keys, int action) {
        if (isPressed(keys, action, 0, 4)) {
            switchState(16);
        } else if (isPressed(keys, action, 4128, 2)) {
            queueState(11);
        } else if (isPressed(keys, action, 8196, 0) && this.menuIndex > 0) {
            this.upHold.setSequence(570, 16);
            moveSelection(this.menuIndex - 1, -1);
        } else if (isPressed(keys, action, 16640, 0) && this.menuIndex < rowTextIds.length - 1) {
            this.downHold.setSequence(562, 16);
            moveSelection(this.menuIndex + 1, 1);
        } else if (rowTextIds[this.menuIndex] == 723) {
            if (isPressed(keys, action, 32784, 0)) {
                loadPreset(this.selectedOption - 1);
            } else if (isPressed(keys, action, 65600, 0)) {
                loadPreset(this.selectedOption + 1);
            }
        } else if (isPressed(keys, action, 32784, 0) && this.selectedOption > this.minIndex) {
            selectIndex(this.selectedOption - 1, false);
            pressLeftArrow();
            applyLayout(false);
        } else if (isPressed(keys, action, 65600, 0) && this.selectedOption < this.maxIndex) {
            selectIndex(this.selectedOption + 1, false);
            pressRightArrow();
            applyLayout(false);
        }
    }

    private void drawLanguageList(Graphics g) {
        drawMenuListWithTexts(g, this.languageMenu, 1, this.languageNames);
        this.screen.drawSoftKeyBar(g);
    }

    private void queueScene(int scene, int arg) {
        this.pendingScene = scene;
        this.pendingSceneArg = arg;
        queueState(2);
    }

    private void resetPersonaList() {
        setListState(this.screen.getSimAgent().getPersonaCount(), 49, 0);
    }

    private void drawEmblem(Graphics g) {
        AppEngine engine = this.screen;
        int centerX = engine.getCenterX();
        int centerY = engine.getCenterY();
        int progress = this.stateDuration != 0 ? FixedMath.div(this.stateElapsed, this.stateDuration) : 0;
        // From state 12 the emblem moves toward (centerX+36, centerY-70). After 12 it is parked
        // off screen at -200.
        if (this.state >= 12) {
            int targetY = centerY - 70;
            int targetX = centerX + 36;
            if (this.state == 12) {
                int easedX = easeBetween(centerX, targetX, progress, 3);
                int easedY = easeBetween(centerY, targetY, progress, 3);
                centerX = easedX;
                centerY = easedY;
            } else {
                centerX = -200;
                centerY = -200;
            }
        }
        if (this.state >= 13) {
            g.drawImage(engine.splashImage, 0, 0, 4 | 16);
            g.fillRoundGradient(centerX - engine.getCenterX(), centerY - engine.getCenterY(), engine.getCenterX(), engine.getCenterY(), 0, new int[]{-1, 16777215});
            if (this.state == 13) {
                drawFadeWhite(g, this.stateDuration - this.stateElapsed, this.stateDuration);
            }
        }
        if (this.state >= 11) {
            SpriteAnim.drawFrame(g, 556, 6, centerX, centerY);
            if (this.state == 11) {
                drawFadeWhite(g, this.stateDuration - this.stateElapsed, this.stateDuration);
            }
        }
        SpriteAnim.drawFrame(g, 556, 0, centerX, centerY);
        int leftX = centerX;
        if (this.state == 10) {
            leftX = easeBetween(engine.getScreenWidth(), centerX, progress, 3);
        }
        // While piece 4 overshoots past center on curve 3, leftX is less than centerX. The
        // negative offset then pushes frame 1 and the label left by the same amount.
        int lineOffset = Math.min(0, leftX - centerX);
        if (this.state >= 8) {
            int startY = -SpriteAnim.getHeight(556, 1);
            int lineY = centerY;
            if (this.state == 8) {
                lineY = easeBetween(startY, centerY, progress, 4);
            }
            // Frame 2 appears only once the dropping line has reached center.
            if (lineY >= centerY) {
                SpriteAnim.drawFrame(g, 556, 2, centerX, centerY);
            }
            SpriteAnim.drawFrame(g, 556, 1, centerX + lineOffset, lineY);
        }
        if (this.state >= 9) {
            int soundX = centerX;
            if (this.state == 9) {
                soundX = easeBetween(0, centerX, progress, 3);
            }
            int[] points = scratch;
            SpriteAnim.getFirePoint(points, 556, 3, 0);
            drawLabelAt(g, lineOffset + soundX + points[0], centerY + points[1], 3);
        }
        if (this.state >= 10) {
            SpriteAnim.drawFrame(g, 556, 4, leftX, centerY);
            if (leftX <= centerX) {
                SpriteAnim.drawFrame(g, 556, 5, leftX, centerY);
            }
        }
        // In state 14 the tap region exists for the first 375 of each 750 cycle.
        if (this.state == 14 && this.stateElapsed % 750 < 375) {
            AppEngine.registerRegion(7, 0, 0, engine.getScreenWidth(), engine.getScreenHeight());
        }
    }

    private void drawTraitPage(Graphics g) {
        AppEngine engine = this.screen;
        drawFullPanel(g, 20);
        drawPreview(g, engine.getScreenWidth() - 15, (engine.getScreenHeight() + 75) - 0, true);
        engine.drawSoftKeyBar(g);
    }

    private void resetTraitList() {
        setListState(this.screen.getSimAgent().getTraitCount(), 49, 0);
    }

    private void drawPersonaPage(Graphics g) {
        AppEngine engine = this.screen;
        drawFullPanel(g, 19);
        drawPreview(g, engine.getScreenWidth() - 15, (engine.getScreenHeight() + 105) - 0, true);
        engine.drawSoftKeyBar(g);
    }

    private void handlePersonaKeys(int keys, int action) {
        updateSelection(keys, action);
        if (isPressed(keys, action, 0, 4)) {
            switchState(10);
        } else if (isPressed(keys, action, 0, 2)) {
            queueState(12);
        } else if (isPressed(keys, action, 4128, 16)) {
            int index = getSelectedIndex();
            this.screen.getSimAgent().setPersonaIdx(index);
            this.screen.setSoftKeyActions(0, 2);
            switchState(20);
        }
    }

    private void handleTraitKeys(int keys, int action) {
        AppEngine engine = this.screen;
        SimAgent agent = engine.getSimAgent();
        updateSelection(keys, action);
        if (isPressed(keys, action, 0, 4)) {
            switchState(11);
        } else if (isPressed(keys, action, 0, 2)) {
            switchState(13);
        } else if (isPressed(keys, action, 4128, 16)) {
            int index = getSelectedIndex();
            if (agent.traitIndexOf(0, index) == -1) {
                agent.addTrait(index);
            } else {
                agent.removeTrait(index);
            }
            boolean enoughSlots = 5 == engine.getSimAgent().getChosenTraitCount();
            int mask = enoughSlots ? 2 : 0;
            engine.setSoftKeyActions(4, mask);
            if (enoughSlots) {
                switchState(19);
            }
        }
    }

    private void commitLetter(int delta) {
        AppEngine engine = this.screen;
        this.idleTicks += delta;
        // Consumes the letter set by a key tap. drawKeyboard clears it after each paint.
        int letter = this.selectedLetter;
        if (letter != -1) {
            if (letter >= 0 && letter < 26) {
                // cursorRow stops at 7, so names hold at most 8 letters and rowChars indices stay
                // within 0 to 7.
                if (this.cursorRow < 7) {
                    // On an empty, unlocked name the letter is written at cursorRow instead of
                    // after it.
                    if (!this.inputLocked && engine.getSaveNameLength() == 0) {
                        for (int i = 0; i < 8; i++) {
                            this.rowChars[i] = 0;
                        }
                        clearEdit();
                        if (engine.getSaveNameLength() != 8) {
                            engine.insertChar(this.cursorRow, letters[letter]);
                            this.inputLocked = true;
                            this.idleTicks = 0;
                            this.editChar = 0;
                        }
                        return;
                    }
                    this.inputLocked = true;
                    this.rowChars[this.cursorRow] = this.editChar;
                    this.cursorRow++;
                    engine.insertChar(this.cursorRow, letters[this.selectedLetter]);
                    this.idleTicks = 0;
                    this.editChar = 0;
                }
            } else if (this.selectedLetter == 26) {
                // Key 26 is delete, handled like the left key code.
                handleEdit(32784);
            }
            if (this.inputLocked && this.idleTicks >= 1250) {
                clearEdit();
            }
        }
    }

    private void handleKeyboardKeys(int keys, int action) {
        AppEngine engine = this.screen;
        engine.getSaveNameLength();
        if (isPressed(keys, action, 123220, 0)) {
            keyToIndex(keys);
            handleEdit(keys);
            engine.setSoftKeyActions(4, engine.getSaveNameLength() != 0 ? 2 : 0);
        } else if (isPressed(keys, action, 4128, 2)) {
            if (engine.getSaveNameLength() != 0) {
                switchState(17);
            }
        } else if (isPressed(keys, action, 0, 4)) {
            switchState(12);
        }
    }

    private static final int keyToIndex(int j) {
        // Maps single-bit key codes to keypad positions: 2 through 512 give 0 to 8, and 1 gives 9.
        // Combined or other codes give -1.
        switch (j) {
            case 1:
                return 9;
            case 2:
                return 0;
            case 4:
                return 1;
            case 8:
                return 2;
            case 16:
                return 3;
            case 32:
                return 4;
            case 64:
                return 5;
            case 128:
                return 6;
            case 256:
                return 7;
            case 512:
                return 8;
            default:
                return -1;
        }
    }

    private void handleEdit(int key) {
        AppEngine engine = this.screen;
        if (!this.inputLocked && engine.getSaveNameLength() == 0) {
            // first key on an empty name starts a new one
            if (!isPressed(key, 0, 32784, 0)) {
                for (int j = 0; j < 8; j++) {
                    this.rowChars[j] = 0;
                }
                clearEdit();
                if (engine.getSaveNameLength() != 8) {
                    engine.insertChar(this.cursorRow, letters[0]);
                    this.inputLocked = true;
                    this.idleTicks = 0;
                    this.editRow = key;
                    this.editChar = 0;
                }
            }
        } else {
            this.inputLocked = true;
            if (isPressed(key, 0, 32784, 0)) {
                // Deleting the only letter clears the whole name and unlocks, so the next key
                // starts a new name.
                if (engine.getSaveNameLength() == 1) {
                    this.cursorRow = 0;
                    engine.clearSaveName();
                    this.inputLocked = false;
                } else if (this.cursorRow > 0) {
                    engine.popChar(this.cursorRow);
                    this.rowChars[this.cursorRow] = 0;
                    this.cursorRow--;
                    // editChar is recovered from the character code, with 'A' being 65.
                    this.editChar = engine.getCharAt(this.cursorRow) - 65;
                    this.editRow = key;
                    pressLeftArrow();
                }
            } else if (isPressed(key, 0, 65600, 0)) {
                // Right appends an 'A' only while the cursor is below position 7.
                if (this.cursorRow < 7) {
                    this.rowChars[this.cursorRow] = this.editChar;
                    this.cursorRow++;
                    engine.insertChar(this.cursorRow, letters[0]);
                    this.idleTicks = 0;
                    this.editRow = key;
                    this.editChar = 0;
                    pressRightArrow();
                }
            } else if (isPressed(key, 0, 8196, 0)) {
                this.idleTicks = 0;
                // Up and down cycle A to Z with wrap: up from Z gives A, and down from A gives Z.
                if (this.editChar < letters.length - 1) {
                    this.editChar++;
                } else {
                    this.editChar = 0;
                }
                engine.setSaveChar(this.cursorRow, letters[this.editChar]);
                this.upHold.setSequence(570, 16);
            } else if (isPressed(key, 0, 16640, 0)) {
                this.idleTicks = 0;
                if (this.editChar > 0) {
                    this.editChar--;
                } else {
                    this.editChar = letters.length - 1;
                }
                engine.setSaveChar(this.cursorRow, letters[this.editChar]);
                this.downHold.setSequence(562, 16);
            }
        }
    }

    private void drawKeyboard(Graphics g) {
        AppEngine engine = this.screen;
        engine.getSimAgent();
        AppEngine.resetRegions();
        int width = engine.getScreenWidth();
        int height = engine.getScreenHeight() - 0;
        int softKeysHeight = engine.drawSoftKeys(null, 0, 0, width, height);
        int cornerHeight = SpriteAnim.getHeight(664, 0);
        int leftWidth = SpriteAnim.getWidth(664, 3);
        int edgeHeight = SpriteAnim.getHeight(664, 3);
        int rightWidth = SpriteAnim.getWidth(664, 4);
        int headerHeight = cornerHeight + edgeHeight + edgeHeight + SpriteAnim.getHeight(664, 12);
        int bodyWidth = width - (leftWidth + rightWidth + 10);
        int bodyHeight = height - ((softKeysHeight == 0 ? 20 : softKeysHeight) + headerHeight);
        drawItemPanel(g, 0, 0, width, height, 746, 5);
        int footerHeight = engine.drawSoftKeys(null, 0, 0, engine.getScreenWidth(), engine.getScreenHeight() - 0);
        if (this.menuState == 13) {
            engine.drawSoftKeys(g, 0, 0, width, height - 0 - footerHeight);
        }
        int boxWidth = bodyWidth - 10;
        int boxX = width - boxWidth >> 1;
        EncodedString str = engine.getActiveSaveName();
        int strWidth = engine.getTextWidth(str, 1);
        int inputBoxHeight = engine.getLineHeight(1);
        int textRightX = (boxWidth >> 1) + boxX - (strWidth >> 1);
        int inputY = headerHeight + inputBoxHeight - 3;
        drawDefaultFrame(g, boxX, headerHeight, boxWidth, inputBoxHeight << 1);
        AppEngine.highlightText = true;
        engine.drawStringAt(str, 1, textRightX, inputY, 6);
        int cursorPos = -1;
        // The cursor underline shows while editing. Otherwise it blinks on odd 750 intervals of
        // idleTicks.
        if (this.inputLocked || (this.idleTicks / 750) % 2 == 1) {
            cursorPos = this.cursorRow;
        }
        if (cursorPos >= 0) {
            int textWidth;
            if (str != null) {
                textRightX += TextManager.getSubStringSize(str, 0, cursorPos);
                if (cursorPos != engine.getSaveNameLength()) {
                    textWidth = TextManager.getSubStringSize(str, cursorPos, 1);
                } else {
                    // At the end of the name, or with no name, the underline is 5 px wide.
                    textWidth = 5;
                }
            } else {
                textWidth = 5;
            }
            int lineY = (inputBoxHeight >> 1) + inputY;
            SpriteAnim.setPaletteColor(g, 0);
            g.fillRect(textRightX, lineY, textWidth, 1);
        }
        // Five keys per row with 2 px gaps, each (bodyWidth - 32)/5 wide. 26 letters plus a
        // double-width delete key fill 6 rows.
        int keySize = (bodyWidth - 20 - 4 - 8) / 5;
        int keysLeftX = width - keySize * 5 - 8 >> 1;
        int keysTop = (inputBoxHeight << 1) + headerHeight + 2 + 3;
        engine.nextBuffer();
        for (int i = 0; i < 27; i++) {
            int col = i % 5;
            int row = i / 5;
            int keyX = (col * keySize) + keysLeftX + ((col + 1) * 2);
            int keyY = (row * keySize) + keysTop + ((row + 1) * 2);
            int drawWidth;
            EncodedString value;
            int regionId;
            if (i < 26) {
                value = engine.nextBuffer();
                value.appendText("" + (char) (i + 65));
                drawWidth = keySize;
                regionId = i + 10;
            } else {
                // Delete gets id 36 = 10 + 26.
                regionId = 10 + 26;
                value = engine.nextBuffer();
                engine.appendTextById(40);
                drawWidth = (keySize << 1) + 2;
            }
            AppEngine.registerRegion(regionId, keyX, keyY, drawWidth, keySize);
            boolean dark = this.selectedLetter == i;
            int selected = this.selectedLetter;
            boolean highlighted = dark & selected != -1;
            g.setArgb(34, 0, 0, 0);
            g.fillRoundRect(keyX + 2, keyY + 2, drawWidth, keySize, 5, 5);
            drawButtonFrame(g, keyX, keyY, drawWidth, keySize, highlighted);
            engine.drawStringAt(value, 0, keyX + (drawWidth >> 1), keyY + (keySize >> 1), 3);
        }
        // Clearing here limits a key's highlight to the paint that follows the tap.
        this.selectedLetter = -1;
        engine.drawSoftKeyBar(g);
    }

    private void drawNameEntry(Graphics g) {
        AppEngine.resetRegions();
        AppEngine engine = this.screen;
        int width = engine.getScreenWidth();
        int height = engine.getScreenHeight() - 0;
        int softKeysHeight = engine.drawSoftKeys(null, 0, 0, width, height);
        int cornerHeight = SpriteAnim.getHeight(664, 0);
        int leftWidth = SpriteAnim.getWidth(664, 3);
        int edgeHeight = SpriteAnim.getHeight(664, 3);
        int rightWidth = SpriteAnim.getWidth(664, 4);
        int headerHeight = cornerHeight + edgeHeight + edgeHeight + SpriteAnim.getHeight(664, 12);
        int bodyWidth = width - (leftWidth + rightWidth + 10);
        int bodyHeight = height - ((softKeysHeight == 0 ? 20 : softKeysHeight) + headerHeight);
        int infoHeight = (lineHeight << 2) + 8;
        int previewX = leftWidth + 3;
        int previewY = headerHeight + 3;
        int areaHeight = bodyHeight - 6;
        int previewWidth = bodyWidth - 3 - 3 - 3 >> 1;
        int previewCenterX = (previewWidth >> 1) + 3 + leftWidth;
        int previewBottom = previewY + areaHeight - (scaleValue(areaHeight) >> 1) - infoHeight * 2 / 3;
        int slotWidth = bodyWidth - 3 - previewWidth - 3 - 3;
        int slotX = previewX + previewWidth + 3;
        drawItemPanel(g, 0, 0, width, height, this.menuState == 14 ? 64 : 65, 5);
        int footerHeight = engine.drawSoftKeys(null, 0, 0, width, height);
        if (this.menuState == 14) {
            engine.drawSoftKeys(g, 0, 0, width, height - 0 - footerHeight);
        }
        g.setColor(842632902);
        g.fillRect(previewX, previewY, previewWidth - 1, areaHeight - 1 - infoHeight - 9);
        // A locked slot shows a cursor instead of the preview, and string 52 instead of a name.
        if (engine.isSlotUnlocked()) {
            drawPreview(g, previewCenterX, previewBottom, false);
        } else {
            engine.drawCursor(g, 16, areaHeight / 2 + previewY - infoHeight);
        }
        int slotsHeight = areaHeight - 3 - 3 - 3 - 0 - infoHeight;
        int slotHeight = (slotsHeight - 6) / 3;
        int infoY = slotsHeight + previewY + infoHeight - 0 + 3 - infoHeight;
        int infoWidth = bodyWidth - 3 - 3;
        int slotY = previewY;
        for (int slot = 0; slot < 3; slot++) {
            drawFramePanel(g, slotX, slotY, slotWidth, slotHeight, slot == engine.getActiveSlot(), engine.isSlotUnlockedAt(slot) ? engine.getSaveName(slot) : engine.getStringSlot(52));
            // Slot ids 10 to 12 are read back in onPointerPressed as region - 10.
            AppEngine.registerRegion(slot + 10, slotX, slotY, slotWidth, slotHeight);
            slotY = slotHeight + 3 + slotY;
        }
        drawAltFrame(g, previewX, infoY, infoWidth, infoHeight);
        if (engine.isSlotUnlocked()) {
            SimAgent agent = engine.getSimAgent();
            int textLeft = previewX + 4;
            int textRight = previewX + infoWidth - 4;
            int nameY = infoY + 4 + 1;
            engine.drawTextById(agent.getPersonaNameId(agent.getPersonaIdx()), 1, textLeft, nameY, 20);
            int moodY = nameY + lineHeight;
            int moodTextId = agent.getMoodTextId();
            engine.drawTextById(521, 1, textLeft, moodY, 20);
            engine.drawTextById(moodTextId, 1, textRight, moodY, 24);
            int jobY = moodY + lineHeight;
            int jobTextId = agent.getJobNameId(agent.jobOf(0));
            engine.drawTextById(646, 1, textLeft, jobY, 20);
            engine.drawTextById(jobTextId, 1, textRight, jobY, 24);
            int moneyY = jobY + lineHeight;
            EncodedString value = engine.nextBuffer();
            engine.appendMoney(agent.getMoney());
            engine.drawStringAt(value, 1, textLeft, moneyY, 20);
        }
        engine.drawSoftKeyBar(g);
    }

    private void advanceScrollers(int d) {
        this.screen.advanceScrollTimers(d);
    }

    private void handleSlotKeys(int keys, int action) {
        AppEngine engine = this.screen;
        int slot = engine.getActiveSlot();
        // 68 combines masks 64 and 4. It leaves state 14 for 7.
        if (isPressed(keys, action, 0, 64 + 4)) {
            switchState(this.menuState == 14 ? 7 : 14);
        } else if (isPressed(keys, action, 4128, 16)) {
            // Confirm on an unlocked slot asks in state 21. Otherwise resetMenu starts a new
            // profile.
            if (engine.isSlotUnlocked()) {
                setTitle(-1, 39);
                engine.setSoftKeyActions(32, 65536);
                switchState(21);
            } else {
                resetMenu();
            }
        } else if (isPressed(keys, action, 8196, 0)) {
            // Adding 3 before subtracting keeps the result non-negative: up from slot 0 gives 2,
            // and down from 2 gives 0.
            int unwrapped = (slot + 3) - 1;
            int newSlot = unwrapped % 3;
            if (newSlot != slot) {
                engine.setActiveSlot(newSlot);
                if (engine.isSlotUnlocked()) {
                    applyLayout(false);
                }
            }
        } else if (isPressed(keys, action, 16640, 0)) {
            int newSlot = (slot + 1) % 3;
            if (newSlot != slot) {
                engine.setActiveSlot(newSlot);
                if (engine.isSlotUnlocked()) {
                    applyLayout(false);
                }
            }
        }
    }

    private void clearLoad() {
    }

    private void clearEdit() {
    }

    private void trace(String str) {
    }

    private void handleLanguageKeys(int keys, int action) {
        AppEngine engine = this.screen;
        // previous is the page selection before this key.
        short previous = this.languageMenu[2];
        if (isPressed(keys, action, 4128, 16384)) {
            engine.setLanguage(previous);
            engine.saveSettings();
            if (engine.getMenuType() == 5) {
                engine.setMenuType(0);
            } else {
                queueState(5);
            }
        } else if (isPressed(keys, action, 524288, 32768)) {
            // Cancel inside the overlay restores the language saved in the slot.
            if (engine.getMenuType() == 5) {
                TextManager.setCurrentLanguage(engine.getLanguage());
                engine.setMenuType(0);
            }
        } else {
            // Moving through the list switches language immediately, so the page previews it.
            engine.moveSelection(this.languageMenu, keys);
            short current = this.languageMenu[2];
            if (current != previous) {
                TextManager.setCurrentLanguage(current);
            }
        }
    }

    public void drawPersonaList(Graphics g, int x, int y, int width, int height) {
        AppEngine engine = this.screen;
        SimAgent agent = engine.getSimAgent();
        int centerX = x + (width >> 1);
        int index = getScrollOffset();
        int selected = getSelectedIndex();
        int rowY = y;
        int row = 0;
        // Rows are 49 px, drawn from the scroll top until the area or the items run out.
        while (rowY < y + height && index < getItemCount()) {
            short name = agent.getPersonaNameId(index);
            int highlight = -1;
            int style;
            // The active persona gets style 0, a highlight and a marker sprite.
            if (index == agent.getPersonaIdx()) {
                style = 0;
                highlight = 855638016;
            } else {
                style = 1;
            }
            if (index == selected) {
                highlight = 855638016;
            }
            if (highlight != -1) {
                drawRowFrame(g, x, rowY, width, 49, y + height, highlight, index);
            } else {
                drawRowHighlight(g, x, rowY, width, 49, index);
            }
            engine.drawTextById(name, style, centerX, rowY + 15, 17);
            if (index == agent.getPersonaIdx()) {
                SpriteAnim.drawFrame(g, 573, 3, SpriteAnim.getWidth(573, 3) + x, (49 - SpriteAnim.getHeight(573, 3) >> 1) + rowY);
            }
            // Only rows starting inside the area get a region, id row + 10 counted from the first
            // visible row.
            if (rowY < y + height - 1) {
                AppEngine.registerRegion(row + 10, x, rowY, width, 49);
            }
            row++;
            rowY += 49;
            index++;
            drawSeparator(g, x, rowY, width);
        }
    }

    public int drawDetailBox(Graphics g, int x, int y, int width, int height) {
        int boxHeight = lineHeight * 4 + 8;
        // With null graphics this only measures: four text lines plus 8 px padding.
        if (g != null) {
            drawAltFrame(g, x, y, width, boxHeight);
            int textX = x + 4;
            int titleY = y + 4;
            int textY = titleY + lineHeight;
            AppEngine engine = this.screen;
            engine.drawTextById(722, 1, textX, titleY, 20);
            int selected = getSelectedIndex();
            engine.drawCachedText(0, engine.getSimAgent().getPersonaSprite(selected), 1, width - 8 - 15, textX, textY, 20);
        }
        return boxHeight;
    }

    public void drawTraitList(Graphics g, int x, int y, int width, int height) {
        AppEngine engine = this.screen;
        SimAgent agent = engine.getSimAgent();
        int centerX = x + (width >> 1);
        int index = getScrollOffset();
        int selected = getSelectedIndex();
        int rowY = y;
        int row = 0;
        while (rowY < y + height && index < getItemCount()) {
            short name = agent.getTraitNameId(index);
            int highlight = -1;
            int style;
            // Flagged dreams get style 0, a highlight and a marker sprite.
            if (agent.traitIndexOf(0, index) != -1) {
                style = 0;
                highlight = 855638016;
            } else {
                style = 1;
            }
            if (index == selected) {
                highlight = 855638016;
            }
            if (highlight != -1) {
                drawRowFrame(g, x, rowY, width, 49, y + height, highlight, index);
            } else {
                drawRowHighlight(g, x, rowY, width, 49, index);
            }
            engine.drawTextById(name, style, centerX, rowY + 15, 17);
            if (agent.traitIndexOf(0, index) != -1) {
                SpriteAnim.drawFrame(g, 573, 3, SpriteAnim.getWidth(573, 3) + x, (49 - SpriteAnim.getHeight(573, 3) >> 1) + rowY);
            }
            if (rowY < y + height - 1) {
                AppEngine.registerRegion(row + 10, x, rowY, width, 49);
            }
            row++;
            rowY += 49;
            index++;
            drawSeparator(g, x, rowY, width);
        }
    }
}
