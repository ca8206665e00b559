/*
 * Runs the main house scene. tick() works through a loading sequence step by step. After that,
 * onUpdate handles each frame, onInput and the pointer handlers take input, and paintContent
 * draws. Each of these switches on the integer state that setState changes. Input and drawing
 * first check the open layers (pause overlay, object menu, hit list, actions menu, message,
 * confirm) and only then fall back to the state. Objects live in objectStack and are read through
 * getObjects and getSims, which rebuild cached arrays whenever objectsChanged or simsChanged is
 * set. The camera keeps three 16.16 points: scrollX/scrollY for the cursor, cameraX/cameraY for
 * its target, and the house render offset, which moveCamera eases toward the clamped focus that
 * updateFocusPosition computes. In state 16, four minigames share the 24-entry cardSprites and
 * cardPositions pool that allocSlot hands out.
 */
package sim;
import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.ImageLoader;
import app.anim.SpriteAnim;
import app.anim.TileLayer;
import com.ea.sdksdk.BaseSound;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;
import com.ea.sdksdk.SDKCanvas;
import com.gta.myworld.R;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Stack;
import java.util.Vector;

public final class GameScreen extends ScrollableMenu implements Runnable {

    public static EncodedString[] sharedStrings = new EncodedString[5];

    /**
     * Ambient sound resources. tick() loading step 4 stores one of these arrays in extraArgs, and
     * tickSlots plays a random entry from it each time its wait runs out.
     */
    private static final int[] ambientSoundsFull = {
            R.raw.amb_birds_chirping_1, R.raw.amb_birds_chirping_2,
            R.raw.amb_birds_chirping_3, R.raw.amb_birds_chirping_4,
            R.raw.amb_birds_chirping_5, R.raw.amb_birds_chirping_6,
            R.raw.amb_birds_chirping_7, R.raw.amb_traffic_bkg_1,
            R.raw.amb_traffic_bkg_2, R.raw.amb_traffic_bkg_3,
            R.raw.amb_traffic_bkg_4, R.raw.amb_traffic_bkg_5,
            R.raw.traffic_noise1
    };

    /**
     * The shorter set, used when the engine selection is 52; its wait is 8000 instead of 10000.
     */
    private static final int[] ambientSoundsShort = {
            R.raw.amb_birds_chirping_1, R.raw.amb_birds_chirping_2,
            R.raw.amb_birds_chirping_3, R.raw.amb_birds_chirping_4,
            R.raw.amb_birds_chirping_5, R.raw.amb_birds_chirping_6
    };

    /**
     * Horizontal step in route units for each direction code 0 to 7. initRoute and drawCookingGrid
     * advance x by rates[dir] * unit, and rates[0] also divides the width of frame 637 to give
     * that unit.
     */
    private static final byte[] rates = {0x2, 0x2, 0x2, 0x0, 0x0, 0x2, 0x2, 0x1};
    /**
     * Matching vertical step for each direction, and it may be negative. For example, direction 1
     * moves 2 units across and +1 in y, while direction 3 moves only in y, by -2.
     */
    private static final byte[] colSteps = {0x0, 0x1, -1, -2, 0x2, -1, 0x1, 0x0};

    private boolean walkSoundPlayed;
    private boolean messageOpen;
    private int lastDelta;
    private FrameSequencer actionButton;
    private FrameSequencer buttonHover;
    private FrameSequencer buttonPress;
    /**
     * Money value drawn in the HUD. advanceTimers steps it toward the real amount each frame
     * instead of copying it, so a purchase counts down on screen.
     */
    private int shownMoney;
    /**
     * Set by showTimedMessage. In state 9, handleMenuTap reads it to pick what follows the
     * message: 0 returns to state 5, 1 quits, 2 interrupts action 159 first, and 3 and 4 start
     * action modes 6 and 7.
     */
    private int messageFollowUp;
    /**
     * 0 when idle, otherwise the current phase of the transition that adjustSpeed runs.
     * isInTransition compares it with 0, and onInput accepts input during a transition only in
     * phase 2.
     */
    private int transitionPhase;
    private int listOffset;
    /**
     * Transition clock: it ramps between 0 and 1000 and holds up to 1500. releaseSelectionMenu
     * turns it into the height of the black bars.
     */
    private int transitionTime;
    /**
     * Text id shown in the ticker row, or -1 for none. drawMarkers and drawItems raise their rows
     * by one row height only while it is set, and drawFooter draws only then.
     */
    private short tickerText;
    private short tickerNextText;
    private int tickerTime;
    /**
     * Horizontal ticker scroll in 16.16 pixels. updateTicker compares it with tickerWidth, which
     * uses the same units.
     */
    private int tickerScroll;
    private int tickerWidth;
    /**
     * Object the cursor follows or rests on. selectUnit sets it and starts a glide; free
     * scrolling, setPending and some minigame steps clear it.
     */
    private HouseObject focusActor;
    /**
     * Cursor position in 16.16 world pixels. While gliding, updateScroll moves it toward cameraX
     * and cameraY; drawFocus draws the cursor from it.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Cursor target in 16.16. While an object is focused it is that object's screen position;
     * otherwise it follows scrollX.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Set when the cursor arrives on its target or after a free scroll. handleTouch acts only
     * while it is set, and focusTimer counts up only while it stays set.
     */
    private boolean dirty;
    private int focusTimer;
    private FrameSequencer buttonLabel;
    private int focusIndex;
    /**
     * Flag bits an object must share to be picked by selectNearestActor or to keep the focus in
     * setFocusMask. Entering state 5 sets it to 1.
     */
    private int focusMask;
    /**
     * Screen state set by setState. onUpdate, onInput, paintContent and updatePrompts all switch
     * on it: 1 loads, 5 is the live house, 7 is build, 8 the info tabs, 16 the minigames and 19
     * action mode.
     */
    private int state;
    private int elapsed;
    /**
     * State to enter once the fade that requestState started is done, or 0 for none. onInput
     * applies it once and clears it.
     */
    private int pendingState;
    /**
     * Scene id and argument that setState(2) passes to requestScene. queueTouch, queueTouchAlt and
     * queueTouchSecond fill them in before switching.
     */
    private int nextScene;
    private int nextSceneArg;
    /**
     * State entered when loading ends (tick() step 6). onStart sets it from the origin flag.
     * handleExitState turns 96 into 5 and endInteraction turns 99 into 5, each after its extra
     * setup.
     */
    private int ackCount;
    /**
     * House mode chosen in onStart from the origin flag: 0 by default, 1 for origin 100, 2 for
     * origins 98 and 99. It chooses the event ticker in tickLiveHouse and the image groups loaded
     * in tick().
     */
    private byte mode;
    /**
     * setState sets this for every state and clears it only in states 5 and 7. While it is set,
     * the object menu, hit list and actions menu are neither drawn nor given input.
     */
    private boolean busy;
    /**
     * Heights of frames 595 and 594 added together. The view height and every row stacked above
     * the bottom bar are measured from it.
     */
    private int bottomBarHeight;
    private int viewX;
    private int viewY;
    private int viewHeight;
    /**
     * Parent row saved when a sub-table opens; the back press in handleKeyInput restores it. -1
     * when there is none.
     */
    private short selectedOption;
    private int attackTimer;
    private int loadingSim;
    /**
     * Sims with a reserved bank that are still waiting for their images. loadSimIntoBank raises it
     * and finishLoad lowers it; while it is above 0, tickLiveHouse switches to state 6.
     */
    private byte pendingSimLoads;
    /**
     * Four image banks. Each holds the slot of the sim loaded there, or -1 when free; checkAssets
     * finds a free bank and removeUnit frees one.
     */
    private byte[] bankSims;
    private boolean objectMenuOpen;
    /**
     * True while the object menu shows a sub-table, so the next back press rebuilds the parent
     * table instead of closing the menu.
     */
    private boolean cancelled;
    /**
     * Visible row count for object menus, computed once in onStart from the view height. It is
     * written into index 4 after every rebuild, because the builders may leave other values there.
     */
    private short menuRows;
    /**
     * Object menu in the layout every menu here uses: index 0 is the item count, 2 the selected
     * row, 4 the visible rows, and items start at index 5. commandArgs and slotLevels run parallel
     * to it, entry for entry.
     */
    private short[] objectMenu;
    private short[] commandArgs;
    private short[] slotLevels;
    private HouseObject hoverItem;
    /**
     * True while the pause overlay is up. It takes input, drawing and prompts ahead of every other
     * layer.
     */
    private boolean hasOverlay;
    private short[] pauseMenu;
    /**
     * Pause page shown: 0 is the list, 1 to 4 are the confirmation panels opened by actions 76,
     * 70, 72 and 74, and 5 is the debug menu.
     */
    private int lastState;
    private boolean actionsMenuOpen;
    private boolean actionTaken;
    private short[] actionsMenu;
    private boolean confirmOpen;
    private short[] headerIconIds;
    /**
     * Step within build state 7. 1 picks on the map, 2 is the catalogue, 3, 7 and 8 are messages,
     * 4 and 11 choose a spot, 5 confirms a purchase, 6 waits for the view, 9 confirms a sale, and
     * 10 is the upgrade.
     */
    private int buildPhase;
    /**
     * Catalogue object type picked in phase 2. handleDrag buys it, and drawByMode shows its name
     * and price in phase 5.
     */
    private int currentId;
    /**
     * Object being moved in phase 11. It stays off the grid footprint until it is placed or the
     * move is cancelled.
     */
    private HouseObject dragSprite;
    /**
     * Tab shown in state 8, changed only through setInfoTab. -1 until a tab opens.
     */
    private int infoTab;
    /**
     * Sim slot whose frames refreshMode last loaded into bank 1.
     */
    private int loadedSlotId;
    /**
     * Row chosen in the known-sims tab; getSelectedSlotId maps it to a sim slot.
     */
    private int defaultIndex;
    private int labelHeight;
    private int bottomRowY;
    /**
     * Widest skill name in pixels, measured once by the public drawItems; 0 means not yet
     * measured.
     */
    private int labelWidth;
    /**
     * Recipe index for the item picked in tab 6, found by indexOfRecipeFor. Tab 10 lists its
     * ingredients.
     */
    private int partsTypeIndex;
    private int cursorX;
    /**
     * True while the cursor eases toward cameraX and cameraY. updateScroll clears it on arrival.
     */
    private boolean gliding;
    /**
     * Direction flags set from key masks by setFlags and cleared by clearDirection. The minigames
     * read them as well as the scroll code.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean downHeld;
    private boolean upHeld;
    /**
     * Clamped 16.16 focus point that moveCamera eases the render offset toward.
     * updateFocusPosition writes it.
     */
    private int screenX;
    private int screenY;
    /**
     * Render offset speed per axis in 16.16 pixels per unit of delta. lastVelocityX keeps the
     * previous frame's value for the sign tests.
     */
    private int velocityX;
    private int velocityY;
    private int lastVelocityX;
    private int lastVelocityY;
    /**
     * True when the render offset has reached screenX and screenY on both axes. Transitions,
     * action mode, minigame steps and build phase 6 wait for it.
     */
    private boolean cameraSettled;
    /**
     * Object the camera follows in updateFocusPosition, set by setPending. hasCurrentObject is set
     * when setPending gets null; in both cases moveCamera shifts the cursor along with the view.
     */
    private HouseObject currentObject;
    private boolean hasCurrentObject;
    /**
     * Cached array copy of objectStack that getObjects returns. simList is the cached subset of
     * objects carrying flag 16384.
     */
    private HouseObject[] actorList;
    private Sim[] simList;
    private Sim ownerSim;
    /**
     * Holds every object in the scene. addObject and removeUnit change it and set objectsChanged
     * so the cached arrays are rebuilt.
     */
    private Stack objectStack;
    private boolean objectsChanged;
    private boolean simsChanged;
    /**
     * Menu of the objects under a tap, in the same layout as objectMenu. hitActors holds those
     * objects in the same order.
     */
    private short[] hitList;
    private boolean hitListOpen;
    private Vector hitActors;
    private FrameSequencer infoSprite;
    /**
     * Pending clock jump in units of 1000 that tickWorld applies once in place of the normal
     * update. startMinigame sets 20, origin 97 sets 30, and the night routines set 120.
     */
    private int clockSkip;
    private FrameSequencer bannerSprite;
    /**
     * Card or quest id used by setCardPhase. cardSim is the sim named in its title, or -1, and
     * cardOutcome is the outcome rolled in handleCardTouch.
     */
    private int cardIndex;
    private int cardSim;
    /**
     * Step of the card screen (state 18): 0 choice, 1 outcome, 2 quest, 3 quest reward, 4
     * finished.
     */
    private int cardPhase;
    private int cardOutcome;
    /**
     * Set by queueQuestReward. handleCommands checks it first and opens the reward card.
     */
    private boolean questRewardPending;
    /**
     * Step of the full-screen action mode (state 19). tickActionMode advances it, and a press in
     * step 3 moves it to 4.
     */
    private int actionModeStep;
    /**
     * Which action mode runs, from startActionMode's mode argument. endActionMode and drawPetPanel
     * switch on it.
     */
    private int actionModeKind;
    /**
     * Text ids drawn above and below the picture in action mode step 3, or -1 for none.
     */
    private int topIconId;
    private int bottomIconId;
    private int selectedIdx;
    private int modeTicks;
    private HouseObject savedFocus;
    /**
     * Step of the current minigame: 0 camera approach, 1 play, 2 success, 3 failure, 4 quit, 5 and
     * 9 time up, 6 the cooking outro, 7 and 8 the fishing intro and outro.
     */
    private int minigameStep;
    /**
     * Object the minigame was started on. handleKey ticks it together with the player sim, and the
     * end steps focus it again.
     */
    private HouseObject minigameObject;
    /**
     * 0 cooking, 1 fishing, 2 the route game set up by initRoute, 3 the board game set up by
     * initRepairing.
     */
    private int minigameKind;
    /**
     * Skill index that gainSkill credits on success: 0 from initCooking, 1 from initRepairing, 2
     * from initFishing, 3 from initRoute.
     */
    private int phase;
    /**
     * Top and bottom pixel rows of the minigame board, set in startMinigame.
     */
    private int boardTop;
    private int boardBottom;
    /**
     * Pool of 24 sprite players shared by the minigames. cardPositions holds each one's x, y and a
     * tag that is -1, a frame index or a route track.
     */
    private FrameSequencer[] cardSprites;
    private int[][] cardPositions;
    /**
     * Elapsed minigame time, compared with barMax in cooking and in the board game. In the route
     * game it counts spawned pieces instead.
     */
    private int barValue;
    private int barMax;
    /**
     * Number of cooking cells. cardSprites 0 to cellCount-1 form one layer of the cells, and the
     * next cellCount sprites form the second layer.
     */
    private int cellCount;
    /**
     * Cooking cell that presses act on. It is moved by key presses or by tapping cell regions.
     */
    private int highlightCell;
    private int focusCol;
    private int focusRow;
    /**
     * Result of doWorkShift, drawn as a number by drawMenu in state 11.
     */
    private int shiftResult;
    /**
     * Set in onTap after the job is quit, which switches state 13 to a single confirm prompt.
     */
    private boolean allowPlace;
    /**
     * Set by requestSave. handleCommands then marks the game won and shows a message.
     */
    private boolean exitRequested;
    /**
     * Set by requestStop. handleCommands then opens the repair screen if a dream is active.
     */
    private boolean confirmed;
    /**
     * Four dots on the bottom bar, one per dream slot, animated by advanceTimers.
     */
    private FrameSequencer[] dotSprites;
    /**
     * Item waiting to be shown in state 15, or -1. pendingX is its amount, and pendingY and
     * pendingZ are the two ids passed to setTitle when state 15 starts.
     */
    private int pendingItem;
    private int pendingX;
    private int pendingY;
    private int pendingZ;
    /**
     * Time since the last autonomy event in tickSimStates, tickZoomEvents or tickNpcHouse.
     */
    private int eventTimer;
    private int idleTimer;
    /**
     * Ambient sound set chosen in tick() step 4 and handed to tickSlots with extraCount as the
     * wait. null means no ambience.
     */
    private int[] extraArgs;
    private int extraCount;
    /**
     * Accumulated delta shared by tickSimStates, as the help idle count behind isOverloaded, and
     * by tickSlots, as the ambient wait.
     */
    private int idleTicks;
    /**
     * Entries in the three-slot action queue. Entry 0 is the action the player sim is currently
     * running.
     */
    private int queueCount;
    private int[] queuedActions;
    private HouseObject[] queuedObjects;
    /**
     * Simulation model taken from the engine; money, time, needs, jobs and relations are all read
     * from it.
     */
    private SimAgent world;
    /**
     * Current house: grid, catalogue, prices and the render offset the camera moves.
     */
    private House houseMap;
    /**
     * Mood that drawSlider draws, in 16.16, stepped toward the world value by tickWorld.
     */
    private int shownMood;
    /**
     * cardSprites[1] in the board game. Sequence 611 plays a scrub, and when it ends updateSpawn
     * restarts 612 and applies the scrub.
     */
    private FrameSequencer bobberSprite;
    /**
     * Board cursor in 16.16 from 0 to 8.0: cursorRow across and cursorCol down.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Board piece within reach of the cursor after the last update, or -1.
     */
    private int lastPull;
    /**
     * Size of the board cursor's drift, in the same units as cursorRow. wobbleX and wobbleY are
     * the current offsets.
     */
    private int wobbleAmount;
    private int wobblePeriod;
    private int wobblePeriodX;
    private int wobblePeriodY;
    private int wobbleX;
    private int wobbleY;
    /**
     * Shop screen step: 0 while browsing, 1 when leaving.
     */
    private int menuAction;
    /**
     * Object type whose shop items are listed. pickDelta is the amount to buy when positive and to
     * sell when negative.
     */
    private int pickIndex;
    private int pickDelta;
    /**
     * Debug list and its labels, rebuilt by buildDebugMenu each time the page opens.
     */
    private short[] debugMenu;
    private EncodedString[] debugLabels;
    /**
     * Amount one cooking press takes off the highlighted cell: 1638400, which is 25.0 in 16.16.
     */
    private int menuStep;
    /**
     * Growth of each cooking cell's value per unit of delta, in 16.16.
     */
    private int decayRate;
    private int lastSlot;
    /**
     * Player bar position in fishing, from 0 to 2.0 in 16.16. fishPhaseNext is the fish's position
     * on the same scale.
     */
    private int fishPhase;
    private int fishPhaseNext;
    /**
     * cardSprites[0] in fishing, drawn under the board. Sequences 624, 625 and 623 follow the
     * catch meter.
     */
    private FrameSequencer fishSound;
    /**
     * cardSprites[1] in fishing, drawn at the fish's position.
     */
    private FrameSequencer iconAlt;
    /**
     * Fishing catch meter in 16.16. 65536 means caught, and -16384 or less means lost.
     */
    private int dragDistance;
    /**
     * Distance the fish moves per unit of delta. fishStrength is the least swing distance
     * pickFishSwing may choose.
     */
    private int fishSize;
    private int fishStrength;
    /**
     * cardSprites[0] in the route game, the lane marker drawn at heat's height.
     */
    private FrameSequencer tileSlot;
    /**
     * Four route byte lists read by loadSimData. Each byte is a direction index into rates and
     * colSteps.
     */
    private byte[][] routes;
    /**
     * Lane value for each route; startRouteStep searches it for the marker's lane.
     */
    private byte[] routeBytes;
    /**
     * Per column: start x, start y, end x, end y and turn column in board pixels, built by
     * initRoute.
     */
    private short[][] layoutTable;
    /**
     * Route marker position across the lanes, from 0 to 2.0 in 16.16.
     */
    private int heat;
    private int columnCount;
    /**
     * Route pieces still to spawn; spawnTimer counts down to the next one.
     */
    private int spawnCount;
    private int spawnTimer;
    FrameSequencer moneyIcon;
    FrameSequencer clockIcon;
    FrameSequencer arrowIcon;
    FrameSequencer selectIcon;
    FrameSequencer moveIcon;
    FrameSequencer rotateIcon;
    FrameSequencer sellIcon;
    FrameSequencer storeIcon;
    FrameSequencer infoIcon;
    FrameSequencer tickIcon;
    FrameSequencer crossIcon;
    FrameSequencer starIcon;
    /**
     * Scratch array for positions and fire points. Each caller reads it straight away and keeps no
     * reference.
     */
    private int[] tmpPos = new int[10];
    private int[] pathXs = new int[48];
    private int[] pathYs = new int[48];
    long lastTime = 0L;
    int frameCount = 0;
    /**
     * Field initialisers run in declaration order before the constructor, so these copy the
     * default 0 of cameraX and cameraY.
     */
    boolean started = false;
    int fixedX = cameraX;
    int fixedY = cameraY;
    private int dragCounter = 0;
    private int[] touchStartXs = new int[4];
    private int[] touchStartYs = new int[4];
    private byte[] touchFlags = new byte[4];
    int boxLeft = 70;
    int boxRight = 170;
    int boxTop = 110;
    int boxBottom = 210;
    protected int touchMode = 0;
    protected int touchValue = 0;
    protected boolean touchActive = false;
    protected boolean touchMoved = false;
    protected boolean touchReleased = false;
    protected boolean touchHandled = false;
    private int viewWidth;
    private int bobberDepth;
    private int fishType;
    FrameSequencer iconA;
    FrameSequencer arrowUp;
    FrameSequencer arrowDown;
    FrameSequencer arrowRight;
    FrameSequencer iconF;
    FrameSequencer badgeIcon;
    FrameSequencer bannerIcon;
    /**
     * Palette buffers that applyPalette fills and the image loaders read.
     */
    private int[] animX = new int[48];
    private int[] animY = new int[48];
    boolean zoomRequested = false;
    private boolean requireFlag = false;
    /**
     * Cooking cell values in 16.16, between 0 and 100.0. barLevel holds the shown level eased
     * toward each one.
     */
    private int[] barPos = new int[4];
    int menuY = 110;
    protected boolean isActive = false;
    private       int     holdTimer;
    private       int     fadeTimer;
    private       int     flashTimer;
    private       short   pendingOption;
    private       short   pendingAction;
    private       int     scrollTarget;
    private       int     scrollSpeed;
    private       int     frameTimer;
    private       int     frameIndex;
    private       int     blinkTimer;
    private       boolean blinking;
    private       int     blinkCount;
    private       int     cursorFrame;
    private       int     cursorTimer;
    private       int     viewportMode;
    private       int     slotMode;
    private       boolean cleaningPending;
    private       int     ownedItemRow;
    private       int[]   queuedX;
    private       int[]   queuedY;
    /**
     * 1 while the scroll arrows are hidden, 0 while they show. drawQueue switches it.
     */
    int bonusCount = 0;
    private int[]     barLevel = new int[4];
    int baseSpeed = 70;
    int counter = 0;
	private FrameSequencer selectionAnim;
	private FrameSequencer highlightAnim;
	private int transitionAction;
	private int dialogChoice;
	private int dialogResult;
	private HouseObject touchTarget;
	private int touchX;
	private int touchY;
	private boolean touching;
	private int touchHoldTime;
	private int previousState;
	private int queuedState;
	private int queuedDelay;
	private int menuIndex;
	private byte menuType;
	private int menuScroll;
	private int menuTop;
	private int menuCount;
	private int menuWidth;
	private int menuHeight;
	private int loadingBank;
	private int miniGameScore;
	private int miniGameLevel;
	private int miniGameBonus;
	private boolean menuDirty;
	private int wobbleTimeX;
	private int wobbleTimeY;
	private int swingFrom;
	private int limit;
	FrameSequencer statusAnim;
	FrameSequencer iconAnim;
	FrameSequencer moodAnim;
	FrameSequencer thoughtAnim;
	boolean toast = false;
	int selAccent = 70;
	int selCost = 170;
	int objWinY = 110;
	int frameCounter = 0;
	/**
	 * Last pointer position seen by drawMenuArrowAt or dragTo; dragTo measures each drag step from
	 * it.
	 */
	protected int drawY = 0;
	protected int footY = 0;
	/**
	 * Drag directions recorded by dragTo and merged into getInputFlags.
	 */
	protected boolean dragL = false;
	protected boolean dragR = false;
	protected boolean dragU = false;
	protected boolean dragD = false;
    private boolean canUndo2;
    private int cursorIndex;
    private int fishPull;
    private int phase3;
    FrameSequencer spriteA;
    FrameSequencer spriteB;
    FrameSequencer spriteC;
    FrameSequencer spriteD;
    FrameSequencer spriteE;
    FrameSequencer spriteF;
    private int[] barStart = new int[4];
    private byte[] barMode = new byte[4];
    int counter2 = 0;
	private boolean viewDirty;
    
	FrameSequencer titleIcon;
	FrameSequencer arrowLeft;
	FrameSequencer frameIcon;
	FrameSequencer buttonA;
	FrameSequencer coinIcon;
	FrameSequencer buttonBack;
	/**
	 * Time in ms of the last input drawQueue saw. The arrows show for 3000 ms after it.
	 */
	long lastActivityTime = 0L;
	boolean initialized = false;
	int initialCameraY = cameraY;
	/**
	 * Row of hitList whose object drawList marks on the map.
	 */
	private int hitListSelection = 0;
	int offsetY = 0;
	protected int offsetZ = 0;
    private int dragStartY;
    private int[] valueBuffer = new int[48];
    boolean hasTicked = false;
    protected int stateCode = 0;
    protected int targetCode = 0;
    protected boolean isDirty = false;
    protected boolean isLocked = false;
    protected boolean isHidden = false;
    /**
     * Widest known-sim name, measured once by drawRowList; maxCountWidth does the same for need
     * names. 0 means not measured.
     */
    private int maxBottomWidth;
    private int maxCountWidth;
    FrameSequencer selectSprite;
    FrameSequencer backSprite;
    FrameSequencer busySprite;
    FrameSequencer alertSprite;
    FrameSequencer moodSprite;
    FrameSequencer markerSprite;
    FrameSequencer highlightSprite;
    int paneX = 70;
    int paneY = 170;
    int paneWidth = 210;
    protected int dragX = 0;
    protected int dragY = 0;
    protected boolean dragging = false;
	/**
	 * Pointer position at the last press or counted drag step; onPointerDragged measures the next
	 * step from it.
	 */
	protected int dragAnchorX = 0;
	protected int dragAnchorY = 0;


    /**
     * Holds no scene state of its own; onStart sets up every field each time the scene starts.
     */
    public GameScreen(AppEngine engine) {
        super(engine);
    }

    /**
     * Per-frame sprite upkeep for every state except loading. The action button always animates
     * and the money display eases. The other bar sprites and the dream dots pause while isBusy is
     * true or a menu covers them.
     */
    private void advanceTimers(int delta) {
        actionButton.update(delta);
        int amount = this.world.getMoney();
        // The HUD draws shownMoney, not the world amount. Here it is stepped toward the real value
        // with stepToward, delta and 9.
        shownMoney = stepToward(shownMoney, amount, delta, 9);
        if (!isBusy()) {
            buttonPress.update(delta);
            buttonHover.update(delta);
            bannerSprite.update(delta);
        }
        // The dots update only in the live state with no actions menu or overlay, so they freeze
        // behind menus.
        if (state == 5 && !actionsMenuOpen && !hasOverlay) {
            SimAgent world = this.world;
            for (int index = 0; index < dotSprites.length; index++) {
                int buff = world.getActiveDreamSlot(index);
                FrameSequencer sprite = dotSprites[index];
                sprite.update(delta);
                // A dot that has finished playing returns to sequence 596 if it was showing 597
                // (set by markDreamActive) or if its dream slot is still active.
                if (!sprite.isPlaying() && (sprite.getSequence() == 597 || buff != -1)) {
                    sprite.setSequence(596, 20);
                }
            }
        }
    }

    /**
     * Input for the open object menu, called from onInput when not busy. The press with masks 0
     * and 4 goes back one level, the press with 4128 and 16 runs the selected row, and anything
     * else moves the selection.
     */
    private void handleKeyInput(int key, int keyCount) {
        if (isPressed(key, keyCount, 0, 4)) {
            onMenuBack();
            if (cancelled) {
                // The parent table is rebuilt first; the visible row count and the saved row are
                // written afterwards and the scroll is updated from them.
                world.buildGroupedMenu(objectMenu, commandArgs, slotLevels);
                objectMenu[4] = menuRows;
                cancelled = false;
                objectMenu[2] = selectedOption;
                AppEngine.updateScrollOffset(objectMenu);
            } else {
                closeObjectMenu();
            }
        } else if (isPressed(key, keyCount, 4128, 16)) {
            // objectMenu[2] is the selected row and items start at index 5, so row 0 is read from
            // index 5.
            int index = objectMenu[2] + 5;
            // In build state 7, setTarget builds commandArgs as a copy of the menu, so the row's
            // own id is passed to runAction.
            if (state == 7) {
                runAction(objectMenu[index]);
            } else {
                // Codes: -4 closes, -3 removes the hovered item and closes, -2 opens a sub-table,
                // 111, 126 and 136 or 137 open the owned items, the recipes or the sims to pick
                // from. Any other code closes the menu and queues that action on focusActor.
                short code = commandArgs[index];
                if (code == -4) {
                    closeObjectMenu();
                } else if (code == -3) {
                    removeQueuedAction(hoverItem);
                    closeObjectMenu();
                } else if (code == -2) {
                    // The parent row is saved in selectedOption and cancelled is set, so the next
                    // back press rebuilds the parent table instead of closing the menu.
                    selectedOption = objectMenu[2];
                    cancelled = true;
                    short code1 = objectMenu[index];
                    world.buildSubMenu(objectMenu, commandArgs, slotLevels, code1);
                    objectMenu[4] = menuRows;
                } else if (code != 137 && code != 136) {
                    if (code == 111 || code == 145) {
                        handleUseItemChoice();
                    } else if (code == 126) {
                        handleGiftChoice();
                    } else {
                        closeObjectMenu();
                        queueAction(code, focusActor, 0, 0);
                    }
                } else {
                    handleInviteChoice();
                }
            }
        } else {
            screen.moveSelection(objectMenu, key);
        }
    }

    /**
     * Draws state 12, entered through selectBuilding. A chosen column shows the full job panel
     * from drawStats; otherwise only the laid-out text panel is drawn.
     */
    private void drawStatsScreen(Graphics g) {
        AppEngine engine = screen;
        if (focusCol != -1) {
            drawStats(g, true);
        } else {
            drawQueue(g);
            engine.drawBackdrop(g);
            showMainPanel(g);
        }
        measureScene(g);
    }

    /**
     * Entry point for every phase change. Phase 1 starts from 0 and phases 2 and 3 start at 1000,
     * so startTransitionDark, which enters phase 2, skips the fade-in.
     */
    private void setTransitionPhase(int transitionPhase) {
        this.transitionPhase = transitionPhase;
        switch (transitionPhase) {
            case 0:
                transitionTime = 0;
                break;
            case 1:
                world.startCooldown();
                transitionTime = 0;
                break;
            case 2:
                transitionTime = 1000;
                break;
            case 3:
                transitionTime = 1000;
                break;
            default:
                break;
        }
    }

    /**
     * Input while the pause overlay is up. A shared engine menu, when open, takes the keys first.
     * Otherwise lastState picks the page: the list, one of four confirmation panels, or the debug
     * menu.
     */
    private void handleTouch(int x, int y) {
        AppEngine engine = screen;
        if (engine.getMenuType() != -1) {
            engine.handleMenuKeys(x, y);
        } else {
            // The panels come from runAction: 76 opens page 1, 70 page 2, 72 page 3 and 74 page 4.
            switch (lastState) {
                case 0:
                    if (isPressed(x, y, 0, 4)) {
                        closePauseMenu();
                    } else if (isPressed(x, y, 4128, 16)) {
                        int index = pauseMenu[2] + 5;
                        runAction(pauseMenu[index]);
                    } else {
                        engine.moveSelection(pauseMenu, x);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    if (isPressed(x, y, 4128, 256)) {
                        // Pages 2 and 3 flush the display and save before acting; page 1 does not
                        // save.
                        if (lastState != 1) {
                            AppEngine.flushDisplay();
                            engine.saveGameRecords();
                        }
                        // Page 2 then only closes the overlay. Pages 1 and 3 request scene 1 with
                        // a fade through queueTouchAlt.
                        if (lastState != 2) {
                            queueTouchAlt(1, -1);
                        } else {
                            closePauseMenu();
                        }
                    } else if (isPressed(x, y, 0, 516)) {
                        setMenuState(0);
                    }
                    break;
                // Page 4 saves and then enters state 4, whose setState branch calls exitApp.
                case 4:
                    if (isPressed(x, y, 4128, 256)) {
                        AppEngine.flushDisplay();
                        engine.saveGameRecords();
                        setState(4);
                    } else if (isPressed(x, y, 0, 516)) {
                        setMenuState(0);
                    }
                    break;
                case 5:
                    handleDebugMenu(x, y);
                    break;
                default:
                    AppEngine.checkCondition(false, "invalid state");
                    break;
            }
        }
    }

    /**
     * Draws state 11, the work-shift result. The number is written into the buffer from
     * nextBuffer, registered under id -9 and given to setSlot as field 3, the same pattern the
     * other panels use with ids -9 down to -4.
     */
    private void drawMenu(Graphics g) {
        AppEngine engine = screen;
        setSlot(1, 703);
        setSlot(2, 648);
        EncodedString str = engine.nextBuffer();
        engine.appendNumber(shiftResult);
        engine.setStringSlotRef(-9, str);
        setSlot(3, -9);
        drawQueue(g);
        engine.drawBackdrop(g);
        drawFullPanel(g, 21);
        measureScene(g);
    }

    /**
     * Three-phase transition on transitionTime, advanced only when the camera is settled. Phase 1
     * ramps from 0 to 1000 and, on the call after reaching 1000, switches to 2 and runs
     * runTransitionAction. Phase 2 holds until 1500. Phase 3 restarts at 1000 and ramps down to 0, then
     * endTransition. With delta 50, the rise takes 20 calls plus one.
     */
    private void adjustSpeed(int delta) {
        if (cameraSettled) {
            switch (transitionPhase) {
                case 1:
                    world.startCooldown();
                    if (transitionTime == 1000) {
                        setTransitionPhase(2);
                        runTransitionAction();
                    } else {
                        transitionTime = Math.min(transitionTime + delta, 1000);
                    }
                    break;
                case 2:
                    world.startCooldown();
                    transitionTime += delta;
                    if (transitionTime >= 1500) {
                        setTransitionPhase(3);
                    }
                    break;
                case 3:
                    world.startCooldown();
                    if (transitionTime == 0) {
                        setTransitionPhase(0);
                        endTransition();
                    } else {
                        transitionTime = Math.max(transitionTime - delta, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Input for the actions menu built by openActionsMenu; the selected row is run through
     * runAction.
     */
    private void handleTapTargets(int x, int y) {
        AppEngine engine = screen;
        if (isPressed(x, y, 0, 4)) {
            // Back also resets the shared engine menu type before closing, so no engine menu stays
            // open behind it.
            engine.setMenuType(-1);
            closeActionsMenu();
        } else if (isPressed(x, y, 4128, 16)) {
            int index = actionsMenu[2] + 5;
            runAction(actionsMenu[index]);
        } else {
            engine.moveSelection(actionsMenu, x);
        }
    }

    /**
     * Draws state 10 for the job column and row picked by choosePlot. getRankGate returns four
     * bytes: a requirement id and its required value, twice, with -1 in place of an id meaning
     * none.
     */
    private void drawSigns(Graphics g) {
        SimAgent world = this.world;
        AppEngine engine = screen;
        drawQueue(g);
        screen.drawBackdrop(g);
        int col = this.focusCol;
        // focusCol -1 means choosePlot was called without a job, so only panel 1 is drawn.
        if (col == -1) {
            drawFullPanel(g, 1);
            measureScene(g);
            return;
        }
        byte[] bytes = world.getRankGate(col, focusRow);
        byte b0 = bytes[0];
        byte b1 = bytes[1];
        byte b2 = bytes[2];
        byte b3 = bytes[3];
        // The job's sim name id fills both field 0 and field 1.
        int cost = world.getSimNameId(world.getJobSim(col));
        setSlot(0, cost);
        setSlot(1, cost);
        int action;
        // Panel 21 has one requirement line. Field 3 reads the current value, text 27, then the
        // required value: for bytes {2, 5, ...} with a current value of 3, that is 3, text 27, 5.
        if (b0 != -1) {
            action = 21;
            setSlot(2, world.getRequirementTextId(b0));
            EncodedString str = engine.nextBuffer();
            engine.appendNumber(world.getRequirementValue(b0));
            engine.appendTextById(27);
            engine.appendNumber(b1);
            engine.setStringSlotRef(-9, str);
            setSlot(3, -9);
        } else {
            action = 1;
        }
        // A second requirement switches to panel 22 whatever the first byte holds, and fills
        // fields 4 and 5 through string id -8.
        if (b2 != -1) {
            action = 22;
            setSlot(4, world.getRequirementTextId(b2));
            EncodedString str = engine.nextBuffer();
            engine.appendNumber(world.getRequirementValue(b2));
            engine.appendTextById(27);
            engine.appendNumber(b3);
            engine.setStringSlotRef(-8, str);
            setSlot(5, -8);
        }
        drawFullPanel(g, action);
        measureScene(g);
    }

    /**
     * Once a ticker text has been shown for more than 2000 units, tickerScroll grows by delta * 3276 per
     * call until it passes tickerWidth, then the ticker is cleared.
     */
    private void updateTicker(int delta) {
        if (tickerText != -1) {
            tickerTime += delta;
            if (tickerTime > 2000) {
                if (tickerScroll > tickerWidth) {
                    tickerText = -1;
                    tickerNextText = -1;
                } else {
                    // With tickerWidth 80 << 16 and delta 50, each call adds 163800, so the scroll
                    // passes 5242880 on the 33rd call and the ticker clears on the call after.
                    tickerScroll += delta * 3276;
                }
            }
        }
    }

    /**
     * Input in confirm mode (confirmOpen). The press with 0 and 4 only closes; the press with 4128
     * and 16 closes and then focuses the current step's object.
     */
    private void handleSelect(int x, int y) {
        if (isPressed(x, y, 0, 4)) {
            closeMessage();
        } else if (isPressed(x, y, 4128, 16)) {
            closeMessage();
            confirmSelection();
        } else if (screen.moveSelectionWrapped(headerIconIds, x)) {
            selectByIndex(headerIconIds[2]);
        }
        if (isPressed(x, y, 32784, 0) || !isPressed(x, y, 65600, 0)) {}
    }

    private void drawOverlay(Graphics g) {
        drawQueue(g);
        screen.drawBackdrop(g);
        showMainPanel(g);
        measureScene(g);
    }

    // Decodes the held key mask into the four scroll directions.
    private void setFlags(int flags) {
        // Each direction tests its own mask, and one flag value can light several. For example,
        // 0x10 matches only the left mask, because 0x10248, 0x200e and 0x4380 do not include that
        // bit.
        leftHeld = (0x8092 & flags) != 0;
        rightHeld = (0x10248 & flags) != 0;
        upHeld = (flags & 0x200e) != 0;
        downHeld = (flags & 0x4380) != 0;
    }

    /**
     * buildPhase selects the input phase; 3, 7 and 8 are message phases that only wait for a
     * confirm and return to phase 2.
     */
    private void dispatchInput(int x, int y) {
        switch (buildPhase) {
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
                    setBuildPhase(2);
                }
                break;
            // Phases 4 and 11 choose a spot for a bought or moved object; both share the cancel
            // and confirm logic in handleCancel.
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

    /**
     * Draws state 14, entered through startRepair, as panel 25 over the scene.
     */
    private void drawHud(Graphics g) {
        drawQueue(g);
        screen.drawBackdrop(g);
        drawFullPanel(g, 25);
        measureScene(g);
    }

    // Glides toward the focused target, or scrolls freely with the held direction keys.
    private void updateScroll(int dt) {
        int dx;
        int dy;
        if (!gliding) {
            dx = (rightHeld ? 0x10000 : 0x0) + (leftHeld ? -65536 : 0x0);
            dy = (downHeld ? 0x10000 : 0x0) + (upHeld ? -65536 : 0x0);
            if (dx != 0 || dy != 0) {
                FixedMath.atan2(dy, dx);
            }
        }
        if (gliding) {
            if (focusActor != null) {
                int[] pos = tmpPos;
                focusActor.computeScreenPos(pos);
                cameraX = pos[0];
                cameraY = pos[1];
            }
            if (confirmOpen) {
            }
            // moveStep is the glide distance for this frame in 16.16. 0x4CCC is about 0.3 px per
            // unit of dt, so dt 50 moves about 15 px.
            int moveStep = dt * 0x4CCC;
            // The offsets are dropped to 24.8 before hypot, so dist is in 24.8 and is shifted back
            // up by 8 before it is compared with moveStep.
            dx = (cameraX - scrollX) >> 8;
            dy = (cameraY - scrollY) >> 8;
            int dist = FixedMath.hypot(dx, dy);
            if (moveStep >= (dist << 8)) {
                scrollX = cameraX;
                scrollY = cameraY;
            } else {
                // Each axis moves by moveStep scaled by its share of dist, so the step along the
                // line has length moveStep. This relies on FixedMath.div and mul being a 16.16
                // divide and multiply.
                int ratio = FixedMath.div(moveStep, dist);
                scrollX += FixedMath.mul(dx, ratio);
                scrollY += FixedMath.mul(dy, ratio);
            }
            // dirty becomes true on arrival, and that ends the glide by clearing gliding.
            dirty = scrollX == cameraX && scrollY == cameraY;
            gliding = gliding && !dirty;
        } else if (focusIndex <= 0) {
            // Free scroll runs at 0x13333, about 1.2 px per unit of dt, on each held axis, so dt
            // 50 moves 60 px. Left and right held together cancel out.
            dx = ((rightHeld ? 0x13333 : 0x0) + (leftHeld ? -78643 : 0x0)) * dt;
            dy = ((downHeld ? 0x13333 : 0x0) + (upHeld ? -78643 : 0x0)) * dt;
            scrollX += dx;
            scrollY += dy;
            // fixedX and fixedY move with the free scroll so the camera focus follows it;
            // updateFocusPosition keeps them when none of its branches applies.
            fixedX += dx;
            fixedY += dy;
            if (dx != 0 || dy != 0) {
                focusActor = null;
                focusIndex = 0;
                TileLayer tiles = houseMap.getMainGrid();
                // The cursor may go up to 15 px (983040) short of the map edge. For example, 20
                // columns of 32 px give a limit of 625 px.
                int maxX = (tiles.getColumns() * tiles.getTileWidth() << 16) - 983040;
                int tileHeight = tiles.getTileHeight();
                int maxY = (tiles.getRows() * tileHeight << 16) - 983040;
                scrollX = FixedMath.clamp(scrollX, 0x0, maxX);
                scrollY = FixedMath.clamp(scrollY, 0, maxY);
                cameraX = scrollX;
                cameraY = scrollY;
                dirty = true;
                focusTimer = 0;
            }
        }
        // focusTimer counts only while dirty is set. drawFocus shows the object label while it
        // stays under 1000.
        if (dirty) {
            focusTimer += dt;
        } else {
            focusTimer = 0;
        }
    }

    /**
     * Input in build phase 1. Back leaves to state 5, held keys scroll the cursor, and the press
     * with 0 and 16 selects the nearest object carrying focusMask through confirmSelection.
     */
    private void handleTrigger(int x, int y) {
        if (isPressed(x, y, 0, 4)) {
            setState(5);
        }
        setFlags(x);
        if (isPressed(x, y, 0, 16)) {
            confirmSelection();
        }
    }

    /**
     * Draws state 15, the pending item reward, as panel 26 over the scene.
     */
    private void drawRoute(Graphics g) {
        drawQueue(g);
        screen.drawBackdrop(g);
        drawFullPanel(g, 26);
        measureScene(g);
    }

    /**
     * Runs the cursor and its button label each frame unless isBusy. The scroll itself is skipped
     * under the pause overlay, so the cursor stays put while paused.
     */
    private void updateCamera(int dt) {
        if (!isBusy()) {
            if (!hasOverlay) {
                updateScroll(dt);
            }
            if (focusActor != null && focusIndex > 0) {
            }
            // The label uses sequence 0x23F (575) while the cursor rests on a focused object,
            // while the object menu is open, or in the build catalogue, and 0x23E otherwise.
            // drawSelector paints it.
            boolean highlighted = dirty && focusActor != null || objectMenuOpen || (state == 7 && buildPhase == 2);
            int index = highlighted ? 0x23F : 0x23E;
            buttonLabel.setSequence(index, 4);
            buttonLabel.update(dt);
        }
    }

    /**
     * The outcome order: an object type not allowed at this stage gives phase 8, too little money gives 7, and
     * objects that would be affected give 4 in replace mode, otherwise 3. Common input runs for
     * every non-back press.
     */
    private void handleConfirm(int x, int y) {
        if (isPressed(x, y, 0, 4)) {
            setState(5);
            requireFlag = false;
        } else {
            if (isPressed(x, y, 4128, 16)) {
                // The row selected in the catalogue is mapped to an object type and kept in
                // currentId for phases 4 and 5.
                int slot = getSelectedIndex();
                int id1 = currentId = houseMap.getCatalogObject(slot);
                if (!houseMap.isAllowedAtStage(id1)) {
                    setBuildPhase(8);
                } else {
                    int price = houseMap.getObjectPrice(currentId);
                    if (world.getMoney() >= price) {
                        if (houseMap.placeStandMarkers(currentId) > 0) {
                            setBuildPhase(4);
                            requireFlag = true;
                        } else {
                            setBuildPhase(3);
                        }
                    } else {
                        setBuildPhase(7);
                    }
                }
            }
            // updateSelection runs for every press other than back, including the one just
            // handled, so the list can still move after a confirm.
            updateSelection(x, y);
        }
    }

    /**
     * Draws the active buffs, up to six, as labels stacked over the bottom bar.
     */
    private void drawMarkers(Graphics g) {
        AppEngine engine = screen;
        SimAgent world = this.world;
        int viewX = this.viewX;
        int x = viewX + 8;
        int bottom = engine.getScreenHeight() - 0 - bottomBarHeight;
        int origin = tickerText != -1 ? bottom - SpriteAnim.getHeight(683, 0) : bottom;
        // Rows stack upward from the bottom bar, 12 pixels per filled slot; empty slots (-1) take
        // no space. The stack starts higher by the sprite's height while a ticker text is
        // shown.
        for (int slot = 0; slot < 6; slot++) {
            int item = world.getActiveBuff(slot);
            if (item != -1) {
                int textId = world.getBuffNameId(item);
                int flags = world.getBuffPhase(item);
                // The x - viewX term is 8, so each label box is the text width plus 12 px.
                g.fillHorizontalGradient(viewX, origin - 12, engine.getTextWidthById(textId, 1) + x - viewX + 4, 12, 0, new int[]{-10843467, -5376001});
                ((flags & 1) == 0 ? buttonPress : buttonHover).paint(g, viewX, origin - 1);
                engine.drawTextById(textId, 1, x, origin + 1, 0x24);
                origin -= 12;
            }
        }
    }

    /**
     * Changing the mask drops the focus when the focused object no longer carries any of the new
     * bits.
     */
    private void setFocusMask(int focusMask) {
        this.focusMask = focusMask;
        if (focusActor == null || !focusActor.hasFlag(focusMask)) {
            selectUnit(null);
        }
    }

    /**
     * Input while choosing a spot in phases 4 and 11. Back destroys the placement markers and
     * returns to the catalogue, or for a move, restores the object to its old place. Confirm acts
     * only while a marker is focused.
     */
    private void handleCancel(int x, int y) {
        setFlags(x);
        HouseObject dragSprite = this.dragSprite;
        if (isPressed(x, y, 0, 4)) {
            updateObjects();
            if (buildPhase == 11) {
                updateObjects();
                // dragSprite was never moved during phase 11, so taking back its footprint puts it
                // back exactly where it was.
                dragSprite.setFootprintOccupancy(true);
                dragSprite.clearDirty();
                this.dragSprite = null;
                setBuildPhase(1);
                requireFlag = false;
            } else {
                setBuildPhase(2);
            }
        } else if (isPressed(x, y, 4128, 0x800) && this.focusActor != null) {
            if (buildPhase == 11) {
                HouseObject focusActor = this.focusActor;
                if (focusActor != null) {
                    // The moved object takes the marker's position and direction, and the house
                    // data is updated with them, before the markers are destroyed.
                    dragSprite.clearDirty();
                    dragSprite.setPlacement(focusActor.getPosX(), focusActor.getPosY(), focusActor.getDirection());
                    dragSprite.setFootprintOccupancy(true);
                    houseMap.setObjectData(dragSprite.getSlot(), focusActor.getPosX(), focusActor.getPosY(), focusActor.getDirection());
                    selectUnit(dragSprite);
                    this.dragSprite = null;
                    updateObjects();
                    setBuildPhase(1);
                }
            } else {
                // A bought object goes on to phase 5, where handleDrag asks for the price to be
                // confirmed.
                setBuildPhase(5);
            }
        }
    }

    private void drawDialog(Graphics g) {
        drawQueue(g);
        screen.drawBackdrop(g);
        showMainPanel(g);
        measureScene(g);
    }

    // Accelerates the render offset toward the target, snapping once it is passed.
    private void moveCamera(int dt) {
        House grid = houseMap;
        int maxSpeed;
        int accel;
        // In confirm mode both the speed cap and the acceleration are scaled by 196608, which is
        // 3.0, so the view moves three times faster.
        if (confirmOpen) {
            maxSpeed = FixedMath.mul(11534, 196608);
            accel = FixedMath.mul(32, 196608);
        } else {
            maxSpeed = 11534;
            accel = 32;
        }
        int startX = grid.getRenderOffsetX();
        int startY = grid.getRenderOffsetY();
        updateFocusPosition();
        int signX = FixedMath.sign(screenX - startX);
        int signY = FixedMath.sign(screenY - startY);
        // Each axis restarts at 0x5A1 (1441) when movement starts or the direction flips, and
        // accelerates by accel * dt while the sign stays the same. With dt 50 the first step is
        // about 1.1 px and the speed grows by 1600 per frame.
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
        // The default cap of 11534 is about 8.8 px per frame at dt 50.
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
        int nextX = velocityX * dt + startX;
        int nextY = velocityY * dt + startY;
        int stopX;
        // A step that would pass the target is cut to land on it, and the axis counts as stopped.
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
        cameraSettled = stopX != 0 && stopY != 0;
        // While a current object is followed, the cursor shifts by the same amount as the view, so
        // it keeps its place on screen.
        if (currentObject != null || hasCurrentObject) {
            scrollX += nextX - startX;
            scrollY += nextY - startY;
        }
    }

    /**
     * Purchase confirmation in phase 5. On confirm the price floats up at the marker as a type 8
     * object, money is taken, the object is added to the house data and to the scene, and phase 6
     * waits for the view.
     */
    private void handleDrag(int x, int y) {
        if (isPressed(x, y, 4128, 256)) {
            HouseObject focusActor = this.focusActor;
            if (focusActor != null) {
                SimAgent world = this.world;
                House houseMap = this.houseMap;
                int price = this.houseMap.getObjectPrice(currentId);
                setCellValue(focusActor.getPosX(), focusActor.getPosY(), price);
                // Money is not checked again here; handleConfirm only lets the catalogue reach
                // phases 4 and 5 when the price was affordable.
                world.addMoney(-price);
                // The index from addHouseObject becomes the new object's variant, which links the
                // object to its house data entry.
                int objectIndex = houseMap.addHouseObject(currentId, focusActor.getPosX(), focusActor.getPosY(), focusActor.getDirection());
                updateObjects();
                selectUnit(createActor(currentId, focusActor.getPosX(), focusActor.getPosY(), focusActor.getDirection(), objectIndex));
                world.onObjectPlaced(currentId);
                setBuildPhase(6);
            }
        } else if (isPressed(x, y, 0, 516)) {
            setBuildPhase(4);
        }
    }


    /**
     * Mode 0 autonomy. Every 3000 units (1500 while sleeping), each sim slot from 1 upward gets
     * flags from its work status, and absent sims may be spawned. Then random town sims get random
     * wandering flags. The player sim's help flags are handled on every call.
     */
    private void tickSimStates(int delta) {
        AppEngine game = screen;
        SimAgent world = this.world;
        eventTimer += delta;

        int interval = world.isSleeping() ? 3000 >> 1 : 3000;

        if (eventTimer > interval) {
            eventTimer = 0;

            int location = houseMap.getStyleId();
            int simTotal = world.getSimCount();

            // The loop starts at 1, so slot 0 is never processed here.
            int i = 1;
            while (i < simTotal) {
                int score = world.workStatusOf(i);
                Sim sim = findSimByTag(i);

                if (sim != null) {
                    // Any of the low three score bits sets state 1. Bit 0x10 sets 4 when the sim
                    // is at the shown location and 256 otherwise.
                    if ((score & 7) != 0) {
                        sim.addAutonomyFlags(1);
                    }
                    if ((score & 0x10) != 0) {
                        if (location == world.getSimHomeStyle(i)) {
                            sim.addAutonomyFlags(4);
                        } else {
                            traceEvent("adding leave (for sleep) flag");
                            sim.addAutonomyFlags(256);
                        }
                    }
                } else if ((score & 8) != 0 && location == world.getSimHomeStyle(i) && checkAssets() != -1) {
                    HouseObject house = findObjectByType(4);
                    AppEngine.checkCondition(house != null, "no town object!");
                    ((Sim) spawnAlongPath(1, house, i))
                        .addAutonomyFlags((game.getRandomPercent() < 50 ? 2 : 0) |
                            (game.getRandomPercent() < 50 ? 8 : 0) |
                            (game.getRandomPercent() < 50 ? 64 : 0) |
                            (game.getRandomPercent() < 50 ? 32 : 0) |
                            (game.getRandomPercent() < 50 ? 16 : 0));
                }
                i++;
            }

            // each pass picks a random town sim, so some may be picked more than once
            Sim[] sims = getSims();
            // The loop runs once per sim but draws a random index each time, so it is a fixed
            // number of random picks, not a walk over every sim.
            for (int i2 = 0; i2 < sims.length; i2++) {
                Sim sim = sims[game.randomInRange(0, sims.length - 1)];
                if (sim.isIdleState() && sim.isUnoccupied() && sim.getType() != 0) {
                    int mask = (game.getRandomPercent() < 50 ? 2 : 0) |
                               (game.getRandomPercent() < 25 ? 8 : 0) |
                               (game.getRandomPercent() < 50 ? 64 : 0) |
                               (game.getRandomPercent() < 25 ? 16 : 0) |
                               (game.getRandomPercent() < 60 ? 32 : 0);
                    if (location != world.getSimHomeStyle(sim.getSlot())) {
                        // Away from the shown location, bits 0x02 and 0x10 are cleared. For
                        // example, a mask of 0x7A becomes 0x68.
                        mask &= ~0x12;
                    }
                    sim.addAutonomyFlags(mask);
                }
            }
        }

        Sim sim = getPlayerSim();
        if (game.isHelpOn()) {
            // Once idleTicks passes 20000, the idle player sim gets its low-need flags on every
            // call until resetHold clears the count.
            if (isOverloaded()) {
                if (sim.isIdleState()) {
                    int moodValue = world.getLowNeedFlags();
                    // Bit 0x20 is added only away from house style 0 and only while relation flag
                    // (0, 1) is clear; notifySims sets that flag for action 23.
                    if (houseMap.getStyleId() != 0 && !world.hasRelationFlag(0, 1)) {
                        moodValue |= 0x20;
                    }
                    sim.addAutonomyFlags(moodValue);
                }
            } else {
                idleTicks += delta;
            }
        } else {
            // With help off, the player's autonomy flags are cleared on every tick.
            sim.clearFlags();
        }
    }


    /**
     * Action mode input (state 19). Only step 3 reacts: a press with 4128 and 8 moves on to step
     * 4, where tickActionMode counts 1000 before ending.
     */
    private void handleActionModeTouch(int x, int y) {
        switch (actionModeStep) {
            case 3:
                if (isPressed(x, y, 4128, 8)) {
                    setActionModeStep(4);
                }
                break;
        }
    }


    /**
     * Draws the route game board. unit is the width of frame 637 divided by rates[0], each lane is
     * 4 units tall, and the lanes are centred between boardTop and boardBottom. For example, a 16
     * px frame gives unit 8, step 32, and 96 px for three lanes.
     */
    private void drawCookingGrid(Graphics graphics) {
        int unit = SpriteAnim.getWidth(637, 0) / rates[0];
        int step = unit << 2;
        int rowSpan = step * columnCount;

        // Shift binds after the subtraction, so this is (boardTop + boardBottom - rowSpan) / 2,
        // the top of the centred block.
        int top = boardTop + boardBottom - rowSpan >> 1;
        int firstRow = top + step;
        // This places startX a quarter of the view width in from viewX. For example, a width of
        // 200 puts it 50 to the right.
        int startX = viewX + (viewWidth >> 1) - (viewWidth >> 2);
        int arrowX = startX + unit * 11;

        drawSlots(graphics, viewX + 10, boardTop, viewWidth - 20,
            boardBottom - boardTop - 0, 630);

        int row = 0;
        while (row < columnCount) {
            // Each lane starts one step below top, and its route is drawn piece by piece, with
            // every direction byte moving the pen by rates and colSteps just as initRoute does.
            int y = row * step + firstRow;
            SpriteAnim.drawFrame(graphics, 634, 0, startX, y);

            byte[] route = routes[row];
            int x = startX;

            int k = 0;
            while (k < route.length) {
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
        // The marker sits 11 units right of startX. With heat 65536 (half of 2.0) it is drawn
        // halfway down the lane block.
        tileSlot.paint(graphics, arrowX, arrowY);
        // The moving pieces are stored in 16.16 board pixels relative to startX and firstRow, so
        // drawSlotsScaled draws them from there.
        drawSlotsScaled(graphics, 1, startX, firstRow);
    }


    /**
     * Mode 1 autonomy every 5000 units (2500 while sleeping). Four random sim slots are examined,
     * at most one absent sim may be spawned with a random roll, and then every sim other than slot
     * 0 gets flag 32.
     */
    private void tickZoomEvents(int delta) {
        AppEngine game = screen;
        SimAgent world = this.world;
        eventTimer += delta;

        int interval = world.isSleeping() ? 5000 >> 1 : 5000;

        if (eventTimer > interval) {
            eventTimer = 0;
            traceEvent("zoom map event");

            Sim[] sims = getSims();
            // With fewer than two sims, the threshold rises from 5 to 50, so spawns become far
            // more likely.
            int limit = sims.length >= 2 ? 5 : 50;

            int simTotal = world.getSimCount();
            int found = 0;

            int k = 0;
            while (k < 4) {
                int index = game.randomInRange(1, simTotal - 1);
                Sim sim = findSimByTag(index);
                int score = world.workStatusOf(index);

                if (sim != null) {
                    if ((score & 7) != 0) {
                        sim.addAutonomyFlags(1);
                    }
                    if ((score & 0x10) != 0) {
                        traceEvent("adding leave (for sleep) flag");
                        sim.addAutonomyFlags(256);
                    }
                } else if ((score & 8) != 0 && (score & 0x10) == 0 &&
                           checkAssets() != -1 && found == 0) {
                    if (game.getRandomPercent() < limit) {
                        HouseObject house = findObjectByType(4);
                        AppEngine.checkCondition(house != null, "no town object!");
                        ((Sim) spawnAlongPath(1, house, index)).addAutonomyFlags(32);
                    }
                    found = 1;
                }
                k++;
            }

            int i2 = 0;
            while (i2 < sims.length) {
                Sim sim = sims[i2];
                if (sim.getSlot() != 0) {
                    sim.addAutonomyFlags(32);
                }
                i2++;
            }
        }
    }


    /**
     * Minigame input (state 16). The press with 0 and 68 opens the pause menu at any step. Other
     * input reaches the game only during step 1, the play step.
     */
    private void onTouchMap(int x, int y) {
        if (isPressed(x, y, 0, 68)) {
            openPauseMenu();
        } else if (minigameStep == 1) {
            switch (minigameKind) {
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


    /**
     * Draws the board game. The board is a square 4 times the width of frame 610. Pieces in slots
     * 2 to 23 are drawn with the frame index their tag holds, which rushSprite advances; a tag of
     * -1 is skipped.
     */
    private void drawSlots(Graphics graphics) {
        int cellWidth = SpriteAnim.getWidth(610, 0);
        int cellSize = cellWidth * 4;
        int cellGap = cellWidth * 4;

        drawSlots(graphics, viewX + 15, boardTop + 5, viewWidth - 30,
            boardBottom - boardTop - 10, 610);

        int startX = viewX + (viewWidth >> 1) - (cellSize >> 1);
        int startY = boardTop + boardBottom - cellGap >> 1;

        int k = 2;
        while (k < 24) {
            int[] pos = cardPositions[k];
            int frame = pos[2];
            if (frame != -1) {
                SpriteAnim.drawFrame(graphics, 613, frame,
                    pos[0] + startX, pos[1] + startY);
            }
            k++;
        }

        // The cursor plus its wobble runs from 0 to 8.0, so shifting right by 3 gives a 0 to 1.0
        // fraction of the board. For example, cursorRow 262144 (4.0) gives 32768 and lands in the
        // middle.
        int cursorX = cursorRow + wobbleX >> 3;
        int cursorY = cursorCol + wobbleY >> 3;
        int offsetX = FixedMath.mul(cursorX, cellSize);
        int offsetY = FixedMath.mul(cursorY, cellGap);

        bobberSprite.paint(graphics, offsetX + startX, offsetY + startY);
        // Slots from 2 are drawn with the board origin as offset, because their positions are in
        // plain board pixels.
        drawSlots(graphics, 2, startX, startY);
        // A tap on the grid aims there (onPointerPressed) and wipes on release (region 7).
        AppEngine.registerRegion(7, startX, startY, cellSize, cellGap);
    }


    /**
     * Mode 2 event every 5000 units. One random sim slot is spawned at its home's map object if
     * absent, and, if idle, is sent on action 106 toward a random object carrying flag 2048 from
     * pickTarget.
     */
    private void tickNpcHouse(int delta) {
        eventTimer += delta;

        if (eventTimer > 5000) {
            eventTimer = 0;

            SimAgent world = this.world;
            House houseMap = this.houseMap;

            int index = screen.randomInRange(1, world.getSimCount() - 1);
            Sim sim = findSimByTag(index);

            if (sim == null) {
                int location = world.getSimHomeStyle(index);
                HouseObject house = findObjectByType(houseMap.getMapObjectType(location));
                AppEngine.checkCondition(house != null, "can't find an NPC house: " + location);
                sim = (Sim) spawnAlongPath(1, house, index);
            }

            if (sim.isIdleState()) {
                sim.interactWith(106, pickTarget());
            }
        }
    }


    /**
     * Updates pool sprites from index to 23. Callers pass the first index that is not a fixed game
     * sprite: 1 in the route game, 2 in the board game, cellCount in cooking.
     */
    private void advanceVillagers(int delta, int index) {
        int i = index;
        while (i < 24) {
            cardSprites[i].update(delta);
            i++;
        }
    }


    private void drawShopScreen(Graphics graphics) {
        switch (menuAction) {
            case 0:
                drawShopCounter(graphics);
                break;
            default:
                break;
        }
        measureScene(graphics);
    }


    /**
     * Runs a menu item id from the pause, actions or object menus. 60 and 61 open engine menus, 67
     * closes the pause overlay, 70 to 76 open confirmation pages, 114 to 122 open build or info
     * tabs, and 324 to 329 act on the focused object or the day.
     */
    private void runAction(int actionId) {
        switch (actionId) {
            case 60:
                screen.setMenuType(1);
                return;

            case 61:
                screen.setMenuType(3);
                return;

            case 67:
                closePauseMenu();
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
                // In a minigame, 113 ends the game through step 4. Elsewhere it drops the last
                // queued action.
                if (state == 16) {
                    closePauseMenu();
                    setMinigameStep(4);
                } else {
                    closeMenus();
                    popQueue();
                }
                return;

            case 114:
                closeMenus();
                setState(7);
                setBuildPhase(1);
                return;

            case 115:
                closeMenus();
                setState(8);
                setInfoTab(1);
                return;

            case 116:
                closeMenus();
                setState(8);
                setInfoTab(0);
                return;

            case 117:
                closeMenus();
                setState(8);
                setInfoTab(2);
                return;

            case 118:
                closeMenus();
                setState(8);
                setInfoTab(3);
                return;

            case 119:
                closeMenus();
                setState(8);
                setInfoTab(4);
                return;

            case 120:
                closeMenus();
                setState(8);
                setInfoTab(5);
                return;

            case 122:
                closeMenus();
                setState(8);
                setInfoTab(6);
                return;

            case 123:
                cancelMove();
                return;

            case 124:
                closeMenus();
                return;

            case 274:
            case 275:
                closeMenus();
                return;

            case 324:
                closeMenus();
                setBuildPhase(9);
                return;

            case 325:
                closeMenus();
                setBuildPhase(11);
                requireFlag = true;
                return;

            // Rotating writes the new facing straight into the house data, so it persists without
            // a separate save step.
            case 326:
                closeMenus();
                focusActor.rotateInPlace();
                houseMap.setObjectFacing(focusActor.getSlot(), focusActor.getDirection());
                return;

            case 327:
                // In mode 2, 327 sends the player to the object of the job's type with action 159;
                // otherwise it leads to the scene reached through origin 99.
                if (isInMode2()) {
                    closeMenus();
                    int simIndex = world.jobOf(0);
                    broadcastAction(159, findObjectByType(world.getJobObjectType(simIndex)), 0, 0);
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
                AppEngine.checkCondition(false, "action not implemented");
                return;
        }
    }


    /**
     * Cooking input. Presses with 32784 and with 65600 move the highlighted cell, and the press
     * with 4128 takes menuStep (25.0) off it, never going below 0.
     */
    private void onTouchCursor(int x, int y) {
        int cellCount = this.cellCount;
        int highlight = this.highlightCell;

        // The highlight > 0 and < cellCount - 1 guards mean the modulo never wraps. The cursor
        // stops at either end.
        if (isPressed(x, y, 32784, 0) && highlight > 0) {
            highlight = (highlight + cellCount - 1) % cellCount;
        }
        if (isPressed(x, y, 65600, 0) && highlight < cellCount - 1) {
            highlight++;
            highlight %= cellCount;
        }
        if (isPressed(x, y, 4128, 0)) {
            int max = Math.max(barPos[highlight] - menuStep, 0);
            barPos[highlight] = max;
        }

        this.highlightCell = highlight;

        // With cheats on, this sets the timer one short of barMax, so the next update reaches the
        // time-up step.
        if (screen.cheatActive && isPressed(x, y, 1, 0)) {
            barValue = barMax - 1;
        }
    }


    /**
     * Draws the shop counter for the selected item. Fields 2 and 3 show the buy and sell prices,
     * or text 711 when a price is 0 or less. Field 4 shows owned and maximum, field 5 the amount,
     * field 6 the total and field 7 the money.
     */
    private void drawShopCounter(Graphics graphics) {
        AppEngine game = screen;
        House houseMap = this.houseMap;
        SimAgent world = this.world;

        int shopType = houseMap.getShopItem(pickIndex, getSelectedIndex());
        setSlot(1, this.houseMap.getObjectNameId(pickIndex));

        int frameCount = houseMap.getItemBuyPrice(shopType);
        if (frameCount > 0) {
            EncodedString text = game.nextBuffer();
            game.appendNumber(frameCount);
            game.setStringSlotRef(-9, text);
            setSlot(2, -9);
        } else {
            setSlot(2, 711);
        }

        int spriteOffset = houseMap.getItemSellPrice(shopType);
        if (spriteOffset > 0) {
            EncodedString text = game.nextBuffer();
            game.appendNumber(spriteOffset);
            game.setStringSlotRef(-8, text);
            setSlot(3, -8);
        } else {
            setSlot(3, 711);
        }

        // Buying uses the buy price and selling the sell price. For example, pickDelta 3 at 20
        // gives 60, and pickDelta -2 at 5 gives 10.
        int total = pickDelta >= 0 ? frameCount * pickDelta : -pickDelta * spriteOffset;

        EncodedString text2 = game.nextBuffer();
        game.appendNumber(world.itemCount(shopType));
        game.appendTextById(27);
        game.appendNumber(houseMap.getItemMaxStack(shopType));
        game.setStringSlotRef(-7, text2);
        setSlot(4, -7);

        EncodedString text3 = game.nextBuffer();
        game.appendNumber(pickDelta);
        game.setStringSlotRef(-6, text3);
        setSlot(5, -6);

        EncodedString text4 = game.nextBuffer();
        game.appendNumber(total);
        game.setStringSlotRef(-5, text4);
        setSlot(6, -5);

        EncodedString text5 = game.nextBuffer();
        game.appendNumber(shownMoney);
        game.setStringSlotRef(-4, text5);
        setSlot(7, -4);

        drawFullPanel(graphics, 23);
    }


    private void tickWorld(int delta) {
        SimAgent world = this.world;

        if (clockSkip != 0) {
            // A pending delay jumps the clock once, by clockSkip × 1000, and is then cleared so
            // the jump never repeats.
            world.advanceClock(clockSkip * 1000);
            clockSkip = 0;
        } else {
            // A dirty world runs 16 times faster. For example, a delta of 50 advances it by 800.
            world.update(world.isSleeping() ? delta << 4 : delta);
        }

        int minute = world.getMoodValue();
        // shownMood is eased toward the world mood with a rate of 8 instead of being copied.
        shownMood = stepToward(shownMood, minute, delta, 8);

        // While the player sim is at home, status bit 1 or bit 2 raises ticker 638 or 639 when no
        // ticker is showing. When away, both are cleared through clearFocus.
        if (!getPlayerSim().isAway()) {
            int score = world.workStatusOf(0);
            if ((score & 1) != 0 && !hasTicker()) {
                showTicker(638, -1);
            } else if ((score & 2) != 0 && !hasTicker()) {
                showTicker(639, -1);
            }
        } else {
            clearFocus();
        }
    }


    /**
     * Fishing input. While the catch meter is between -16384 and 65536, the masks 0x8010 and
     * 0x10040 steer the bar. A press once the meter is at 58982 (0.9) or more either lands the
     * fish or fails the catch.
     */
    private void onTouchFishing(int x, int y) {
        if (dragDistance > -16384 && dragDistance < 65536) {
            leftHeld = (0x8010 & x) != 0;
            rightHeld = (0x10040 & x) != 0;
        } else {
            leftHeld = false;
            rightHeld = false;
        }

        if (isPressed(x, y, 4128, 0) && dragDistance >= 58982) {
            if (isFishNearTarget()) {
                // Landing sets the meter to exactly 65536. updatePump caps the meter at 65535, so
                // isFishComplete is true only after this.
                fishPhase = fishPhaseNext;
                fishSound.setSequence(623, 16);
                dragDistance = 65536;
            } else {
                screen.vibrate();
                setMinigameStep(8);
            }
        }

        if (screen.cheatActive && isPressed(x, y, 1, 0)) {
            fishPhase = fishPhaseNext;
            fishSound.setSequence(623, 16);
            dragDistance = 65536;
        }
    }


    /**
     * Draws the debug list with its own labels in place of text ids.
     */
    private void drawDebugMenu(Graphics graphics) {
        drawMenuListWithTexts(graphics, debugMenu, 0, debugLabels);
    }


    /**
     * Each phase reads one text id from the world for the current card and puts it in the title.
     * Phases 0 and 1 wait for a choice and a confirm in handleCardTouch.
     */
    private void setCardPhase(int mode) {
        SimAgent world = this.world;

        this.cardPhase = mode;

        int cursorIndex = this.cardIndex;
        int value;
        switch (mode) {
            case 0:
                value = world.getCardId(cursorIndex);
                break;
            case 1:
                value = world.getCardOutcome(cursorIndex, cardOutcome);
                break;
            case 2:
                value = world.getQuestTextId(cursorIndex);
                break;
            case 3:
                value = world.getQuestRewardTextId(cursorIndex);
                break;
            // Mode 4 sets state 5 and then falls into default on purpose. Its value stays -1, so
            // setTitle is skipped and only updatePrompts runs.
            case 4:
                setState(5);
            default:
                value = -1;
                break;
        }

        if (value != -1) {
            // Without a cardSim, 816 is passed in place of the sim's name.
            setTitle(value, cardSim != -1 ? world.getSimNameId(cardSim) : 816);
        }

        updatePrompts();
    }


    /**
     * Route game input. While the marker loops, a press snaps it to a lane through advanceRoute,
     * and the marker's next cycle fires a piece from that lane.
     */
    private void onTouchIntro(int x, int y) {
        setFlags(x);

        if (tileSlot.isLooping() && isPressed(x, y, 4128, 0)) {
            advanceRoute();
        }

        if (screen.cheatActive && isPressed(x, y, 1, 0)) {
            setMinigameStep(2);
        }
    }


    private void setActionModeStep(int mode) {
        actionModeStep = mode;
        elapsed = 0;

        switch (mode) {
            // Mode 1 saves the current focus before switching to the player's sim. Mode 5 restores it
            // and then clears it, so it must run after mode 1.
            case 1:
                savedFocus = focusActor;
                selectUnit(getPlayerSim());
                break;
            case 5:
                selectUnit(savedFocus);
                savedFocus = null;
                endActionMode();
                break;
        }

        updatePrompts();
    }


    /**
     * Board game input. A press starts the scrub sequence 611 unless it is already playing. When
     * 611 ends, updateSpawn applies the scrub to the piece in reach.
     */
    private void onTouchCleaning(int x, int y) {
        setFlags(x);

        if (bobberSprite.getSequence() != 611 && isPressed(x, y, 4128, 0)) {
            bobberSprite.setSequence(611, 16);
        }

        if (screen.cheatActive && isPressed(x, y, 1, 0)) {
            setMinigameStep(2);
        }
    }


    /**
     * Per-frame update of action mode (state 19). Step 1 also runs the camera until it settles.
     */
    private void tickActionMode(int delta) {
        modeTicks += delta;

        // The timed chain is 1 → 2 after cameraSettled, 2 → 3 after 500, and 4 → 5 after 1000. Moving
        // from 3 to 4 needs the press handled in handleActionModeTouch.
        switch (actionModeStep) {
            case 1:
                moveCamera(delta);
                if (cameraSettled) {
                    selectUnit(null);
                    setActionModeStep(2);
                }
                return;
            case 2:
                if (elapsed > 500) {
                    setActionModeStep(3);
                }
                break;
            case 4:
                if (elapsed > 1000) {
                    setActionModeStep(5);
                }
                return;
        }
    }


    /**
     * Shop input (state 17). Only menuAction 0 reacts; back sets menuAction 1, which returns to
     * state 5.
     */
    private void onTouchPlanning(int x, int y) {
        SimAgent world = this.world;
        House houseMap = this.houseMap;

        switch (menuAction) {
            case 0:
                if (isPressed(x, y, 0, 4)) {
                    setMenuAction(1);
                } else if (updateSelection(x, y)) {
                    setShopAmount(0);
                } else if (isPressed(x, y, 4128, 12288) && pickDelta != 0) {
                    int shopType = houseMap.getShopItem(pickIndex, getSelectedIndex());
                    int delta = pickDelta;
                    // Buying charges getItemBuyPrice per unit and selling uses getItemSellPrice, the
                    // same split drawShopCounter uses for its total. For example, pickDelta -2 with an
                    // offset of 5 gives a cost of -10, so addWeekday receives +10.
                    int cost = (pickDelta > 0 ? houseMap.getItemBuyPrice(shopType)
                                               : houseMap.getItemSellPrice(shopType)) * delta;

                    world.addItemCount(shopType, pickDelta);
                    // onPurchase runs only for buying; selling just lowers the count and adds
                    // money.
                    if (pickDelta > 0) {
                        world.onPurchase(shopType);
                    }
                    world.addMoney(-cost);
                    setShopAmount(0);
                } else {
                    // Left and right change the amount by one, and setShopAmount clamps it to what
                    // can be bought, stored or sold.
                    if (isPressed(x, y, 32784, 0)) {
                        setShopAmount(pickDelta - 1);
                        pressLeftArrow();
                    }
                    if (isPressed(x, y, 65600, 0)) {
                        setShopAmount(pickDelta + 1);
                        pressRightArrow();
                    }
                }
        }
    }


    /**
     * Enters a minigame step and runs its one-time effects. Steps 2, 3 and 4 end the game: they
     * focus the minigame object again and return to state 5, except when step 3 queues action 805.
     * Steps 2, 3 and 4 also set flag so the shared follow-up below can run.
     */
    private void setMinigameStep(int step) {
        House houseMap = this.houseMap;
        SimAgent world = this.world;
        this.minigameStep = step;

        boolean flag = false;
        switch (step) {
            case 0:
                if (minigameKind == 1) {
                    int posX = getPlayerSim().getPosX();
                    int posY = getPlayerSim().getPosY();
                    int tileX = houseMap.isoToPixelX(posX, posY);
                    int tileY = houseMap.isoToPixelY(posX, posY);

                    // For fishing, the camera is placed beside the player sim: 50 px right of it
                    // for an object of type 5, 10 px left otherwise. handleKey waits for it to
                    // settle before step 7 or step 1.
                    int offset = minigameObject.getType() == 5 ? tileX + 50 : tileX - 10;
                    focusActor = null;
                    cameraX = offset << 16;
                    scrollX = cameraX;
                    cameraY = tileY << 16;
                    scrollY = cameraY;
                } else {
                    selectUnit(getPlayerSim());
                }
                break;

            case 1:
                // Each kind shows its hint once, through onMessage types 2 to 5.
                switch (minigameKind) {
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
                selectUnit(minigameObject);
                setState(5);
                // phase was set by the init method of this kind, so the matching skill is
                // credited.
                gainSkill(phase);

                switch (minigameKind) {
                    case 0:
                        world.fulfillDream(28);
                        {
                            int simIndex = world.getCraftedRecipe();
                            if (simIndex == 0) {
                                world.fulfillDream(29);
                            } else if (simIndex == 9) {
                                world.fulfillDream(31);
                            } else if (simIndex == 6) {
                                world.fulfillDream(30);
                            }
                        }
                        break;
                    case 1:
                        minigameObject.clearDirty();
                        world.fulfillDream(22);
                        if (fishType == 32) {
                            world.fulfillDream(23);
                        } else if (fishType == 33) {
                            world.fulfillDream(24);
                        } else if (fishType == 30) {
                            world.fulfillDream(25);
                        }
                        // The caught fish goes into the inventory, and setPendingAction queues the
                        // reward panel that handleCommands opens later in state 15.
                        world.addItemCount(fishType, 1);
                        setPendingAction(fishType, 1, 335, 716);
                        break;
                    case 2:
                        world.fulfillDream(26);
                        minigameObject.clearBurn();
                        break;
                    case 3:
                        minigameObject.clearOverflow();
                        break;
                }
                flag = true;
                break;

            case 3:
                if (minigameKind == 1) {
                    minigameObject.clearDirty();
                }
                selectUnit(minigameObject);

                // In minigameKind 2, a roll below 5 queues 805 and leaves flag false, so no follow-up
                // need starts.
                if (minigameKind == 2 && screen.getRandomPercent() < 5) {
                    queueAction(805);
                } else {
                    getPlayerSim().interrupt();
                    getPlayerSim().queueInteraction(8, null, 0, 0);
                    setState(5);
                    showMessageBox(755, 754);
                    flag = true;
                }
                break;

            case 4:
                if (minigameKind == 1) {
                    minigameObject.clearDirty();
                }
                // Quitting clears clockSkip, so the 20 × 1000 jump set in startMinigame never
                // happens. Success and failure keep it, and tickWorld applies it back in state 5.
                clockSkip = 0;
                selectUnit(minigameObject);
                getPlayerSim().interrupt();
                setState(5);
                showMessageBox(756, 754);
                flag = true;
                break;

            case 5:
                AppEngine.checkCondition(minigameKind == 0, "only cooking uses timeup state");
                // elapsed restarts here because handleQueueMode and updateSpawn wait for elapsed
                // to pass 3200 in the time-up steps.
                elapsed = 0;
                cardSprites[0].setSequence(641, 4);
                break;

            case 6:
                AppEngine.checkCondition(minigameKind == 0, "only cooking uses outro state");
                break;

            case 7: {
                AppEngine.checkCondition(minigameKind == 1, "only fishing uses intro state");
                Sim sim = getPlayerSim();
                sim.clearStateFlag(128);
                sim.setAppearance(22);
                break;
            }

            case 8: {
                AppEngine.checkCondition(minigameKind == 1, "only fishing uses outro state");
                Sim sim = getPlayerSim();
                sim.clearStateFlag(128);
                sim.setAppearance(isFishComplete() ? 26 : 23);
                break;
            }

            case 9:
                AppEngine.checkCondition(minigameKind == 3, "only cleaning uses timeup state");
                elapsed = 0;
                cardSprites[0].setSequence(641, 4);
                break;
        }

        // a finished cooking or fishing activity starts its follow-up need
        if (flag) {
            // Only cooking (minigameKind 0) and fishing (minigameKind 1) start a follow-up need.
            switch (minigameKind) {
                case 0:
                    world.fulfillDream(1);
                    break;
                case 1:
                    world.fulfillDream(0);
                    break;
            }
        }
    }


    /**
     * Debug page input. The selected row decides the action: rows 0 to 10 run fixed cheats, rows
     * 11 to 15 change a skill with the left and right presses, and later rows run their stored
     * cheat id.
     */
    private void handleDebugMenu(int flags, int button) {
        screen.moveSelection(debugMenu, flags);
        SimAgent world = this.world;
        int kind = debugMenu[2];

        if (isPressed(flags, button, 4128, 32027)) {
            switch (kind) {
                case 0:
                    world.addMoney(1000);
                    break;

                case 1:
                    world.applyCheat(0);
                    break;

                case 2:
                    world.applyCheat(1);
                    break;

                case 3:
                    world.applyCheat(2);
                    closePauseMenu();
                    break;

                case 4:
                    world.applyCheat(12);
                    closePauseMenu();
                    break;

                case 5: {
                    HouseObject[] objects = getObjects();

                    for(int k = 0; k < objects.length; k++) {
                        // Only objects with flag 67108864 that are not already in state 256 are
                        // triggered; the next row clears them again. Rows 7 and 8 do the same with
                        // flag 134217728 and state 512.
                        if (objects[k].hasFlag(67108864) && !objects[k].hasStateFlag(256)) {
                            objects[k].triggerBurn();
                        }
                    }

                    closePauseMenu();
                    break;
                }

                case 6: {
                    HouseObject[] objects = getObjects();

                    for(int k = 0; k < objects.length; k++) {
                        if (objects[k].hasFlag(67108864) && objects[k].hasStateFlag(256)) {
                            objects[k].clearBurn();
                        }
                    }

                    closePauseMenu();
                    break;
                }

                case 7: {
                    HouseObject[] objects = getObjects();

                    for(int k = 0; k < objects.length; k++) {
                        if (objects[k].hasFlag(134217728) && !objects[k].hasStateFlag(512)) {
                            objects[k].triggerOverflow();
                        }
                    }

                    closePauseMenu();
                    break;
                }

                case 8: {
                    HouseObject[] objects = getObjects();

                    for(int k = 0; k < objects.length; k++) {
                        if (objects[k].hasFlag(134217728) && objects[k].hasStateFlag(512)) {
                            objects[k].clearOverflow();
                        }
                    }

                    closePauseMenu();
                    break;
                }

                case 9:
                    world.applyCheat(24);
                    closePauseMenu();
                    break;

                case 10:
                    world.applyCheat(25);
                    closePauseMenu();
                    break;

                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    break;

                default:
                    // Menu items start at index 5 of debugMenu and index 2 holds the current
                    // selection. Kinds past 15 run the command stored in their own item.
                    world.applyCheat(debugMenu[kind + 5]);
                    closePauseMenu();
            }
        } else if (isPressed(flags, button, 98384, 0)) {
            // The direction comes from the 0x8010 bits of the key mask, and each direction applies
            // its own cheat id before the row label is rewritten with the new score.
            boolean pressed = (flags & 0x8010) != 0;
            if (kind == 11) {
                world.applyCheat(pressed ? 13 : 14);
                debugLabels[11] = AppEngine.newStringBuffer("< Cooking: " + world.skillScore(0) + " >");
            } else {
                // Rows 12 to 15 are reached by pre-incrementing row, so debugLabels share the same
                // index as kind.
                int row = 11 + 1;
                if (kind == row) {
                    world.applyCheat(pressed ? 15 : 16);
                    debugLabels[row] = AppEngine.newStringBuffer("< Cleaning: " + world.skillScore(1) + " >");
                } else if (kind == ++row) {
                    world.applyCheat(pressed ? 17 : 18);
                    debugLabels[row] = AppEngine.newStringBuffer("< Fishing: " + world.skillScore(2) + " >");
                } else if (kind == ++row) {
                    world.applyCheat(pressed ? 19 : 20);
                    debugLabels[row] = AppEngine.newStringBuffer("< Repairing: " + world.skillScore(3) + " >");
                } else if (kind == ++row) {
                    world.applyCheat(pressed ? 21 : 22);
                    debugLabels[row] = AppEngine.newStringBuffer("< Gardening: " + world.skillScore(4) + " >");
                }
            }
        } else if (isPressed(flags, button, 0, 4)) {
            closePauseMenu();
        }

    }


    /**
     * Plays a random sound from slots once accumulated delta passes limit. The count is idleTicks,
     * which tickSimStates also adds to, so each wait restarts from 0 after a sound.
     */
    private void tickSlots(int delta, int limit, int[] slots) {
        idleTicks += delta;
        if (idleTicks > limit) {
            idleTicks = 0;
            int index = screen.randomInRange(0, slots.length - 1);
            screen.getSound().play(slots[index], 1);
        }

    }


    /**
     * Starts a route piece at one end of a column's segment: false spawns frame 633 at the start,
     * true spawns frame 635 at the end. Positions go into the pool in 16.16.
     */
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

        int index = allocSlot(key, x << 16, y << 16, 20);
        if (index != -1) {
            // The tag packs direction and track: bit 0x10000 marks a piece moving from end to
            // start, and the low 16 bits hold the column. updateRunning unpacks both.
            cardPositions[index][2] = (flag ? 1 << 16 : 0) | slot;
        }

    }


    /**
     * Draws a three-part bar of width w, filled to the 16.16 fraction h. The clip keeps the middle
     * and right cap inside the fill. For example, w 100 with h 32768 and 4 px caps gives fullWidth
     * 50 and a middle of min(92, 46) = 46, with the right cap at x + 50.
     */
    private void drawBarSegment(Graphics graphics, int x, int y, int w, int h, int capLeft, int capRight, int mid, int style) {
        // These four save the clip rectangle in the order x, y, width, height, and the last line
        // restores it.
        int savedHeight = graphics.getClipX();
        int savedDepth = graphics.getClipY();
        int savedWidth = graphics.getClipWidth();
        int savedColor = graphics.getClipHeight();
        int fullWidth = FixedMath.mul(w, h);
        int leftW = SpriteAnim.getWidth(capLeft, style);
        int rightW = SpriteAnim.getWidth(capRight, style);
        int midW = Math.min(w - rightW - leftW, fullWidth - leftW);
        graphics.setClip(x + leftW, savedDepth, midW, savedColor);
        SpriteAnim.drawFrame(graphics, mid, style, x + leftW, y);
        graphics.setClip(x, savedDepth, leftW, savedColor);
        SpriteAnim.drawFrame(graphics, capLeft, style, x, y);
        graphics.setClip(x + leftW + midW, savedDepth, rightW, savedColor);
        SpriteAnim.drawFrame(graphics, capRight, style, midW + (leftW + x), y);
        graphics.setClip(savedHeight, savedDepth, savedWidth, savedColor);
    }


    /**
     * Draws one relation row: a bar of width + 1 with the state text centred on it. Persona flag 2
     * gives style 1, flag 1 style 3, and anything else style 2.
     */
    private void drawCareRow(Graphics graphics, int x, int y, int width, int slot, int fill, boolean flag) {
        int barWidth = width + 1;
        int careFlags = world.personaFlagsOf(slot);
        int style;
        if ((careFlags & 2) != 0) {
            style = 1;
        } else if ((careFlags & 1) != 0) {
            style = 3;
        } else {
            style = 2;
        }

        // With flag set, the whole bar is drawn in the row's style. Without it, the background
        // uses style 0 and the fill, in style + 3, covers only the fill fraction.
        drawBarSegment(graphics, x, y, barWidth, 65536, 668, 669, 667, flag ? style : 0);
        if (!flag) {
            drawBarSegment(graphics, x, y, barWidth, fill, 668, 669, 667, style + 3);
        }

        int icon = world.getStateTextId(slot);
        int iconX = x + (barWidth >> 1);
        int iconY = y + 3;
        int variant = flag ? 0 : 1;
        screen.drawTextById(icon, variant, iconX, iconY, 17);
    }


    /**
     * Draws the full-screen action mode picture centred on screen. Optional strings go at the
     * picture's fire points, and extra art depends on actionModeKind. In step 3 the top and bottom
     * texts are added.
     */
    private void drawPetPanel(Graphics graphics, int x, EncodedString top, EncodedString bottom) {
        AppEngine engine = screen;
        int w = engine.getScreenWidth();
        int h = engine.getScreenHeight();
        int kind = actionModeKind;
        int half = w >> 1;
        int halfH = (h >> 1) - 0;
        SpriteAnim.drawFrame(graphics, x, 0, half, halfH);
        int[] offs = scratch;
        if (top != null) {
            SpriteAnim.getFirePoint(offs, x, 0, 0);
            engine.drawStringAt(top, 1, half + offs[0], offs[1] + (halfH + 1), 17);
        }

        if (bottom != null) {
            SpriteAnim.getFirePoint(offs, x, 0, 1);
            engine.drawStringAt(bottom, 1, half + offs[0], offs[1] + (halfH + 1), 17);
        }

        if (kind == 8) {
            SpriteAnim.getFirePoint(offs, x, 0, 0);
            drawSmallIcon(graphics, half + offs[0], halfH + offs[1], 0, true, 0);
        } else if (kind == 5) {
            int stage = houseMap.getStageAnim();
            SpriteAnim.getFirePoint(offs, stage, 0, 1);
            SpriteAnim.drawFrame(graphics, stage, 0, half - offs[0], halfH - offs[1]);
        }

        if (actionModeStep == 3) {
            if (topIconId != -1) {
                // The top text sits halfway between the screen top and the picture's top edge,
                // lifted by 30. For example, h 320 and a 100 px picture give 160 - 55 - 30 = 75.
                int topY = halfH - (halfH - (SpriteAnim.getHeight(x, 0) >> 1) >> 1) - 30;
                if (kind != 3 && kind != 7) {
                    engine.drawCachedText( 0, topIconId, 1, innerWidth, half, topY, 17);
                } else {
                    engine.drawScrollerText(0, graphics, topIconId, 1, half, topY, 17);
                }
            }

            if (bottomIconId != -1) {
                // The bottom text sits halfway between the picture's lower edge and the screen
                // bottom. The same numbers give 320 - 55 = 265.
                int bottomY = h - 0 - (h - 0 - ((SpriteAnim.getHeight(x, 0) >> 1) + halfH) >> 1);
                engine.drawCachedText( 0, bottomIconId, 1, innerWidth, half, bottomY, 3);
            }
        }

    }


    /**
     * Fills the job panel. flag true describes the focused column and row (panel 9). flag false
     * describes the player's own job, panel 7, or panel 6 when there is none.
     */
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
            slot = world.jobOf(0);
            if (slot == -1) {
                stateId = 6;
            } else {
                row = world.rankOf(0);
                stateId = 7;
            }
        }

        int textId = 115;
        if (slot == -1) {
            if (flag) {
                textId = 628;
            }
        } else {
            AppEngine engine = screen;
            if (flag) {
                if (slot == world.jobOf(0)) {
                    textId = 630;
                } else {
                    textId = 629;
                }
            }

            setSlot(1, textId);
            setSlot(2, world.getJobNameId(slot));
            setSlot(3, world.getRankTitleId(slot, row));
            int rank = world.getRankPay(slot, row);
            EncodedString name = engine.nextBuffer();
            engine.appendNumber(rank);
            engine.setStringSlotRef(-9, name);
            setSlot(4, -9);
            int strangerSlot = world.getJobObjectType(slot);
            setSlot(5, houseMap.getObjectNameId(strangerSlot));
            setSlot(6, world.getSimNameId(world.getJobSim(slot)));
            int flags = world.getRankDayMask(slot, row);
            EncodedString flagsText = engine.nextBuffer();
            EncodedString header = engine.getStringSlot(27);
            int count = 0;

            int i;
            // The working days are joined in DAY_MASKS order with the text of string slot 27
            // between them. For example, a mask with two day bits gives day, separator, day.
            for(i = 0; i < SimAgent.DAY_MASKS.length; ++i) {
                if ((SimAgent.DAY_MASKS[i] & flags) != 0) {
                    if (count > 0) {
                        engine.appendText(header);
                    }

                    engine.appendTextById(SimAgent.DAY_TEXT_IDS[i]);
                    ++count;
                }
            }

            engine.setStringSlotRef(-8, flagsText);
            setSlot(7, -8);
            EncodedString costText = engine.nextBuffer();
            engine.appendNumber(world.getRankStart(slot, row));
            engine.appendTextById(662);
            engine.appendNumber(world.getRankEnd(slot, row));
            engine.setStringSlotRef(-7, costText);
            setSlot(8, -7);
            if (!flag) {
                EncodedString attendText = engine.nextBuffer();
                i = 0;

                // Only the player's own job lists these texts, which come from the same rank day
                // mask. With none, field 9 shows text 664.
                for(int j = 0; j < SimAgent.CHOICE_IDS.length; ++j) {
                    if ((SimAgent.CHOICE_IDS[j] & flags) != 0) {
                        engine.appendTextById(SimAgent.ATTEND_TEXT_IDS[j]);
                        ++i;
                    }
                }

                if (i > 0) {
                    engine.setStringSlotRef(-6, attendText);
                    setSlot(9, -6);
                } else {
                    setSlot(9, 664);
                }
            }
        }

        setSlot(1, textId);
        drawFullPanel(graphics, stateId);
    }


    private int findTargetId() {
        SimAgent world = this.world;
        // The cast relies on flag 16384 marking a Sim. With the object menu open and no busy state, a
        // missing hover gives -1 without checking talk.
        if (!busy && objectMenuOpen) {
            if (hoverItem != null && hoverItem.hasFlag(16384)) {
                return ((Sim)hoverItem).getLabelId();
            }
        } else if (world.isTalkTimerRunning()) {
            return world.getTalkTarget();
        }

        return -1;
    }


    /**
     * Opens the pause overlay. In minigame state 16 the list also offers 113, which runAction
     * turns into quitting the game.
     */
    private void openPauseMenu() {
        // Any open object menu and actions menu are closed first, so only one overlay is active.
        if (objectMenuOpen) {
            closeObjectMenu();
        }

        if (actionsMenuOpen) {
            closeActionsMenu();
        }

        // Held directions and the current sound are stopped so nothing keeps running under the
        // overlay.
        clearDirection();
        screen.getSound().stopCurrent();
        hasOverlay = true;
        // The pause list, not the sub-menu (debug, confirm) that was open when the overlay last closed.
        lastState = 0;
        if (state == 16) {
            AppEngine.initMenu(pauseMenu, 66, screen.getVisibleRows());
            AppEngine.appendMenuItem(pauseMenu, 113);
            AppEngine.appendMenuItem(pauseMenu, 67);
            AppEngine.appendMenuItem(pauseMenu, 60);
            AppEngine.appendMenuItem(pauseMenu, 61);
            AppEngine.appendMenuItem(pauseMenu, 70);
            AppEngine.appendMenuItem(pauseMenu, 72);
            AppEngine.appendMenuItem(pauseMenu, 74);
            AppEngine.appendMenuItem(pauseMenu, 76);
        } else {
            AppEngine.initMenu(pauseMenu, 66, screen.getVisibleRows());
            AppEngine.appendMenuItem(pauseMenu, 67);
            AppEngine.appendMenuItem(pauseMenu, 60);
            AppEngine.appendMenuItem(pauseMenu, 61);
            AppEngine.appendMenuItem(pauseMenu, 70);
            AppEngine.appendMenuItem(pauseMenu, 72);
            AppEngine.appendMenuItem(pauseMenu, 74);
            AppEngine.appendMenuItem(pauseMenu, 76);
        }

        // The list always opens on its first row.
        pauseMenu[2] = 0;
        updatePrompts();
    }


    private void closePauseMenu() {
        hasOverlay = false;
        updatePrompts();
    }


    /**
     * Builds the actions menu for the current situation. 113 appears only with a queued action,
     * 327 only when the world allows going to work, 328 outside mode 2, and 114 or 329 depending
     * on mode and house style. The info tabs follow, and 123 appears with cheats on.
     */
    private void openActionsMenu() {
        cleaningPending = false;
        if (objectMenuOpen) {
            closeObjectMenu();
        }

        clearDirection();
        screen.getSound().stopCurrent();
        short[] menu = actionsMenu;
        actionsMenuOpen = true;
        AppEngine.initMenu(menu, 957, screen.getVisibleRows());
        if (queueCount > 0) {
            AppEngine.appendMenuItem(menu, 113);
        }

        if (world.canGoToWork(null, 0)) {
            AppEngine.appendMenuItem(menu, 327);
        }

        if (!isInMode2()) {
            AppEngine.appendMenuItem(menu, 328);
        }

        if (!isInMode2() && houseMap.getStyleId() == 0) {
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

        updatePrompts();
    }


    private void closeActionsMenu() {
        actionsMenuOpen = false;
        updatePrompts();
    }


    private void closeMessage() {
        messageOpen = false;
        updatePrompts();
    }


    /**
     * All list setups pass a row height of 49, the same ITEM_W that the row drawers use, with the
     * row to open on as the last argument.
     */
    private void listCatalogue() {
        setListState(houseMap.getCatalogCount(), 49, 0);
    }


    private void refreshMode() {
        int mode = getSelectedSlotId();
        // loadedSlotId caches the last slot, so sound and frames reload only when the selection
        // changes.
        if (mode != loadedSlotId) {
            loadedSlotId = mode;
            AppEngine engine = screen;
            // Bank 1 frames are unloaded for both palette bits (98304 is 32768 | 65536) before
            // loading with the one that fits the new sim.
            engine.unloadAnimFrames(98304, 1);
            int palette = world.getPersonaSlot(mode, 0) == 0 ? 32768 : 65536;
            houseMap.applyPalette(mode, animX, animY);
            engine.loadAllAnimFrames(palette, animX, animY, 1);
        }

    }


    private void listKnownSims() {
        setListState(world.getKnownSimCount(), 49, defaultIndex);
    }


    private void listDreamSlots() {
        setListState(4, 49, -1);
    }


    private void listBuffs() {
        setListState(world.getNeedCount(), 49, -1);
    }


    private void showSickIcon() {
        setListState(world.getFixedValue(), 49, -1);
    }


    /**
     * Coming back from tab 10 reopens the owned list on the row saved by listItemParts, because
     * setInfoTab calls this before infoTab changes.
     */
    private void listOwnedItems() {
        int icon = infoTab == 10 ? ownedItemRow : 0;
        setListState(world.getOwnedItemTypeCount(), 49, icon);
    }


    /**
     * The row is saved before the list is replaced, so the owned list can reopen on it later.
     */
    private void listItemParts() {
        ownedItemRow = getSelectedIndex();
        partsTypeIndex = houseMap.indexOfRecipeFor(selectedOwnedItem());
        setListState(houseMap.getIngredientCount(partsTypeIndex), 49, -1);
    }


    private int selectedOwnedItem() {
        return world.getOwnedItem(getSelectedIndex());
    }


    /**
     * Shows the dream result text and opens state 14, where handleCloseTouch can accept the dream.
     * Text 545 is used when no dream slot is free and 544 otherwise.
     */
    private void startRepair() {
        // messageOpen is cleared before the result is shown.
        closeMessage();
        screen.vibrate();
        int icon = !world.hasFreeDreamSlot() ? 545 : 544;
        screen.layoutText(icon, 1, panelWidth);
        setState(14);
    }


    /**
     * Called before every queued or popped action, so the help idle count restarts with each
     * command and the player sim's autonomy flags are cleared.
     */
    private void resetHold() {
        idleTicks = 0;
        getPlayerSim().clearFlags();
    }


    /**
     * Returns a random object carrying flag 2048, or null. The assertion limits the list to 257
     * objects because the visiting order below is taken modulo 257.
     */
    private HouseObject pickTarget() {
        HouseObject[] objects = getObjects();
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
                // 1543 leaves 1 and 3571 leaves 230 modulo 257, so each step adds 230 modulo 257
                // and every value comes round before one repeats. For example, 5 goes to 235 and
                // then to 208. Values past the list end are stepped over.
                index = (index * 1543 + 3571) % 257;
            } while(index >= objects.length);
        }

        target = null;
        return target;
    }


    /**
     * Empties the three-slot queue, allocating it on first use.
     */
    private void clearQueue() {
        queueCount = 0;
        if (queuedActions == null) {
            queuedActions = new int[3];
            queuedObjects = new HouseObject[3];
            queuedX = new int[3];
            queuedY = new int[3];
        }

        AppEngine.fillInts(queuedActions, -1);
        AppEngine.fillObjects(queuedObjects, null);
    }


    /**
     * Keeps the queue in step with the player sim. When the sim goes idle, the head entry, the
     * finished action, is dropped, the rest move down, and the new head is started.
     */
    private void updateQueue() {
        Sim occupant = getPlayerSim();
        int[] ids = queuedActions;
        HouseObject[] queued = queuedObjects;
        if (queueCount > 0) {
            if (occupant.isIdleState()) {
                --queueCount;

                // The shift copies all three slots whatever the count; the freed last slot is then
                // cleared.
                for(int i = 0; i < 2; ++i) {
                    ids[i] = ids[i + 1];
                    queued[i] = queued[i + 1];
                    queuedX[i] = queuedX[i + 1];
                    queuedY[i] = queuedY[i + 1];
                }

                queued[queueCount] = null;
                if (queueCount > 0) {
                    broadcastAction(ids[0], queued[0], queuedX[0], queuedY[0]);
                }
            } else if (ids[0] != occupant.getActionId()) {
                int animId = occupant.getActionId();
                if ((world.getActionFlags(animId) & 262144) == 0) {
                    ids[0] = animId;
                    queued[0] = occupant.getTarget();
                }
            }
        } else {
            int animId = occupant.getActionId();
            if ((world.getActionFlags(animId) & 262144) == 0) {
                ids[0] = occupant.getActionId();
                queued[0] = occupant.getTarget();
                queueCount = 1;
            }
        }

    }


    /**
     * Drops the newest queued action. Dropping the last one interrupts the sim, since entry 0 is
     * the one running.
     */
    private void popQueue() {
        resetHold();
        if (queueCount > 0) {
            --queueCount;
            queuedObjects[queueCount] = null;
            if (queueCount == 0) {
                getPlayerSim().interrupt();
            }
        }

    }


    private void handleInviteChoice() {
        // Items start at index 5, and commandArgs runs parallel to objectMenu.
        int index = objectMenu[2] + 5;
        short value = commandArgs[index];
        short action = objectMenu[index];
        if (action == 309 || action == 308) {
            selectedOption = objectMenu[2];
            cancelled = true;
            world.buildInviteMenu(objectMenu, commandArgs, value);
            // Slot 4 is written back after the card is applied, so it keeps menuRows whatever
            // applyCardA stored there.
            objectMenu[4] = menuRows;
            if (objectMenu[0] == 0) {
                closeMenus();
                showMessageBox(761, 760);
            }
        } else {
            closeMenus();
            int sim = world.indexOfSimName(action);
            queueAction(value, focusActor, sim, 0);
        }

    }


    /**
     * Same flow as handleInviteChoice for the 284 table: an empty table closes with message 783,
     * and a choice queues its action with the item index.
     */
    private void handleUseItemChoice() {
        int index = objectMenu[2] + 5;
        short value = commandArgs[index];
        short action = objectMenu[index];
        if (action == 284) {
            selectedOption = objectMenu[2];
            cancelled = true;
            world.buildUsableItemMenu(objectMenu, commandArgs, value);
            objectMenu[4] = menuRows;
            if (objectMenu[0] == 0) {
                closeMenus();
                showMessageBox(783, 782);
            }
        } else {
            closeMenus();
            int slot = houseMap.indexOfItemName(action);
            queueAction(value, focusActor, slot, 0);
        }

    }


    /**
     * Same flow for the 300 table: an empty table closes with message 781, and a choice queues its
     * action with the recipe index.
     */
    private void handleGiftChoice() {
        int index = objectMenu[2] + 5;
        short value = commandArgs[index];
        short action = objectMenu[index];
        if (action == 300) {
            selectedOption = objectMenu[2];
            cancelled = true;
            world.buildGiftMenu(objectMenu, commandArgs, value);
            objectMenu[4] = menuRows;
            if (objectMenu[0] == 0) {
                closeMenus();
                showMessageBox(781, 780);
            }
        } else {
            closeMenus();
            int slot = houseMap.indexOfRecipeName(action);
            queueAction(value, focusActor, slot, 0);
        }

    }


    /**
     * Clears the tickers 638 and 639 that tickWorld raises, but only if one of them is still
     * showing.
     */
    private void clearFocus() {
        clearTicker(639);
        clearTicker(638);
    }


    /**
     * Leaves action mode. The action images are unloaded, in mode 2 without bit 0x1000000, and
     * then the mode's kind chooses where to go. Kind 0 requests scene 1, and kind 3 shows message
     * 804 and goes back to step 2 while a dream slot is free.
     */
    private void endActionMode() {
        int value = isInMode2() ? 0x7f80000 & 0xfeffffff : 133693440;
        screen.unloadAnimFrames(value, -1);
        switch (actionModeKind) {
            case 0:
                screen.requestScene(1, -1);
                break;

            case 2:
                setState(5);
                break;

            case 3:
                if (world.hasFreeDreamSlot()) {
                    showMessageBox(804, 816);
                    setActionModeStep(2);
                } else {
                    setState(5);
                }
                break;

            case 5:
                if (houseMap.isMaxUpgrade()) {
                    world.fulfillDream(63);
                }

                setState(5);
                break;

            default:
                setState(5);
        }

    }


    /**
     * Per-frame update of minigame state 16; the argument is the frame delta. The player sim and
     * the minigame object tick every frame.
     */
    private void handleKey(int key) {
        // Input is ignored entirely while an overlay or a message is shown.
        if (!hasOverlay && !messageOpen) {
            getPlayerSim().tick(key);
            minigameObject.tick(key);
            setActorStateForType(key, 7);
            if (minigameStep == 0) {
                moveCamera(key);
                // A completed action clears the selected unit before the next state is chosen from
                // minigameKind.
                if (cameraSettled) {
                    selectUnit(null);
                    setMinigameStep(minigameKind == 1 ? 7 : 1);
                }
            } else {
                switch (minigameKind) {
                    case 0:
                        handleQueueMode(key);
                        break;

                    case 1:
                        updatePump(key);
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
     * Per-frame cooking update. Step 5 waits 3200 on the time-up sprite, and step 6 waits for the
     * fail sprite to finish. Otherwise time advances, each cell grows, and a cell ending up too
     * full or too empty fails the game.
     */
    private void handleQueueMode(int key) {
        advanceVillagers(key, cellCount);
        if (minigameStep == 5) {
            cardSprites[0].update(key);
            if (elapsed > 3200) {
                setMinigameStep(2);
            }
        } else if (minigameStep == 6) {
            if (!cardSprites[focusIndex].isPlaying()) {
                setMinigameStep(3);
            }
        } else {
            barValue += key;
            if (barValue > barMax) {
                setMinigameStep(5);
            } else {
                int x = viewX + (viewWidth >> 1);
                int stepX = SpriteAnim.getWidth(617, 0);
                int stepY = SpriteAnim.getHeight(618, 0);
                int startX = x - (cellCount * stepX >> 1) + (stepX >> 1);
                int startY = stepY + (boardTop + boardBottom) >> 1;
                int[] pos = tmpPos;

                int value;
                for(int i = 0; i < cellCount; ++i) {
                    value = barPos[i];
                    if (value > 0) {
                        // Only cells above 0 grow. At decayRate 655 and delta 50 a cell gains
                        // 32750, about 0.5, per frame, and a cell pressed down to 0 stays there.
                        value += decayRate * key;
                        barPos[i] = value;
                    }

                    int frameA;
                    int frameB;
                    // Up to 100.0 the frames follow the value: below 25 frames 29 and 621, below
                    // 75 frames 30 and 620, otherwise 31 and 621.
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
                        // When the cell sprite's update reports true and it has a fire point, an
                        // effect (sequence 42) is placed there from the pool.
                        if (sprite.update(key) && sprite.getFirePoint(pos, 0)) {
                            allocSlot(42, pos[0] + startX, pos[1] + startY, 16);
                        }

                        cardSprites[cellCount + i].setSequence(frameB, 4);
                    }

                    barLevel[i] = stepToward(barLevel[i], value, key, 8);
                    // The game fails if a cell passes 100.0 or its shown level falls below 1.0, so
                    // both overfilling and letting a cell empty out fail it. focusIndex keeps the
                    // fail sprite's slot for step 6.
                    if (value > 6553600 || barLevel[i] < 65536) {
                        SpriteAnim.getFirePoint(pos, 618, 0, 0);
                        focusIndex = allocSlot(616, pos[0] + startX, pos[1] + startY, 16);
                        screen.vibrate();
                        setMinigameStep(6);
                    }

                    startX += stepX;
                }

            }
        }
    }


	/**
	 * Pans the map by a drag step. The cursor moves against the finger: dragging 30 px to the
	 * right moves scrollX 30 px to the left. The touch hold and target are reset, so the drag does
	 * not count as a tap.
	 */
	private void dragTo(int x, int y) {
		int dx = x - drawY;
		int dy = y - footY;
		if (dx > 0) {
			dragL = true;
		}

		if (dx < 0) {
			dragR = true;
		}

		if (dy > 0) {
			dragU = true;
		}

		if (dy < 0) {
			dragD = true;
		}

		drawY = x;
		footY = y;
		touchHoldTime = 0;
		touchTarget = null;
		// Both coordinates are dropped to whole pixels before the step is applied, so any
		// fractional part of the scroll is lost on each drag.
		int newX = (scrollX >> 16) - dx;
		int newY = (scrollY >> 16) - dy;
		scrollX = newX << 16;
		scrollY = newY << 16;
	}


	/**
	 * Per-frame fishing update. Steps 7 and 8 wait for the sim's intro or outro animation. In
	 * play, the bar follows the held keys, the meter rises while the bar is near the fish, and the
	 * fish swings between points chosen by pickFishSwing.
	 */
	private void updatePump(int delta) {
		Sim sim = getPlayerSim();
		if (minigameStep == 7) {
			if (!sim.isBaseSpritePlaying()) {
				setMinigameStep(1);
			}
		} else if (minigameStep == 8) {
			if (!sim.isBaseSpritePlaying()) {
				setMinigameStep(isFishComplete() ? 2 : 3);
			}
		} else {
			int move;
			if (leftHeld) {
				move = 0 - delta;
			} else {
				move = 0;
			}

			if (rightHeld) {
				move += delta;
			}

			if (move != 0) {
				// The bar moves 131 per unit of delta, about 0.1 at delta 50, and stays between 0
				// and 2.0.
				fishPhase = Math.max(Math.min(move * 131 + fishPhase, 131072), 0);
			}

			fishSound.update(delta);
			iconAlt.update(delta);
			if (dragDistance >= 65536) {
				if (!fishSound.isPlaying()) {
					setMinigameStep(8);
					return;
				}
			} else {
				// The meter changes by a fixed amount per call, not per delta: +262 near the fish
				// and -131 away. From 0, catching takes 251 calls near the fish and losing takes
				// 126 calls away.
				dragDistance = (isFishNearTarget() ? 262 : -131) + dragDistance;
				if (dragDistance <= -16384) {
					screen.vibrate();
					setMinigameStep(8);
					return;
				}

				if (dragDistance >= 65536) {
					dragDistance = 65535;
				}

				// Above half dragDistance (32768) the pump, and below it the basin, switch to their
				// high variants.
				int sequence = dragDistance > 32768 ? 625 : 624;
				fishSound.setSequence(sequence, 4);
			}

			if (dragDistance > -16384 && dragDistance < 65536) {
				boolean falling;
				if (limit < swingFrom) {
					falling = true;
				} else {
					falling = false;
				}

				// Direction is fixed by swingFrom versus limit. An overshoot snaps to
				// limit and calls onTargetReached.
				int step = falling ? -delta : delta;
				// The fish moves fishSize per unit of delta. For example, fish 30 (size 32) at
				// delta 50 moves 1600 per frame.
				fishPhaseNext = step * fishSize + fishPhaseNext;
				if ((falling && fishPhaseNext < limit) || (!falling && fishPhaseNext > limit)) {
					fishPhaseNext = limit;
					pickFishSwing();
				}
			}

			int basinState = dragDistance > 32768 ? 25 : 24;
			sim.clearStateFlag(128);
			sim.setAppearance(basinState);
		}
	}


	/**
	 * Resets bank loading for a new scene. In mode 2 the banks are left untouched.
	 */
	private void initAssets() {
		loadingBank = 0;
		loadingSim = 0;
		pendingSimLoads = 0;
		logMessage("initSimAssets");
		if (!isInMode2()) {
			if (bankSims == null) {
				bankSims = new byte[4];
			}

			// -1 marks an empty slot in bankSims, and checkAssets searches for it.
			AppEngine.fillBytes(bankSims, -1);
		}
	}


	/**
	 * Reads resource index as four routes, each a length byte followed by that many direction
	 * bytes, and then four lane bytes into routeBytes. On a read error both arrays are set to
	 * null.
	 */
	private void loadSimData(int index) {
		DataInputStream is = new DataInputStream(screen.getLoader().openResource(index));
		try {
			byte[][] routes = new byte[4][];
			int bytesRead = 0;
			for (int i = 0; i < 4; i++) {
				byte len = is.readByte();
				bytesRead++;
				byte[] arr = new byte[len];
				for (int j = 0; j < len; j++) {
					arr[j] = is.readByte();
					bytesRead++;
				}

				routes[i] = arr;
			}

			this.routes = routes;
			if (routeBytes == null) {
				routeBytes = new byte[4];
			}

			byte[] types = routeBytes;
			for (int i = 0; i < 4; i++) {
				types[i] = is.readByte();
				bytesRead++;
			}
		} catch (IOException e) {
			this.routes = null;
			routeBytes = null;
		}

	}


	/**
	 * Starts loading the first bank whose sim has no draw id yet. Its palette is prepared into
	 * animX and animY and the engine animation is reset; finishLoad completes the load.
	 */
	private void loadNextSim() {
		for (int i = 0; i < 4; i++) {
			byte simId = bankSims[i];
			if (simId == -1 || findSimByTag(simId).getDrawId() != -1) {
				continue;
			}

			loadingBank = i;
			loadingSim = simId;
			houseMap.applyPalette(simId, animX, animY);
			screen.resetAnim();
			return;
		}

		AppEngine.checkCondition(false, "shouldn't get to here");
	}


	/**
	 * Per-frame route game update. The marker cycles and fires pieces, the player moves it with up
	 * and down, and every moving piece advances along its track. Pieces spawn on a timer, and the
	 * game ends when a piece reaches the far end or when all pieces are gone after the last spawn.
	 */
	private void updateRunning(int delta) {
		switch (minigameStep) {
			case 1:
				{
					tileSlot.update(delta);
					int bonus = world.getSkillRankTextId(3) / 5;
					// Each time the marker's sequence ends it restarts with 631 and fires a piece
					// from the marker's lane, so a press that plays 632 schedules one shot.
					if (!tileSlot.isPlaying()) {
						tileSlot.setSequence(631, 20);
						startRouteStep();
					}

					advanceVillagers(delta, 1);
					if (tileSlot.isLooping()) {
						// The paddle moves 98 per unit of delta and stays within 0..131072, and
						// moves only while tileSlot loops.
						int position = ((downHeld ? 98 : 0) + (upHeld ? -98 : 0)) * delta + heat;
						if (position < 0) {
							position = 0;
						} else if (position > 131072) {
							position = 131072;
						}

						int width = SpriteAnim.getWidth(637, 0) / rates[0];
						heat = position;
					}

					boolean anyPlaying = false;
					for (int piece = 1; piece < 24; piece++) {
						FrameSequencer anim = cardSprites[piece];
						if (anim.isPlaying()) {
							anyPlaying = true;
							int[] data = cardPositions[piece];
							int trackInfo = data[2];
							if (trackInfo != -1) {
								boolean reversed = ((trackInfo & 0x10000) != 0);
								// Pieces with the reversed bit run from the segment's end back to
								// its start, so start and end are swapped here.
								int track = trackInfo & 0xffff;
								short[] segment = layoutTable[track];
								int startX;
								int targetY;
								int endX;
								int startY;
								if (reversed) {
									startX = segment[2] << 16;
									startY = segment[3] << 16;
									endX = segment[0] << 16;
									targetY = segment[1] << 16;
								} else {
									startX = segment[0] << 16;
									startY = segment[1] << 16;
									endX = segment[2] << 16;
									targetY = segment[3] << 16;
								}

								// Starts as the turning column, ends as the piece's new x.
								int targetX = segment[4] << 16;
								int x = data[0];
								int y = data[1];
								int dirX;
								int dirY;
								// A piece on the turn column moves vertically toward the end y.
								// Anywhere else it moves horizontally toward the end x.
								if (x == targetX) {
									dirX = 0;
									dirY = FixedMath.sign(targetY - startY);
								} else {
									dirX = FixedMath.sign(endX - startX);
									dirY = 0;
								}

								// Speed is 655, about 0.01 px, per unit of delta, raised by half
								// the bonus in 16.16. Delta 50 with no bonus gives about 0.5 px
								// per frame.
								int speed = FixedMath.mul(delta * 655, (bonus >> 1) + 65536);
								int nextX = dirX * speed + x;
								int nextY = speed * dirY + y;
								// Crossing the turn column stops the piece on it, keeping y, so
								// the next frame moves it vertically.
								if ((dirX > 0 && x < targetX && nextX > targetX) || (dirX < 0 && x > targetX && nextX < targetX)) {
									targetY = nextY;
								} else {
									// A piece that reaches the far end fails the game: its sprite
									// stops and step 3 starts at once.
									if ((dirX > 0 && x < endX && nextX >= endX) || (dirX < 0 && x > endX && nextX <= endX)) {
										anim.setPlaying(false);
										screen.vibrate();
										setMinigameStep(3);
										return;
									}

									if ((dirY > 0 && y < targetY && nextY >= targetY) || (dirY < 0 && y > targetY && nextY <= targetY)) {
										// Reaching the end y moves the piece one raw unit off the
										// turn column in its travel direction, so the next frame
										// is horizontal again.
										targetX += FixedMath.sign(endX - startX);
									} else {
										targetY = nextY;
										targetX = nextX;
									}
								}

								for (int other = 1; other < 24; other++) {
									FrameSequencer otherAnim = cardSprites[other];
									if (other != piece && otherAnim.isPlaying()) {
										int[] otherData = cardPositions[other];
										// Two pieces on the same column within 3.0 px of each
										// other (by summed x and y distance) both stop. The moving
										// one plays 636 and both tags become -1.
										if ((otherData[2] & 0xffff) == track
												&& Math.abs(otherData[0] - targetX) + Math.abs(otherData[1] - targetY) < 196608) {
											anim.setSequence(636, 16);
											data[2] = -1;
											otherAnim.setPlaying(false);
											otherData[2] = -1;
										}
									}
								}

								data[0] = targetX;
								data[1] = targetY;
							}
						}
					}

					if (spawnCount > 0) {
						spawnTimer -= delta;
						if (spawnTimer <= 0) {
							setSlotMark(screen.randomInRange(0, columnCount - 1), false);
							spawnCount--;
							barValue++;
							// The next spawn comes after 3000 plus a random part up to 5000,
							// reduced by half the bonus. No bonus gives 3000 to 8000.
							spawnTimer = screen.randomInRange(0, ((65536 - (bonus >> 1)) * 5000) >> 16) + 3000;
						}
						break;
					}

					// Success is checked only once every piece has spawned and no pool sprite from
					// slot 1 on is playing.
					if (!anyPlaying) {
						setMinigameStep(2);
					}
					break;
				}
			default:
				break;
		}
	}


	/**
	 * Index of the first free bank, or -1 when all four hold a sim.
	 */
	private int checkAssets() {
		return AppEngine.indexOf(-1, bankSims);
	}


	/**
	 * Per-frame board game update. The cursor moves with held keys plus a drift, the nearest piece
	 * within 30 px is tracked, and the game ends in step 9 when every piece is cleared or the time
	 * runs out.
	 */
	private void updateSpawn(int delta) {
		switch (minigameStep) {
			case 1:
				{
					advanceVillagers(delta, 2);
					bobberSprite.update(delta);
					if (!bobberSprite.isPlaying()) {
						bobberSprite.setSequence(612, 20);
						rushSprite(lastPull);
					}

					// The cursor moves 229 per unit of delta on each held axis, about 0.17 of the
					// 8.0 range at delta 50, and stays within 0 to 8.0.
					int moveX = ((rightHeld ? 229 : 0) + (leftHeld ? -229 : 0)) * delta;
					int moveY = ((downHeld ? 229 : 0) + (upHeld ? -229 : 0)) * delta;
					cursorRow = Math.max(0, Math.min(524288, moveX + cursorRow));
					cursorCol = Math.max(0, Math.min(524288, moveY + cursorCol));
					wobbleTimeX += delta;
					wobbleTimeY += delta;
					// The drift periods are wobblePeriod times 1966 and 1638 in 16.16, so x and y
					// run out of phase. Each offset eases up over the first half of its period and
					// back down over the second, centred by subtracting half the amount.
					int periodX = FixedMath.mul(wobblePeriod, 1966);
					int periodY = FixedMath.mul(wobblePeriod, 1638);
					if (wobbleTimeX > periodX) {
						wobbleTimeX = 0;
					}

					if (wobbleTimeX > (periodX >> 1)) {
						int t = FixedMath.smoothstep((periodX >> 1), periodX, wobbleTimeX);
						wobbleX = wobbleAmount - FixedMath.mul(t, wobbleAmount);
					} else {
						wobbleX = FixedMath.mul(FixedMath.smoothstep(0, (periodX >> 1), wobbleTimeX), wobbleAmount);
					}

					wobbleX -= (wobbleAmount >> 1);
					if (wobbleTimeY > periodY) {
						wobbleTimeY = 0;
					}

					if (wobbleTimeY > (periodY >> 1)) {
						int t = FixedMath.smoothstep((periodY >> 1), periodY, wobbleTimeY);
						wobbleY = wobbleAmount - FixedMath.mul(t, wobbleAmount);
					} else {
						wobbleY = FixedMath.mul(FixedMath.smoothstep(0, (periodY >> 1), wobbleTimeY), wobbleAmount);
					}

					wobbleY -= (wobbleAmount >> 1);
					int tileWidth = SpriteAnim.getWidth(610, 0);
					int gridX = cursorRow + wobbleX >> 3;
					int gridY = cursorCol + wobbleY >> 3;
					// The aim point is in board pixels, the same units that initRepairing used for
					// the piece positions.
					int aimX = FixedMath.mul(gridX, (tileWidth * 4));
					int aimY = FixedMath.mul(gridY, (tileWidth * 4));
					int bestDist = -1;
					int best = -1;
					boolean allCleared = true;
					for (int piece = 2; piece < 24; piece++) {
						int[] data = cardPositions[piece];
						if (data[2] != -1) {
							int dx = data[0] - aimX;
							int dy = data[1] - aimY;
							int dist = dx * dx + dy * dy;
							if (best != -1 && dist >= bestDist) {
								allCleared = false;
							} else {
								bestDist = dist;
								best = piece;
								allCleared = false;
							}
						}
					}

					// 900 is 30 squared, so a piece counts as in reach only within 30 px of the
					// aim point.
					lastPull = (bestDist > 900 ? -1 : best);
					if (lastPull != -1) {
						// While a piece is in reach, a press and release of code 16 are pushed
						// every frame, which onTouchCleaning can treat as a scrub press.
						screen.pushKeyPress(16);
						screen.pushKeyRelease(16);
					}

					if (allCleared) {
						setMinigameStep(9);
						break;
					}

					barValue += delta;
					if (barValue > barMax) {
						screen.vibrate();
						setMinigameStep(9);
					}
					break;
				}
			case 9:
				{
					advanceVillagers(delta, 2);
					cardSprites[0].update(delta);
					if (elapsed > 3200) {
						// After the 3200 time-up display, finishing within barMax is a success and
						// running over is a failure.
						if (barValue <= barMax) {
							setMinigameStep(2);
							break;
						}

						setMinigameStep(3);
					}
					break;
				}
			default:
				break;
		}
	}


	/**
	 * Completes the bank load started by loadNextSim, once loadAnimFrames reports the frames are
	 * in. It loads the sim's image into the bank, gives the sim its draw id, counts the load down
	 * and starts the next pending one.
	 */
	private void finishLoad() {
		AppEngine engine = screen;
		SimAgent world = this.world;
		int slot = loadingBank;
		int simId = loadingSim;
		// Persona slot 0 selects the frame set (512 or 256), the same choice removeUnit makes when
		// it unloads with 0x200 or 0x100.
		int quality = world.getPersonaSlot(simId, 0) == 0 ? 512 : 256;
		AppEngine.flushDisplay();
		if (engine.loadAnimFrames(quality, animX, animY, slot)) {
			int spriteId = getSimSpriteId(simId);
			SpriteAnim.loadImageWithPoints(engine.getLoader(), spriteId, animX, animY, slot);
			findSimByTag(simId).setDrawId(slot);
			loadingSim = -1;
			loadingBank = slot + 1;
			pendingSimLoads--;
			// Sim slot 0 also gets its own animation set in bank 0 through loadFirstSimAnims.
			if (simId == 0) {
				loadFirstSimAnims();
			}

			logMessage("finished loading sim");
			if (pendingSimLoads > 0) {
				logMessage("loading next sim");
				loadNextSim();
			}
		}
	}


	/**
	 * Advances a board piece to its next frame. After the last frame of 613 it plays 614 and its
	 * tag becomes -1, which removes it from the search in updateSpawn. For example, with three
	 * frames the tag goes 0, 1, 2, then -1.
	 */
	private void rushSprite(int sel) {
		if (sel != -1) {
			int[] data = cardPositions[sel];
			int stage = data[2] + 1;
			if (stage >= SpriteAnim.getFrameCount(613)) {
				cardSprites[sel].setSequence(614, 16);
				stage = -1;
			}

			data[2] = stage;
		}
	}


	/** Every sim's own sheet is image 80, recoloured into the sim's bank. */
	private int getSimSpriteId(int simId) {
		return 80;
	}


	private void loadFirstSimAnims() {
		houseMap.applyPalette(0, animX, animY);
		int size = world.getPersonaSlot(0, 0) == 0 ? 4096 : 8192;
		screen.loadAllAnimFrames(size, animX, animY, 0);
	}


	/**
	 * Changes the shop step. 0 fills the item list for pickIndex, and 1 returns to state 5.
	 */
	private void setMenuAction(int action) {
		menuAction = action;
		switch (action) {
			case 0:
				openSelectedMenu();
				break;
			case 1:
				setState(5);
				break;
			default:
				break;
		}

		updatePrompts();
	}


	/**
	 * Merges held keys and drag flags into one mask of bits 2, 4, 8 and 16. drawQueue only tests
	 * it for nonzero to restart the arrow timer.
	 */
	private int getInputFlags() {
		int flags = 0;
		if (leftHeld) {
			flags |= 2;
		}

		if (rightHeld) {
			flags |= 4;
		}

		if (upHeld) {
			flags |= 8;
		}

		if (downHeld) {
			flags |= 16;
		}

		if (dragL) {
			flags |= 2;
		}

		if (dragR) {
			flags |= 4;
		}

		if (dragU) {
			flags |= 8;
		}

		if (dragD) {
			flags |= 16;
		}

		return flags;
	}


	/**
	 * Sets the shop amount, clamped from -owned (or 0 when the item has no sell price) up to the
	 * most that fits, is affordable and is within the stack limit. For example, stack 10, owned 4,
	 * money 50 and price 20 give a range of -4 to 2, so 5 becomes 2.
	 */
	private void setShopAmount(int delta) {
		SimAgent world = this.world;
		House houseMap = this.houseMap;
		int item = houseMap.getShopItem(pickIndex, getSelectedIndex());
		int money = world.getMoney();
		int buyPrice = houseMap.getItemBuyPrice(item);
		int sellPrice = houseMap.getItemSellPrice(item);
		// An item with no buy price gets an upper limit of 0, so it can only be sold.
		int maxAmount = buyPrice <= 0 ? 0 : Math.min(Math.min(houseMap.getItemMaxStack(item) - world.itemCount(item), money / buyPrice), houseMap.getItemMaxStack(item));
		pickDelta = FixedMath.clamp(delta, sellPrice <= 0 ? 0 : -world.itemCount(item), maxAmount);
		updatePrompts();
	}


	// Picks the soft key prompts for the current overlay or screen state.
	private void updatePrompts() {
		int leftPrompt;
		int rightPrompt;
		// Order matters: a popup wins, then the object menu, the actions menu and confirm mode (unless busy), then
		// the message, then gadgets, and finally the screen state.
		if (hasOverlay) {
			// Pages 1 to 4 of the pause overlay are confirmation panels and get the second pair;
			// the list and the debug page use the menu pair.
			if (lastState != 1 && lastState != 2 && lastState != 3 && lastState != 4) {
				leftPrompt = 4;
				rightPrompt = 16;
			} else {
				leftPrompt = 512;
				rightPrompt = 256;
			}
		} else if (!busy && objectMenuOpen) {
			leftPrompt = 4;
			rightPrompt = 16;
		} else if (!busy && actionsMenuOpen) {
			leftPrompt = 4;
			rightPrompt = 16;
		} else if (messageOpen) {
			leftPrompt = 0;
			rightPrompt = 8;
		} else if (confirmOpen) {
			leftPrompt = 4;
			rightPrompt = 16;
		} else {
			switch (state) {
				case 3:
					leftPrompt = 512;
					rightPrompt = 256;
					break;
				case 5:
					leftPrompt = 1;
					rightPrompt = 1024;
					break;
				case 6:
					leftPrompt = 0;
					rightPrompt = 0;
					break;
				case 7:
					switch (buildPhase) {
						case 1:
							leftPrompt = 4;
							rightPrompt = 16;
							break;
						case 2:
							leftPrompt = 4;
							rightPrompt = 16;
							break;
						case 3:
						case 7:
						case 8:
							leftPrompt = 0;
							rightPrompt = 8;
							break;
						case 4:
						case 11:
							leftPrompt = 4;
							rightPrompt = 2048;
							break;
						case 5:
						case 9:
							leftPrompt = 512;
							rightPrompt = 256;
							break;
						case 6:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
						case 10:
							// The upgrade offer shows the confirm pair only when the money covers
							// the cost, matching the check in handleConfirmTouch.
							if (houseMap.getUpgradeCost() <= world.getMoney()) {
								leftPrompt = 512;
								rightPrompt = 256;
							} else {
								leftPrompt = 0;
								rightPrompt = 8;
							}
							break;
						default:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
					}
					break;
				case 8:
					switch (infoTab) {
						case 0:
							leftPrompt = 4;
							rightPrompt = world.getKnownSimCount() > 0 ? 16 : 0;
							break;
						case 1:
						case 2:
						case 4:
						case 5:
						case 9:
						case 10:
							leftPrompt = 4;
							rightPrompt = 0;
							break;
						case 3:
							if (world.getActiveDream() != -1 && world.hasFreeDreamSlot()) {
								leftPrompt = 0;
								rightPrompt = 8;
							} else {
								leftPrompt = 0;
								rightPrompt = 0;
							}
							break;
						case 6:
							{
								int petIndex = selectedOwnedItem();
								if (petIndex != -1 && (houseMap.getObjectFlags(petIndex) & 0x800) != 0) {
									leftPrompt = 4;
									rightPrompt = 16;
								} else {
									leftPrompt = 4;
									rightPrompt = 0;
								}
								break;
							}
						default:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
					}
					break;
				case 9:
					leftPrompt = 0;
					rightPrompt = 8;
					break;
				case 10:
					if (focusCol != -1) {
						leftPrompt = 512;
						rightPrompt = 256;
					} else {
						leftPrompt = 0;
						rightPrompt = 8;
					}
					break;
				case 11:
					leftPrompt = 0;
					rightPrompt = 8;
					break;
				case 12:
					leftPrompt = 0;
					rightPrompt = 8;
					break;
				case 13:
					if (allowPlace) {
						leftPrompt = 0;
						rightPrompt = 8;
					} else {
						leftPrompt = 512;
						rightPrompt = 256;
					}
					break;
				case 14:
					leftPrompt = 128;
					rightPrompt = 8;
					break;
				case 15:
					leftPrompt = 0;
					rightPrompt = 8;
					break;
				case 16:
					leftPrompt = 1;
					rightPrompt = 64;
					break;
				case 17:
					// The shop's right prompt depends on the sign of pickDelta, and with an amount
					// of 0 both prompts are blank.
					if (menuAction == 0 && pickDelta > 0) {
						leftPrompt = 0;
						rightPrompt = 4096;
					} else if (menuAction == 0 && pickDelta < 0) {
						leftPrompt = 0;
						rightPrompt = 8192;
					} else {
						leftPrompt = 0;
						rightPrompt = 0;
					}
					break;
				case 18:
					switch (cardPhase) {
						case 0:
							leftPrompt = 512;
							rightPrompt = 256;
							break;
						case 1:
							leftPrompt = 0;
							rightPrompt = 8;
							break;
						case 2:
						case 3:
							leftPrompt = 0;
							rightPrompt = 8;
							break;
						default:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
					}
					break;
				case 19:
					switch (actionModeStep) {
						case 3:
							leftPrompt = 0;
							rightPrompt = 8;
							break;
						default:
							leftPrompt = 0;
							rightPrompt = 0;
							break;
					}
					break;
				default:
					leftPrompt = 0;
					rightPrompt = 0;
					break;
			}
		}

		AppEngine engine = screen;
		// Both sets of engine flags are reset before the new pair is set, so no earlier state
		// leaves its prompts behind.
		engine.clearPromptFlags();
		engine.resetFlags();
		engine.setSoftKeyActions(leftPrompt, rightPrompt);
	}


	/**
	 * Closes every menu that is open, one by one, so callers can switch screens without knowing
	 * which was showing.
	 */
	private void closeMenus() {
		if (hitListOpen) {
			closeHitList();
		}

		if (objectMenuOpen) {
			closeObjectMenu();
		}

		if (actionsMenuOpen) {
			closeActionsMenu();
		}

		if (confirmOpen) {
			closeMessage();
		}
	}


	/**
	 * Only messageOpen is cleared; the message text is left to be replaced by the next
	 * showMessageBox.
	 */
	private void dismissMessage() {
		messageOpen = false;
		updatePrompts();
	}


	public boolean isBusy() {
		// Only state 5 with no popup, actions menu or message counts as idle.
		if (!hasOverlay && !actionsMenuOpen && !messageOpen && (state == 5)) {
			return false;
		}
		return true;
	}


	/**
	 * Handles at most one pending world event per call, in a fixed order: quest reward, pending
	 * item, completion bonus, win, peak mood, milestone, then a confirmed repair. It returns true
	 * when one was handled, so tickLiveHouse skips the rest of that frame.
	 */
	private boolean handleCommands() {
		SimAgent world = this.world;
		boolean handled;
		if (questRewardPending) {
			questRewardPending = false;
			setState(18);
			setCardPhase(3);
			handled = true;
		} else if (pendingItem != -1) {
			setState(15);
			handled = true;
		} else if (world.claimCompletionBonus()) {
			startActionMode(8, -1, -1);
			handled = true;
		} else if (exitRequested) {
			exitRequested = false;
			screen.markGameWon();
			showMessageBox(786, 747);
			handled = true;
		} else if (world.updatePeakMood()) {
			showMessageBox(787, 788);
			handled = true;
		} else {
			int questEvent = world.checkMilestone();
			if (questEvent != -1) {
				showMessageBox(questEvent, 771);
				handled = true;
			} else {
				if (confirmed) {
					confirmed = false;
					if (world.getActiveDream() != -1) {
						startRepair();
						return true;
					}
				}
				handled = false;
			}
		}
		return handled;
	}


	/**
	 * Runs the transition's action at the darkest moment, between fading in and fading out.
	 */
	private void runTransitionAction() {
		switch (transitionAction) {
			case 6:
				// Action 6 at home in mode 0 puts the owner to bed with a 120 × 1000 clock jump.
				// Visitors lose their flags and residents get interaction 0. In any other case the
				// scene changes to scene 0 with origin 96, and handleExitState runs the same
				// bedtime setup after loading.
				if (isModeZero() && houseMap.getStyleId() == 0) {
					pickTarget(ownerSim);
					clockSkip = 120;
					world.startCooldown();
					Sim[] sims = getSims();
					for (int i = 0; i < sims.length; i++) {
						Sim sim = sims[i];
						if (sim != ownerSim) {
							if (world.getSimHomeStyle(sim.getSlot()) != 0) {
								sim.clearFlags();
							} else {
								sim.interactWith(0, null);
							}
						}
					}
					break;
				}

				screen.setSceneId(0);
				queueTouch(2, 96);
				break;
			case 121:
				// The world sleeps until 15 before the player sim's timeout.
				world.sleepUntil(getPlayerSim().getTimeout() - 15);
				break;
			case 139:
				{
					HouseObject[] objects = getObjects();
					// Action 139 clears the burn state of every object and resets the house style
					// to 0; endTransition then shows action mode 5.
					for (int i = 0; i < objects.length; i++) {
						objects[i].clearBurn();
					}

					houseMap.setStyle(0);
					break;
				}
			case 159:
				// Ending work requires ownerSim to be working.
				AppEngine.checkCondition(ownerSim.isAway(), "sim not working!");
				world.finishWork();
				ownerSim.endStep();
				break;
			default:
				break;
		}
	}


	/**
	 * Follow-up once the transition has faded out. 139 shows action mode 5, 159 leads to
	 * showTutorial, and other actions restart the world cooldown.
	 */
	private void endTransition() {
		switch (transitionAction) {
			default:
				world.startCooldown();
				break;
			case 139:
				startActionMode(5, -1, -1);
				break;
			case 159:
				showTutorial();
				break;
		}
	}


	/**
	 * Clears held directions and the engine's key and prompt flags, so a key held while a screen
	 * opens does not keep acting.
	 */
	private void clearDirection() {
		leftHeld = false;
		rightHeld = false;
		downHeld = false;
		upHeld = false;
		screen.resetFlags();
		screen.clearPromptFlags();
	}


	/**
	 * Runs a tap that hit no object, called from drawAt with dirty set. It handles both a tapped
	 * object from touchTarget and an open grid cell.
	 */
	private void handleTouch() {
		closeMenus();

		HouseObject target = touchTarget;
		// A tap on an object other than ownerSim selects it. A tap on an open grid cell queues
		// action 106 at that cell.
		if (target != null && dirty) {
			if (target != ownerSim) {
				setTarget(target);
			}
		} else if (dirty) {
			House houseMap = this.houseMap;
			int gridX = houseMap.screenToGridX(cameraX, cameraY);
			int gridY = houseMap.screenToGridY(cameraX, cameraY);
			if (this.houseMap.isGridOpen(gridX, gridY)) {
				queueAction(106, null, gridX, gridY);
			}
		}
	}


    /**
     * Selects the object closest to the scroll point that has any bit of focusMask set, skipping
     * the current focus. On a tie the earlier object in the array wins (strict <). If nothing
     * qualifies, the selection is left as it was.
     */
    private void selectNearestActor() {
        int[] scratch = this.tmpPos;
        int bestDist = Integer.MAX_VALUE;
        int cx = this.scrollX;
        int cy = this.scrollY;
        HouseObject[] units = this.getObjects();
        int count = units.length;
        int stateMask = this.focusMask;
        HouseObject best = null;
        for (int i = 0; i < count; ++i) {
            HouseObject unit = units[i];
            unit.computeScreenPos(scratch);
            int ux = scratch[0];
            int uy = scratch[1];
            if (unit == this.focusActor || !unit.hasFlag(stateMask)) continue;
            int dx = cx - ux >> 8;
            int dy = cy - uy >> 8;
            int dist = FixedMath.hypot(dx, dy);
            if (dist >= bestDist) continue;
            bestDist = dist;
            best = unit;
        }
        if (best != null) {
            this.selectUnit(best);
        }
    }


    /**
     * Picks the focus point in priority order: the current object, then an offset from cameraX
     * while the object menu is open or a sim is selected, then the hit list. Only the first branch moves
     * fixedY. It then clamps the point so the view stays inside the main grid.
     */
    private void updateFocusPosition() {
        House houseMap = this.houseMap;
        SimAgent world = this.world;
        if (this.currentObject != null) {
            int[] buf = this.tmpPos;
            this.currentObject.computeScreenPos(buf);
            this.fixedX = buf[0];
            this.fixedY = buf[1];
        } else if (this.objectMenuOpen || world.getTalkTarget() != -1) {
            int off;
            HouseObject focus = this.hoverItem;
            // The && short-circuits, so the cast is only reached for objects with flag 16384. The
            // id is compared against world.getTalkTarget(), where -1 means none.
            if (focus == null && this.focusActor != null && this.focusActor.hasFlag(16384) && ((Sim) this.focusActor).getSlot() == world.getTalkTarget()) {
                focus = this.focusActor;
            }
            if (focus != null) {
                // viewWidth << 14 is a quarter of viewWidth in 16.16. For example, 240 gives
                // 3932160, which is 60 px.
                off = this.viewWidth << 14;
                if (focus.hasFlag(16384)) {
                    this.fixedX = this.cameraX - off;
                } else {
                    this.fixedX = this.cameraX + off;
                }
            }
        } else if (this.hitListOpen) {
            this.fixedX = (this.viewWidth << 14) + this.cameraX;
        }
        TileLayer tb = houseMap.getMainGrid();
        int halfW = houseMap.getAreaWidth() >> 1;
        int halfH = houseMap.getAreaHeight() >> 1;
        int maxX = (tb.getColumns() * tb.getTileWidth() - halfW - 1) * 65536;
        int tileHeight = tb.getTileHeight();
        int maxY = (tb.getRows() * tileHeight - halfH - 1) * 65536;
        this.fixedX = FixedMath.clamp(this.fixedX, halfW * 65536, maxX);
        this.fixedY = FixedMath.clamp(this.fixedY, halfH * 65536, maxY);
        this.screenX = this.fixedX;
        this.screenY = this.fixedY;
    }


    /**
     * Jumps the render offset straight to the clamped focus instead of easing it there.
     */
    private void centerCamera() {
        this.updateFocusPosition();
        this.houseMap.setRenderOffsetX(this.screenX);
        this.houseMap.setRenderOffsetY(this.screenY);
        this.cameraSettled = true;
    }


    /**
     * Post-load setup for mode 0. The house style comes from the engine's scene state, and the
     * bedtime arrival from origin 96 repeats runTransitionAction's sleep setup before starting at
     * the dark phase.
     */
    private void handleExitState() {
        this.houseMap.setStyle(this.screen.getSceneState());
        if (this.ackCount == 96) {
            this.ackCount = 5;
            this.pickTarget(this.ownerSim);
            this.clockSkip = 120;
            this.world.startCooldown();
            this.startTransitionDark();
        }
    }


    /**
     * Post-load setup for mode 1. The lot is built from the engine selection and every sim except
     * slot 0 gets flag 32.
     */
    private void refreshAllSims() {
        this.houseMap.buildLot(this.screen.getSelection());
        Sim[] objs = this.getSims();
        int i = 0;
        while (i < objs.length) {
            Sim sim = objs[i];
            if (sim.getSlot() != 0) {
                sim.addAutonomyFlags(32);
            }
            ++i;
        }
    }


    /**
     * Post-load setup for mode 2. Origin 99 passes true to initLayout, and the owner sim is put
     * into sim state 1.
     */
    private void endInteraction() {
        boolean b = false;
        if (this.ackCount == 99) {
            this.ackCount = 5;
            b = true;
        }
        this.houseMap.initLayout(b);
        this.ownerSim.setSimState(1);
    }


    /**
     * Only the flag changes; hitList and hitActors keep their contents until openHitList rebuilds
     * them.
     */
    private void closeHitList() {
        this.hitListOpen = false;
    }


    private void closeObjectMenu() {
        this.objectMenuOpen = false;
        this.cancelled = false;
        this.selectedOption = -1;
        this.hoverItem = null;
        // The prompts are updated after the selection fields are cleared and before the focus
        // actor is reselected.
        this.updatePrompts();
        this.selectUnit(this.focusActor);
    }


    /**
     * Converts a tap at screen (sx, sy) to a world position and hit-tests it. Does nothing unless
     * b is set. Example: scrollX 100 px, render offset 60 px, viewWidth 176 gives ox = 128; a
     * tap at sx 150 with cameraX at 100 px gives wx = 122.
     */
    private void drawAt(int sx, int sy, boolean b) {
        int ox = (this.scrollX >> 16) - (this.houseMap.getRenderOffsetX() >> 16) + (this.viewWidth >> 1);
        int oy = (this.scrollY >> 16) - (this.houseMap.getRenderOffsetY() >> 16) + (this.viewHeight >> 1);
        if (b) {
            int wx = sx - ox + (this.cameraX >> 16);
            int wy = sy - oy + (this.cameraY >> 16);
            this.cameraX = wx << 16;
            this.cameraY = wy << 16;
            this.scrollX = this.cameraX;
            this.scrollY = this.cameraY;
            HouseObject[] units = this.getObjects();
            if (this.hitActors == null) {
                this.hitActors = new Vector<>();
            }
            this.hitActors.clear();
            int i = 0;
            while (i < units.length) {
                if (units[i].isPointInHitBox(sx, sy)) {
                    // While requireFlag is set, only objects with flag 4 count as hits, so a tap
                    // while placing can only pick a marker.
                    if (this.requireFlag && units[i].hasFlag(4)) {
                        this.hitActors.add(units[i]);
                    } else if (!this.requireFlag) {
                        this.hitActors.add(units[i]);
                    }
                }
                ++i;
            }
            // One hit goes straight to handleListSelect, several open the hit list, and none is
            // treated as a tap on the ground through handleTouch.
            if (this.hitActors.size() == 1) {
                this.handleListSelect(0);
            } else if (this.hitActors.size() > 1) {
                this.openHitList();
            } else {
                this.dirty = true;
                this.handleTouch();
            }
        }
    }


    private void queueAction(int actionId, HouseObject interactable, int renderX, int renderY) {
        this.resetHold();
        // Action 106 removes its own queued entries first, and the later entries move down. One at
        // the head of the queue is the running action: it is interrupted and stays, as in
        // removeQueuedAction, for updateQueue to drop once the sim is idle.
        if (actionId == 106) {
            int count = this.queueCount;
            int idx = 0;
            while (idx < count) {
                if (this.queuedActions[idx] == actionId) {
                    if (idx == 0) {
                        this.getPlayerSim().interrupt();
                    } else {
                        --count;
                        --this.queueCount;
                        for (int i = idx; i < count; i++) {
                            this.queuedActions[i] = this.queuedActions[i + 1];
                            this.queuedObjects[i] = this.queuedObjects[i + 1];
                            this.queuedX[i] = this.queuedX[i + 1];
                            this.queuedY[i] = this.queuedY[i + 1];
                        }
                        this.queuedObjects[count] = null;
                        continue;
                    }
                }
                ++idx;
            }
        }
        // When the player's sim is idle the action is sent at once and is not queued.
        if (this.getPlayerSim().isIdleState()) {
            this.broadcastAction(actionId, interactable, renderX, renderY);
        } else {
            // Queue holds at most three entries; the last slot is overwritten when full
            int n = this.queueCount >= 3 ? 2 : this.queueCount++;
            this.queuedActions[n] = actionId;
            this.queuedObjects[n] = interactable;
            this.queuedX[n] = renderX;
            this.queuedY[n] = renderY;
        }
    }


    /**
     * Reserves a free bank for a newly added sim and counts it as pending. The images load later
     * through finishLoad. Mode 2 reserves nothing.
     */
    private void loadSimIntoBank(Sim target) {
        if (!this.isInMode2()) {
            AppEngine.checkCondition(this.loadingSim == -1 || this.state == 1, "trying to load too many sims mid-frame");
            ++this.pendingSimLoads;
            int b = this.checkAssets();
            AppEngine.checkCondition(b != -1, "no banks available to load sim");
            this.bankSims[b] = (byte) target.getSlot();
        }
    }


    private final void logMessage(String s) {
    }


    /**
     * Stops every pool sprite and sets all three values of each position to -1, so each minigame
     * starts with an empty pool.
     */
    private void clearSlots() {
        int i = 0;
        while (i < 24) {
            this.cardSprites[i].setPlaying(false);
            AppEngine.fillInts(this.cardPositions[i], -1);
            ++i;
        }
    }


    /**
     * Sets cooking difficulty from skill rank 0: rank 0 gives 2 cells, time 20000 and growth 655,
     * rank 1 doubles growth, ranks 2 and 3 use 3 cells, and ranks 4 and 5 use 4 cells and time
     * 40000. Each cell starts at a random value between 25 and 75.
     */
    private void initCooking() {
        int rows;
        int pan;
        int flame;
        this.phase = 0;
        switch (this.world.skillScore(0)) {
            default: {
                // An unknown rank asserts and then falls through to the rank 0 settings.
                AppEngine.checkCondition(false, "invalid skill rank");
            }
            case 0: {
                flame = 655;
                pan = 20000;
                rows = 2;
                break;
            }
            case 1: {
                flame = 1310;
                pan = 30000;
                rows = 2;
                break;
            }
            case 2: {
                flame = 655;
                pan = 30000;
                rows = 3;
                break;
            }
            case 3: {
                flame = 1310;
                pan = 30000;
                rows = 3;
                break;
            }
            case 4: 
            case 5: {
                flame = 655;
                pan = 40000;
                rows = 4;
            }
        }
        this.cellCount = rows;
        this.barMax = pan;
        this.decayRate = flame;
        this.menuStep = 1638400;
        this.highlightCell = 0;
        this.barValue = 0;
        AppEngine engine = this.screen;
        int i = 0;
        while (i < this.cellCount) {
            int pos = engine.randomInRange(1638400, 4915200);
            this.barPos[i] = pos;
            this.barStart[i] = pos;
            int slot = this.cellCount + i;
            this.cardSprites[slot].setSequence(619, 20);
            this.barMode[i] = (byte) engine.randomInRange(0, 3);
            ++i;
        }
    }


    /**
     * Sets up fishing: chooses the fish from skill rank 2, sets its size and least swing from the
     * fish table, centres the bar at 1.0 with the fish at a random point, and claims pool sprites
     * 0 and 1.
     */
    private void initFishing() {
        int type;
        int len;
        int str;
        AppEngine engine = this.screen;
        this.phase = 2;
        this.leftHeld = false;
        this.rightHeld = false;
        AppEngine.checkCondition(true, "fishy fish");
        AppEngine.checkCondition(true, "fishy fish");
        AppEngine.checkCondition(true, "fishy fish");
        AppEngine.checkCondition(true, "fishy fish");
        this.minigameObject.markDirty();
        int rank = this.world.skillScore(2);
        switch (rank) {
            default: {
                AppEngine.checkCondition(false, "invalid skill rank");
            }
            case 0: {
                type = 30;
                break;
            }
            case 1: {
                type = engine.randomInRange(30, 31);
                break;
            }
            case 2: {
                type = engine.randomInRange(30, 32);
                break;
            }
            case 3: {
                type = engine.randomInRange(30, 33);
                break;
            }
            case 4: 
            case 5: {
                type = engine.randomInRange(30, 34);
                // The top rank gets a second roll when the first one lands on a small fish
                if (rank == 5 && type < 32) {
                    type = engine.randomInRange(30, 34);
                }
                break;
            }
        }
        this.fishType = type;
        // Larger fish types swim faster (32 up to 65 per unit of delta) and have a smaller least
        // swing. An unknown type asserts and falls through to type 30.
        switch (this.fishType) {
            default: {
                AppEngine.checkCondition(false, "invalid fish type");
            }
            case 30: {
                len = 32;
                str = 32768;
                break;
            }
            case 31: {
                len = 39;
                str = 26214;
                break;
            }
            case 32: {
                len = 45;
                str = 19660;
                break;
            }
            case 33: {
                len = 52;
                str = 13107;
                break;
            }
            case 34: {
                len = 65;
                str = 13107;
            }
        }
        this.fishSize = len;
        this.fishStrength = str;
        this.dragDistance = 0;
        this.fishPhase = 65536;
        this.fishPhaseNext = engine.randomInRange(0, 131071);
        this.fishSound = this.cardSprites[0];
        this.fishSound.setSequence(624, 20);
        this.iconAlt = this.cardSprites[1];
        this.iconAlt.setSequence(627, 20);
        this.pickFishSwing();
    }


    private boolean isFishComplete() {
        return this.dragDistance == 65536;
    }


    /**
     * 26214 is 0.4 on the 2.0 track, so the bar counts as near within a fifth of the track.
     */
    private boolean isFishNearTarget() {
        return Math.abs(this.fishPhase - this.fishPhaseNext) < 26214;
    }


    /**
     * Chooses the fish's next swing from its current point. The distance is random, from
     * fishStrength up to the farther edge, and the direction is forced away from an edge the swing
     * could pass. For example, anchor 120000 with amount 40000 must go down, to a limit of 80000.
     */
    private void pickFishSwing() {
        int anchor = this.fishPhaseNext;
        int ceil = 0x20000;
        int max = Math.max(anchor, ceil - anchor);
        int amt = this.screen.randomInRange(this.fishStrength, max);
        boolean left = anchor > ceil - amt ? true : (anchor < amt ? false : this.screen.getRandomPercent() < 50);
        this.swingFrom = anchor;
        this.limit = anchor + (left ? -amt : amt);
    }


    /**
     * Sets up the route game. It reads the routes from resource 62, chooses 3 or 4 columns from
     * skill rank 3, spawns 10 pieces raised by the rank bonus, and builds each column's segment in
     * layoutTable.
     */
    private void initRoute() {
        this.screen.randomInRange(0, 4);
        this.loadSimData(62);
        this.phase = 3;
        int timeBonus = 65536 + (this.world.getSkillRankTextId(3) >> 2);
        this.tileSlot = this.cardSprites[0];
        this.columnCount = this.world.skillScore(3) < 3 ? 3 : 4;
        this.spawnCount = timeBonus * 10 >> 16;
        this.barMax = this.spawnCount;
        this.heat = 65536;
        this.layoutTable = new short[this.columnCount][5];
        int unit = SpriteAnim.getWidth(637, 0) / rates[0];
        int base = unit << 2;
        int col = 0;
        while (col < this.columnCount) {
            byte[] route = this.routes[col];
            short[] layout = this.layoutTable[col];
            int steps = route.length;
            int x = 0;
            // Each column starts at x 0 and one lane (4 units) below the previous one.
            int y = col * base;
            layout[0] = 0;
            layout[1] = (short) y;
            int i = 0;
            while (i < steps) {
                int step = route[i];
                x += rates[step] * unit;
                y += colSteps[step] * unit;
                // The turn column is the x reached after the last step in direction 1 or 2. For
                // example, unit 8 and route [0, 1] give x 16 and then 32, so the turn column is
                // 32.
                if (step == 1 || step == 2) {
                    layout[4] = (short) x;
                }
                ++i;
            }
            layout[2] = (short) x;
            layout[3] = (short) y;
            ++col;
        }
        // spawnTimer 1 makes the first piece appear on the next update.
        this.spawnTimer = 1;
        this.tileSlot.setSequence(631, 20);
    }


    /**
     * Snaps the marker to the centre of its lane and plays 632. For example, with 3 lanes each
     * lane is 43690 wide, so heat 100000 is lane 2 and becomes 109225.
     */
    private void advanceRoute() {
        int stepH = 0x20000 / this.columnCount;
        int lane = Math.min(this.heat / stepH, this.columnCount - 1);
        this.heat = (stepH >> 1) + lane * stepH;
        this.tileSlot.setSequence(632, 16);
    }


    /**
     * Fires a reversed piece from the end of the column whose routeBytes entry equals the marker's
     * lane.
     */
    private void startRouteStep() {
        int stepH = 0x20000 / this.columnCount;
        int lane = Math.min(this.heat / stepH, this.columnCount - 1);
        this.setSlotMark(AppEngine.indexOf(lane, this.routeBytes), true);
    }


    /**
     * Sets up the board game from skill rank 1: drift amount and period, the time limit, five
     * pieces at random spots inside the board, and the cursor at 4.0, the centre.
     */
    private void initRepairing() {
        int rh;
        int rw;
        AppEngine engine = this.screen;
        this.phase = 1;
        switch (this.world.skillScore(1)) {
            default: {
                AppEngine.checkCondition(false, "invalid skill rank");
            }
            case 0: {
                rw = 13107;
                rh = 32768;
                this.barMax = 45000;
                break;
            }
            case 1: {
                rw = 13107;
                rh = 32768;
                this.barMax = 40000;
                break;
            }
            case 2: {
                rw = 13107;
                rh = 39321;
                this.barMax = 30000;
                break;
            }
            case 3: {
                rw = 13107;
                rh = 49152;
                this.barMax = 30000;
                break;
            }
            case 4: 
            case 5: {
                rw = 26214;
                rh = 65536;
                this.barMax = 40000;
            }
        }
        this.wobblePeriod = rh;
        this.wobbleAmount = rw;
        this.bobberSprite = this.cardSprites[1];
        this.bobberSprite.setSequence(612, 20);
        int lineW = SpriteAnim.getWidth(610, 0);
        int starW = SpriteAnim.getWidth(613, 0);
        int starH = SpriteAnim.getHeight(613, 0);
        int maxXOff = lineW * 4 - starW;
        int maxYOff = lineW * 4 - starH;
        int si = 0;
        while (si < 5) {
            int[] p = this.cardPositions[si + 2];
            // Pieces keep at least one piece width or height from each edge of the 4 × 610-wide
            // board.
            int offX = engine.randomInRange(starW, maxXOff);
            int offY = engine.randomInRange(starH, maxYOff);
            p[0] = offX;
            p[1] = offY;
            p[2] = 0;
            ++si;
        }
        this.clearDirection();
        this.cursorRow = 262144;
        this.cursorCol = 262144;
        this.lastPull = -1;
        this.wobblePeriodX = FixedMath.mul(1966, this.wobblePeriod);
        this.wobblePeriodY = FixedMath.mul(1638, this.wobblePeriod);
        this.wobbleX = 0;
        this.wobbleY = 0;
        this.barValue = 0;
    }


    private void openSelectedMenu() {
        this.setListState(this.houseMap.countShopItems(this.pickIndex), 49, 0);
    }


    /**
     * Builds the debug list. Rows 0 to 15 carry item 0, so handleDebugMenu goes by row index. The
     * relation rows carry the cheat ids 3 to 11 that its default branch runs. The arrays hold 35
     * entries.
     */
    private void buildDebugMenu() {
        AppEngine eng = this.screen;
        int max = 35;
        short[] items = new short[max];
        EncodedString[] lbl = new EncodedString[max];
        int idx = 0;
        AppEngine.initMenu(items, 123, eng.getVisibleRows());
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Give Money");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Advance 1 hour");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Advance 1 day");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Clear Motives");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Get Friends");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Break everything");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Fix everything");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Dirty everything");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Clean everything");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Unlock bonus");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("Give all");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("< Cooking: " + this.world.skillScore(0) + " >");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("< Cleaning: " + this.world.skillScore(1) + " >");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("< Fishing: " + this.world.skillScore(2) + " >");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("< Repairing: " + this.world.skillScore(3) + " >");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("< Gardening: " + this.world.skillScore(4) + " >");
        int selectedAge = this.world.getTalkTarget();
        // Relationship entries are added only when world.getTalkTarget() is not -1.
        if (selectedAge != -1) {
            String npcName = eng.getStringSlot(this.world.getSimNameId(selectedAge)).toString();
            AppEngine.appendMenuItem(items, 3);
            lbl[idx++] = AppEngine.newStringBuffer(npcName + ": Friends");
            AppEngine.appendMenuItem(items, 4);
            lbl[idx++] = AppEngine.newStringBuffer(npcName + ": Disliked");
            AppEngine.appendMenuItem(items, 5);
            lbl[idx++] = AppEngine.newStringBuffer(npcName + ": Romance");
            AppEngine.appendMenuItem(items, 6);
            lbl[idx++] = AppEngine.newStringBuffer(npcName + ": Good Friends");
            AppEngine.appendMenuItem(items, 7);
            lbl[idx++] = AppEngine.newStringBuffer(npcName + ": Enemies");
            AppEngine.appendMenuItem(items, 8);
            lbl[idx++] = AppEngine.newStringBuffer(npcName + ": Date");
            AppEngine.appendMenuItem(items, 9);
            lbl[idx++] = AppEngine.newStringBuffer(npcName + ": Best Friends");
            AppEngine.appendMenuItem(items, 10);
            lbl[idx++] = AppEngine.newStringBuffer(npcName + ": Nemesis");
            AppEngine.appendMenuItem(items, 11);
            lbl[idx++] = AppEngine.newStringBuffer(npcName + ": Partner");
        }
        this.debugMenu = items;
        this.debugLabels = lbl;
        this.debugMenu[2] = 0;
    }


    private void drawSlots(Graphics g, int start) {
        this.drawSlots(g, start, 0, 0);
    }


    private void drawSlots(Graphics g, int start, int offX, int offY) {
        int i = start;
        while (i < 24) {
            FrameSequencer spr = this.cardSprites[i];
            if (spr.isPlaying()) {
                int[] pos = this.cardPositions[i];
                spr.paint(g, pos[0] + offX, pos[1] + offY);
            }
            ++i;
        }
    }


    private void logTrace(String s) {
    }


    /**
     * Draws the confirm-mode cursor, frame 666, with the current step number (headerIconIds[2] +
     * 1) at its fire point.
     */
    private void drawCursor(Graphics g, int x, int y) {
        AppEngine eng = this.screen;
        SpriteAnim.drawFrame(g, 666, 0, x, y);
        int[] buf = this.tmpPos;
        SpriteAnim.getFirePoint(buf, 666, 0, 0);
        EncodedString str = eng.nextBuffer();
        eng.appendNumber(this.headerIconIds[2] + 1);
        eng.drawStringAt(str, 0, x + buf[0], y + buf[1], 17);
    }


    // Slot positions here are stored in 16.16 fixed point
    private void drawSlotsScaled(Graphics g, int start, int offX, int offY) {
        int i = start;
        while (i < 24) {
            FrameSequencer spr = this.cardSprites[i];
            if (spr.isPlaying()) {
                int[] pos = this.cardPositions[i];
                spr.paint(g, (pos[0] >> 16) + offX, (pos[1] >> 16) + offY);
            }
            ++i;
        }
    }


    /**
     * Gives out the first pool sprite that is not playing, starts sequence seqId on it and sets
     * its position with tag -1. Returns -1 without changes when all 24 are busy.
     */
    private int allocSlot(int seqId, int x, int y, int duration) {
        int i = 0;
        while (i < 24) {
            if (!this.cardSprites[i].isPlaying()) break;
            ++i;
        }
        i = i == 24 ? -1 : i;
        if (i != -1) {
            this.cardSprites[i].setSequence(seqId, duration);
            this.cardPositions[i][0] = x;
            this.cardPositions[i][1] = y;
            this.cardPositions[i][2] = -1;
        }
        return i;
    }


    private void measureScene(Graphics g) {
        AppEngine eng = this.screen;
        eng.drawSoftKeyBar(g);
        int[] buf = this.tmpPos;
        int lw = eng.getScreenWidth() >> 1;
        int lh = eng.getScreenHeight();
        SpriteAnim.getFirePoint(buf, 644, 0, 0);
        int _x = lw + buf[0];
        int _y = lh + buf[1];
    }


    // Scrolls two sine-offset columns of alternating sprites
    private void drawWaves(Graphics g, int spriteA, int spriteB) {
        // Draws two columns of alternating sprites scrolling upward, each swaying sideways. Rows
        // are 45 px apart, the right column sits 22 px lower, and the sway is 15 percent of the
        // screen width. For example, width 240 places the columns at 40 and 200 with a 36 px sway.
        AppEngine eng = this.screen;
        int startY = eng.getScreenHeight() - 0;
        int screenW = eng.getScreenWidth();
        int quarterW = screenW / 3 >> 1;
        int threeQuarterW = screenW - quarterW;
        int waveAmp = screenW * 15 / 100;
        int endY = startY + Math.max(SpriteAnim.getHeight(spriteA, 0), SpriteAnim.getHeight(spriteB, 0));
        // The scroll repeats every 90 px (5898240). Past 45 px it is wrapped by 45 and the first
        // sprite is swapped, so the alternating pattern keeps moving without a jump.
        int waveOffset1 = -(this.modeTicks * 850 % 5898240);
        int spriteId;
        if (waveOffset1 < -2949120) {
            waveOffset1 += 2949120;
            spriteId = spriteB;
        } else {
            spriteId = spriteA;
        }
        int waveOffset2 = this.modeTicks * 125 % 411775 - FixedMath.div(FixedMath.mul(164709, -waveOffset1), 2949120);
        int y = waveOffset1 >> 16;
        while (y < endY) {
            int offL = FixedMath.mul(waveAmp, FixedMath.sin(waveOffset2));
            if (spriteId == spriteB && this.actionModeKind == 7) {
                SpriteAnim.drawFrame(g, 90, 0, quarterW + offL, y - 15);
            }
            SpriteAnim.drawFrame(g, spriteId, 0, offL + quarterW, y);
            int offR = FixedMath.mul(waveAmp, FixedMath.sin(82354 + waveOffset2));
            int yR = y + 22;
            if (spriteId == spriteB && this.actionModeKind == 7) {
                SpriteAnim.drawFrame(g, 90, 0, threeQuarterW + offR, yR - 15);
            }
            SpriteAnim.drawFrame(g, spriteId, 0, offR + threeQuarterW, yR);
            y += 45;
            waveOffset2 += 164709;
            spriteId = spriteId == spriteA ? spriteB : spriteA;
        }
    }

	
    /**
     * Draws the live house with all its HUD layers. It is used by almost every state as the
     * backdrop under panels and minigames.
     */
    private void drawQueue(Graphics g1) {
    	houseMap.render(g1);

		long currentTime = System.currentTimeMillis();

		// Any held or dragged direction restarts the three-second arrow timer.
		if ( (getInputFlags() != 0) && bonusCount == 1)
		{
			bonusCount = 0;
			lastActivityTime = currentTime;
		}
		// the selection stays visible for three seconds after the last input
		if (bonusCount == 0) {
			if (currentTime - lastActivityTime < 3000) {
				houseMap.drawScrollArrows(g1);
			} else {
				bonusCount = 1;
			}
		}

		if (!confirmOpen) {
			drawMenuLayout(g1);
		}

		if (isInTransition()) {
			releaseSelectionMenu(g1);
		}
		// Only one branch runs: overlay first, then object menu, then hit list, then message, then the
		// default view. The object menu and hit list branches are skipped while busy.
		if (hasOverlay) {
			drawFocus(g1);
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			drawControls(g1);
		} else if (!busy && objectMenuOpen) {
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			drawBottomIcons(g1);
		} else if (!busy && hitListOpen) {
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			drawList(g1);
		} else if (messageOpen) {
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			screen.drawBackdrop(g1);
			showMainPanel(g1);
		} else {
			if (state != 16) {
				drawFocus(g1);
			}
			drawItems(g1);
			drawHeader(g1);
			drawSlider(g1);
			if (!busy && actionsMenuOpen) {
				drawSideIcons(g1);
			}
		}
    } // drawQueue

    
    /**
     * Top panel: queued item slots, clock, day and the state button.
     */
    private void drawMenuLayout(Graphics g1) {
    	AppEngine GE = screen;
    	SimAgent GW = world;
    	int[] pos = tmpPos;
    	int baseX = viewX + viewWidth;
    	int baseY = viewY;
    	if (state == 7) {
    		int frameWidth = SpriteAnim.getWidth(603, 0);
    		int frameHeight = SpriteAnim.getHeight(603, 0);
    		drawCaption(g1, 3, GE.getScreenWidth() - (frameWidth + 9), frameHeight + 3 - 1, 114);
    	} else {
    		int width4 = SpriteAnim.getWidth(4, 0);
    		int width5 = SpriteAnim.getWidth(5, 0);
    		int slotX = viewX + 5 + (width5 >> 1);
    		int slotY = baseY + 3 + (width5 >> 1);
    		int count = queueCount;
    		int[] ids = queuedActions;
    		HouseObject[] obj = queuedObjects;
    		for (int index = 0; index < count; index++) {
    			int itemId = ids[index];
    			HouseObject item = obj[index];
    			int slotFrame;
    			int slotWidth;

    			// The head of the queue, the running action, uses the larger slot frame 4, and the
    			// others use frame 5, each 2 px apart.
    			if (index == 0) {
    				slotFrame = 4;
    				slotWidth = width4;
    			} else {
    				slotFrame = 5;
    				slotWidth = width5;
    			}

    			int iconFrame;

    			// Action 106 shows icon 3, a sim target shows icon 6 unless busy, another object
    			// shows its own animation, and an entry without an object shows 195.
    			if (itemId == 106) {
    				iconFrame = 3;
    			} else if (item != null) {
    				if (item.hasFlag(16384) && !isOccupied()) {
    					iconFrame = 6;
    				} else {
    					iconFrame = houseMap.getObjectAnim(item.getType());
    				}
    			} else {
    				iconFrame = 195;
    			}

    			SpriteAnim.drawFrame(g1, slotFrame, 0, slotX, slotY);
    			SpriteAnim.drawFrame(g1, iconFrame, 0, slotX, slotY);
    			slotX += slotWidth + 2;
    		}

    	}
    	int minutes = GW.currentMinutes();
    	EncodedString encodedString = GE.nextBuffer();
    	GE.appendTime(minutes);

    	SpriteAnim.drawFrame(g1, 603, 0, baseX, baseY);

    	SpriteAnim.getFirePoint(pos, 603, 0, 0);

    	int timeX = baseX + pos[0];
    	int timeY = baseY + pos[1];

    	SpriteAnim.getFirePoint(pos, 603, 0, 1);

    	int dayX = baseX + pos[0];
    	int dayY = baseY + pos[1];
    	GE.drawStringAt(encodedString, 1, timeX + 1, timeY + 1, 24);
    	GE.drawTextById(SimAgent.DAY_TEXT_IDS[GW.dayOfWeekNow()], 1, dayX + 1, dayY + 1, 20);

    	EncodedString EncodedString1 = GE.nextBuffer();
    	GE.appendMoney(shownMoney);

    	GE.drawStringAt(EncodedString1, 1, timeX, timeY + 15, 24);

    	int buttonFrameId;
    	int buttonFramePos;
    	// The button shows 686 during the cooldown, 684 while the world sleeps and 685 otherwise,
    	// each at its own fire point of frame 603.
    	if (world.cooldownActive()) {
    		buttonFramePos = 2;
    		buttonFrameId = 686;
		} else if (GW.isSleeping()) {
    		buttonFrameId = 684;
    		buttonFramePos = 4;
		} else {
    		buttonFrameId = 685;
    		buttonFramePos = 3;
		}

    	actionButton.setSequence(buttonFrameId, 4);
		SpriteAnim.getFirePoint(pos, 603, 0, buttonFramePos);
		actionButton.paint(g1, pos[0] + baseX, pos[1] + baseY);
    }

    
    /**
     * Tiles a frame over the given area, clipped to it.
     */
    private void drawSlots(Graphics g1, int x, int y, int width, int height, int frameId) {
    	int oldX = g1.getClipX();
    	int oldY = g1.getClipY();
    	int oldW = g1.getClipWidth();
    	int oldH = g1.getClipHeight();
    	g1.setClip(x, y, width, height);
    	int widthA = SpriteAnim.getWidth(frameId, 0);
    	int heightA = SpriteAnim.getHeight(frameId, 0);
    	for (int k = 0; k < height; k += heightA) {
    		for (int l = 0; l < width; l += widthA) {
    			SpriteAnim.drawFrame(g1, frameId, 0, x + l, y + k);
    		}

    	}

    	g1.setClip(oldX, oldY, oldW, oldH);
    }


    /**
     * Adds an object to the scene and marks its grid footprint. Only objects with flag 16384
     * invalidate the sim list.
     */
    private void addObject(HouseObject obj) {
    	obj.setFootprintOccupancy(true);
    	objectStack.addElement(obj);
    	objectsChanged = true;
    	if (obj.hasFlag(16384)) {
    		simsChanged = true;
    	}
    }


    /**
     * Bottom bar: gradient background, ticker, indicator dots and status icons.
     */
    private void drawHeader(Graphics g1) {
    	if (confirmOpen) {
    		drawStatusBar(g1);
    	}
    	AppEngine engine = screen;
    	SimAgent graph = world;
    	int[] pos = tmpPos;
    	int originX = engine.getCenterX();
    	int barBottom = engine.getScreenHeight() - 0;
    	if (state != 16 && state != 7 && findTargetId() == -1 && !confirmOpen) {
    		drawMarkers(g1);
    	}
    	int width = engine.getScreenWidth();
    	g1.setColor(0xFF000000);
    	g1.drawLine(0, barBottom - 31, width, barBottom - 31);
    	g1.fillHorizontalGradient(0, barBottom - 30, width, 1, 0, new int[] { -12432021, -8089914, -12432021 });
    	g1.setColor(-4334601);
    	g1.drawLine(0, barBottom - 30, width, barBottom - 30);
    	g1.fillHorizontalGradient(0, barBottom - 29, width, 29, 0, new int[] { -10843467, -5376001, -10843467 });
    	if (tickerText != -1) {
    		drawFooter(g1);
    	}
    	// Rect 0 of frame 595 places the four dream dots, 16 px apart.
    	SpriteAnim.getRect(pos, 595, 0, 0);
    	int dotX = pos[0] + originX;
    	int dotY = pos[1] + barBottom;
    	for (int index = 0; index < 4; index++) {
    		int x = index * 16 + dotX;
    		FrameSequencer dot = dotSprites[index];
    		if (dot.isPlaying()) {
    			dot.paint(g1, x, dotY);
    		}
    	}
    	SpriteAnim.getRect(pos, 595, 0, 1);
    	int minX = pos[0] + originX - 8;
    	int iconY = pos[1] + barBottom + (pos[3] >> 1);
    	int iconX = pos[2] + minX;
    	int statusCount = graph.getNeedCount();
    	// icons are laid out right to left: low values first, then high values
    	for (int index = 0; index < statusCount && iconX > minX; index++) {
    		// 2293760 is 35.0 and 4259840 is 65.0, so needs under 35 show their low icon and needs
    		// over 65 their high icon. Icons are placed 16 px apart leftward until the row's left
    		// edge.
    		if (graph.getNeedValue(index) < 2293760) {
    			SpriteAnim.drawFrame(g1, graph.getNeedLowIcon(index), 0, iconX, iconY);
    			iconX -= 16;
    		}
    	}
    	for (int index = 0; index < statusCount && iconX > minX; index++) {
    		if (graph.getNeedValue(index) > 4259840) {
    			SpriteAnim.drawFrame(g1, graph.getNeedHighIcon(index), 0, iconX, iconY);
    			iconX -= 16;
    		}
    	}
    }


    public void removeQueuedAction(HouseObject obj) {
    	updateQueue();
    	if (queueCount > 0) {
    		int index;
    		if (obj != null) {
    			index = AppEngine.indexOf(obj, queuedObjects);
    		} else {
    			index = 0;
    		}
    		// The head of the queue (also chosen when obj is null) is the running action. It is
    		// not removed here but handed to interrupt(). An object not found in queuedObjects gives a
    		// negative index and nothing changes.
    		if (index == 0) {
    			getPlayerSim().interrupt();
    		} else if (index > 0) {
    			queueCount--;
    			for (; index < queueCount; index++) {
    				queuedActions[index] = queuedActions[index + 1];
    				queuedObjects[index] = queuedObjects[index + 1];
    				queuedX[index] = queuedX[index + 1];
    				queuedY[index] = queuedY[index + 1];
    			}
    			// The vacated last slot is cleared so queuedObjects holds no reference past queueCount.
    			queuedObjects[queueCount] = null;
    		}
    	}
    }


    /**
     * bottom horizontal 
     */
    private void drawSlider(Graphics g1) {
    	// Draws the mood slider: the frame, then the fill clipped from the centre outward, then
    	// the handle.
    	AppEngine me = screen;
		int centerX = me.getScreenWidth() >> 1;
        int centerY = me.getScreenHeight() - 0;
		SpriteAnim.drawFrame(g1, 594, 0, centerX, centerY);
		
    	int negative = shownMood < 0 ? 1 : 0;
    	// fill width is a percentage of the bar frame width
    	int fillWidth = Math.abs(shownMood >> 16) * SpriteAnim.getWidth(592, 0) / 100;

        int oldX = g1.getClipX();
        int oldY = g1.getClipY();
        int oldW = g1.getClipWidth();
        int oldH = g1.getClipHeight();
        
        // negative values fill to the left of the center, positive ones to the right
    	g1.setClip(centerX + (negative != 0 ? -(fillWidth) : 0), oldY, fillWidth, oldH); 
    	SpriteAnim.drawFrame(g1, negative != 0 ? 593 : 592, 0, centerX, centerY);

    	g1.setClip(oldX, oldY, oldW, oldH); // reset

		drawSliderHandle(g1, centerX, centerY);
    }

    
    /**
     * Black bars at the top and bottom of the panel, growing with the timer.
     */
    private void releaseSelectionMenu(Graphics g1) {
    	if (cameraSettled) {
    		// The timer is clamped to 1000, where each bar covers half the panel plus one pixel
    		// and the two meet. Example: viewHeight 200, timer 500 gives 500 * 200 / 1000 >> 1 =
    		// 50, plus 1 = 51; a bar is never less than 1 px.
    		int barHeight = (Math.min(transitionTime, 1000) * viewHeight / 1000 >> 1) + 1;
	        g1.setColor(0xFF000000);
	        g1.fillRect(viewX, viewY, viewWidth, barHeight);
	        g1.fillRect(viewX, viewY + viewHeight - barHeight, viewWidth, barHeight);
    	}
    } // releaseSelectionMenu

    
    /**
     * Ticker line above the bottom bar.
     */
    private void drawFooter(Graphics g1) {
        // Draws the ticker row above the bottom bar. The text scrolls left by tickerScroll, and
        // the second text follows 5 px after the first.
        AppEngine screen = this.screen;

        int rowHeight = SpriteAnim.getHeight(683, 0);
        int top = screen.getScreenHeight() - 0 - bottomBarHeight - rowHeight;
        int pos[] = tmpPos;
        SpriteAnim.getFirePoint(pos, 683, 0, 0);
        int x = pos[0] + 0;
        int y = top + pos[1];
        SpriteAnim.setPaletteColor(g1, 63);
        g1.drawRect(0, top, screen.getScreenWidth(), rowHeight);
        g1.fillHorizontalGradient(0, top, screen.getScreenWidth(), rowHeight, 0, new int[] { -10843467, -5376001 });
        
        // blinks until the timer reaches 1000
		if (tickerTime < 1000 && (tickerTime & 0x1ff) > 0xff) {
			return;
		}
		int gridID = tickerText;
        int x1 = x - (tickerScroll >> 16);

        screen.drawTextById(gridID, 1, x1, y, 20);
        if (tickerNextText != -1)
        {
			gridID = tickerNextText;
            x1 += screen.getTextWidthById(tickerText, 1) + 5;
            screen.drawTextById(gridID, 1, x1, y, 20);
        }
		
    }

    
    /**
     * Cursor while confirming, otherwise the label above the focused object.
     */
    private void drawFocus(Graphics g1) {
        // Nothing is drawn while a bought object is shown (phase 6) or while a card outcome is up.
        if (buildPhase != 6 && cardPhase != 1)
        {
            AppEngine d = this.screen;
            House layout = this.houseMap;
            int focusX = scrollX;
            int focusY = scrollY;
            // While confirming with a focused actor, the cursor follows cameraX/cameraY instead
            // of the scroll position; both are 16.16 and relative to the layout centre.
            if (confirmOpen && focusActor != null) {
            	focusX = cameraX;
            	focusY = cameraY;
            }
            int cursorX = (focusX >> 16) + layout.getCenterX();
            int cursorY = layout.getCenterY() + (focusY >> 16);

            if (confirmOpen) {
            	drawCursor(g1, cursorX, cursorY);
            } else if (objectsChanged && focusActor != null && focusTimer < 1000) {
            	int textId = focusActor.getLabelId();
            	if (textId != 24)
            	{
            		int textWidth = d.getTextWidthById(textId, 1);
            		int textHeight = d.getFontHeight(1) - 2;
            		int boxWidth = textWidth + 3 + 3;
            		int boxHeight = textHeight + 2 + 2;
            		// The label box ends 30 px right of the cursor and is kept on screen at the
            		// left edge. Text id 24 is skipped here as in drawItems.
            		int boxX = Math.max(0, cursorX + 30 - boxWidth);
            		cursorY -= 15;
            		int boxY = cursorY - boxHeight;
            		SpriteAnim.setPaletteColor(g1, 0x3f);
            		g1.drawRect(boxX, boxY, boxWidth, boxHeight);
            		g1.fillHorizontalGradient(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1, 0, new int[] { -10843467, -5376001 });

            		d.drawTextById(textId, 1, (boxX + 3) + (textWidth >> 1), (boxY + 2), 17);
            	}
            }
        }
    }

    
    /**
     * Marks the hit-list object under focus with the banner 20 px above it and draws the list in 4
     * columns.
     */
    private void drawList(Graphics g1) {
    	int screenPos[] = new int[2];
    	((HouseObject) hitActors.elementAt(hitListSelection)).computeScreenPos(screenPos);
		int x = (screenPos[0] >> 16) + getCatalog().getCenterX();
    	int y = (screenPos[1] >> 16) + getCatalog().getCenterY() - 20;

		bannerIcon.paint(g1, x, y);
		drawMenuList(g1, hitList, 4);
    }

    
    /**
     * A sim target gets a 2-column menu; other objects get 4 columns.
     */
    private void drawBottomIcons(Graphics g1) {
    	int isSim = hoverItem != null && hoverItem.hasFlag(16384) ? 1 : 0;
    	int columns = isSim != 0 ? 2 : 4;
    	drawMenuList(g1, objectMenu, columns);
    }

    
    /**
     * Care rows and action label for the current target.
     */
    private void drawItems(Graphics g1) {
        int itemIcon;
        int index;
        byte showLabel;
        int costId;
		int targetId;
        SimAgent gamewindow = this.world;
        targetId = findTargetId();

    	if (!objectMenuOpen || busy)
    	{
    		showLabel = 1;
    	} else
    	{
    		showLabel = 0;
    	}
    	if (!busy && objectMenuOpen)
    	{
            if (hoverItem != null && hoverItem.hasFlag(16384))
           	{
    			targetId = ((Sim) hoverItem).getSlot();
           	}
        } else if (gamewindow.isTalkTimerRunning())
        {
        	targetId = gamewindow.getTalkTarget();
        	showLabel = 1;
        }

		if (targetId != -1) {
    		AppEngine d2 = screen;
    		int pos[] = tmpPos;
    		gamewindow.getRelationProgress(targetId, pos);

    		// One row for the relation plus one for each filled pair in pos, 33 px each. For
    		// example, two pairs give three rows, 99 px above the bar.
    		int yOffsetCount = 1 + ((pos[0] != -1) ? 1 : 0) + ((pos[2] != -1) ? 1 : 0);
    		int leftX = viewX + 10;
    		int rowWidth = d2.getScreenWidth() >> 1;
    		int rowHeight = SpriteAnim.getHeight(683, 0);

    		int topY = (this.screen.getScreenHeight() - 0) - bottomBarHeight - yOffsetCount * 33;
    		// The ticker row is drawn only when tickerText is set, so the rows move up only in
    		// that case.
    		if (tickerText != -1)
    			topY -= rowHeight;

    		drawCareRow(g1, leftX, topY, rowWidth, gamewindow.getRelationState(targetId), 0x10000, true);
    		int rowY = topY + 33;
    		index = 0;
    		while (index < 4) {
    			itemIcon = pos[index];
    			if (itemIcon == -1) // no more rows
    				break;
    			int value = pos[index + 1];
    			drawCareRow(g1, leftX, rowY, rowWidth, itemIcon, value, false);
    			index += 2; // icon and value pairs
    			rowY += 33;
    		}

			// The label shows the target's name, and a second line with the player's current
			// action when the player is acting on this same sim.
			if (showLabel != 0) {
				costId = -1;
				Sim activeSim = getPlayerSim().getTargetSim();
				if (activeSim != null && activeSim.getSlot() == targetId)
					costId = gamewindow.getActionLabelId(getPlayerSim().getActionId());
				if (costId == 24)
					costId = -1;
				int labelY = topY - rowHeight - 4 - (costId != -1 ? rowHeight : 0);
				int textWidth = rowWidth - 4;
				int pointsMenu[] = new int[] { -8089914, -12432021 };
				g1.fillGradient(leftX, labelY, rowWidth, rowHeight, 0, pointsMenu);
				int selected = 17;
				int actionIndex = gamewindow.getSimNameId(targetId);
				d2.drawTextById(actionIndex, 0, leftX + (rowWidth >> 1), labelY + 3, selected);
				if (costId != -1) {
					int costY = labelY + rowHeight + 1;
					g1.fillGradient(leftX, costY, rowWidth, rowHeight, 0, pointsMenu);
					d2.drawMenuItem(g1, costId, 1, leftX + 2, costY + 3, textWidth, selected);
				}
			}
		}
    }

    
    /**
     * Draws the pause overlay's page: an engine menu if one is open, otherwise the list, a
     * confirmation panel or the debug list, chosen by lastState.
     */
    private void drawControls(Graphics g1) {
        AppEngine engine = this.screen;
        int panelMode = lastState;
        
        if (engine.getMenuType() != -1) {
			engine.drawSharedMenu(g1);
        } else if (panelMode == 0) {
        	drawMenuList(g1, pauseMenu, 1);
        } else if (panelMode == 2 || panelMode == 3 || panelMode == 1 || panelMode == 4) {
        	engine.drawBackdrop(g1);
        	showMainPanel(g1);
        } else if (panelMode == 5) {
        	drawDebugMenu(g1);
        }
    }

	
	/**
     * Segmented bar filled in proportion to a 16.16 value, full at 5.
     */
	private void drawProgressBar(Graphics g1, int x, int y, int w, int value) {
		int innerWidth = w - 2;
		// Shifting right by 10 turns 5.0 (327680) into 320, so the fill is value / 5.0 of the
		// inner width. For example, 2.5 fills half.
		int fillWidth = (value - 0 >> 10) * innerWidth / 320;
		int barHeight = SpriteAnim.getHeight(670, 0);
		int innerX = x + 1;
		int innerY = y + 1;
		SpriteAnim.setPaletteColor(g1, 0x3f);
		g1.drawRect(x, y, w - 1, barHeight + 2 - 1);
		int oldX = g1.getClipX();
		int oldY = g1.getClipY();
		int oldW = g1.getClipWidth();
		int oldH = g1.getClipHeight();
		g1.setClip(innerX, oldY, innerWidth, oldH);
		SpriteAnim.drawFrame(g1, 670, 0, innerX, innerY);
		g1.setClip(oldX, oldY, oldW, oldH);
		SpriteAnim.setPaletteColor(g1, 0x3f);
		// The tick lines at each fifth are drawn twice, once over the background and once over the
		// fill, in different palette colours.
		for (int step = 1; step < 5; step++) {
			g1.fillRect(w * step / 5 + x, innerY, 1, barHeight);
		}

		g1.setClip(innerX, oldY, fillWidth, oldH);
		SpriteAnim.drawFrame(g1, 671, 0, innerX, innerY);
		SpriteAnim.setPaletteColor(g1, 0x3e);
		for (int step = 1; step < 5; step++) {
			g1.fillRect(w * step / 5 + x, innerY, 1, barHeight);
		}

		g1.setClip(oldX, oldY, oldW, oldH);
	}


	/**
	 * Input for state 3. Confirm flushes the display and saves, and both presses request state 2,
	 * which opens the scene queued by queueTouch.
	 */
	private void handleClickArea(int x, int y) {
		if(isPressed(x, y, 4128, 256))
		{
			AppEngine eng = screen;
			AppEngine.flushDisplay();
			eng.saveGameRecords();
			requestState(2);
		}
		else
		if(isPressed(x, y, 0, 512))
		{
			requestState(2);
		}
	}


	private void drawSideIcons(Graphics g1) {
		drawMenuList(g1, actionsMenu, 1);
	}

	
	/**
     * Background bar, then the value bar; values below 35 use the low style.
     */
    private void drawGauge(Graphics g1, int x, int y, int w, int value) {
        drawBarSegment(g1, x, y, w, 65536, 677, 678, 676, 0);
        // The value is out of 100.0, so div(value, 6553600) gives the fill fraction; 50.0 fills
        // half.
        int style = (value < (35 << 16)) ? 2 : 1;
        drawBarSegment(g1, x, y, w, 
        	FixedMath.div(value, 6553600)
        , 
        677, 678, 
        676, style);
    }


	/**
	 * Live house input (state 5). Separate presses open the pause menu or the actions menu;
	 * otherwise the held keys scroll, and two shortcut presses open info tabs 4 and 3.
	 */
	private void handleTapAt(int x, int y) {
        if(isPressed(x, y, 0, 5))
           	openPauseMenu();
        else
        if(isPressed(x, y, 0x100000, 1024))
           	openActionsMenu();
        else
		{
			setFlags(x);
			if(isPressed(x, y, 2048, 0))
			{
				setState(8);
				setInfoTab(4);
				actionTaken = true;
			}
			else
			if(isPressed(x, y, 1024, 0))
			{
				setState(8);
				setInfoTab(3);
				actionTaken = true;
			}
		}
    }

	
    /**
     * Draws confirm mode's frame, title and the line showing the current step number and the label
     * of that step's object.
     */
    private void drawStatusBar(Graphics g1) {
    	AppEngine engine = screen;
        int barHeight = SpriteAnim.getHeight(589, 0);
        int topY = viewY + (barHeight >> 1);
    	int bottomY = viewY + viewHeight - (barHeight >> 1);

        drawSelectionBox(g1, viewX, viewY, viewWidth, viewHeight, 589, -1);
        engine.drawTextById(124, 0, 1, topY, 2);
        
		// headerIconIds[2] is the zero-based current step and is shown as step + 1. The object type
		// for step n is read from headerIconIds[n + 5], so step 0 uses headerIconIds[5].
		int index = headerIconIds[2] + 5;
		int textId = findObjectByType(headerIconIds[index]).getLabelId();
		EncodedString encodedString = engine.nextBuffer();
		engine.appendNumber(headerIconIds[2] + 1);
		engine.appendTextById(29);
		engine.appendTextById(textId);
		engine.drawStringAt(encodedString, 1, 1, bottomY, 2);

        int iconY = bottomY - (SpriteAnim.getHeight(557, 0) >> 1);
        int rightX = engine.getScreenWidth() - 3;
    }


	/**
	 * With subtitles on, state 3 shows a confirmation panel first and handleClickArea continues
	 * from it. Otherwise the scene change is requested straight away.
	 */
	private void queueTouch(int x, int y) {
        if(screen.isSubtitlesOn())
        {
            nextScene = x;
            nextSceneArg = y;
            setState(3);
        } else
		{
			queueTouchAlt(x, y);
		}
    }


    /**
     * Draws build state 7 by phase. Message phases show the catalogue panel under the message, map
     * phases draw only the house, and phases 5 and 9 show a price panel.
     */
    private void drawByMode(Graphics g1) {
    	AppEngine d = screen;
        switch(buildPhase)
        {
        case 3:
		case 7:
		case 8:
			drawInfo(g1);
			d.drawBackdrop(g1);
			showMainPanel(g1);
			break;

		case 1:
		case 11:
    	case 4:
    	case 6:
    		drawQueue(g1);
    		break;
    		
		case 5:
		case 9:
		{
			int textId;
			int labelId;
			int price;
			if (buildPhase == 5) {
				textId = houseMap.getObjectNameId(currentId);
				labelId = 709;
				price = houseMap.getObjectPrice(currentId);
			} else {
				// Mode 9 reads the focused actor, so focusActor must be set whenever buildPhase is
				// 9; mode 5 uses currentId instead.
				textId = houseMap.getObjectNameId(focusActor.getType());
				labelId = 710;
				price = houseMap.getObjectSellPrice(focusActor.getType());
			}
			setSlot(1, textId);
			setSlot(2, labelId);
			EncodedString encodedString = d.nextBuffer();
			d.appendMoney(price);
			d.setStringSlotRef(-9, encodedString);
			setSlot(3, -9);
			drawQueue(g1);
			d.drawBackdrop(g1);
			drawFullPanel(g1, 21);
			measureScene(g1);
			break;
		}

		case 2:
			drawInfo(g1);
			break;

		case 10:
			drawPrompt(g1);
			break;
		}
		measureScene(g1);
    }    

    
    /**
     * Sets the scene to request and fades to state 2.
     */
    private void queueTouchAlt(int x, int y) {
        nextScene = x;
        nextSceneArg = y;
        requestState(2);
    }


    /**
     * Draws the catalogue panel for the selected object, showing its price, or text 711 when the
     * object is not allowed at this stage.
     */
    private void drawInfo(Graphics g1) {
        AppEngine screen = this.screen;
    	House layout = this.houseMap;
        int index = layout.getCatalogObject(getSelectedIndex());
        
        if(!layout.isAllowedAtStage(index))
        {
            setSlot(1, 711);
        } else
        {
            EncodedString encodedString = screen.nextBuffer();
            screen.appendMoney(layout.getObjectPrice(index));
            screen.setStringSlotRef(-9, encodedString);
            setSlot(1, -9);
        }
        drawFullPanel(g1, 24);
        measureScene(g1);
    }


    /**
     * Like queueTouchAlt, but enters state 2 at once without waiting for a fade.
     */
    private void queueTouchSecond(int x, int y) {
        nextScene = x;
        nextSceneArg = y;
        setState(2);
    }


	/**
	 * Draws the upgrade offer (phase 10) with the upgrade cost in field 3.
	 */
	private void drawPrompt(Graphics g1) {
		AppEngine d = screen;
		
		setSlot(1, 771);
		setSlot(2, 776);
		EncodedString encodedString = d.nextBuffer();
		d.appendMoney(houseMap.getUpgradeCost());
		d.setStringSlotRef(-9, encodedString);
		setSlot(3, -9);
		drawQueue(g1);
		d.drawBackdrop(g1);
		drawFullPanel(g1, 21);
		measureScene(g1);

	}


	/**
	 * Input while a message is open. Keys scroll its text, and the press with 528416 and 8
	 * dismisses it.
	 */
	private void handleKeyPress(int x, int y) {
		handleScrollKey(x);
		if (isPressed(x, y, 528416, 8))
		{
			dismissMessage();
		}
	}


	/**
	 * Draws state 8 for the current info tab. Each tab has its own panel or draws its own fields
	 * first.
	 */
	private void drawByPage(Graphics g1) {
		switch (infoTab) {
		case 0:
			drawFullPanel(g1, 15); 
			break;

		case 9:
			drawUnitPanel(g1);
			break;

		case 10:
			drawObjectPanel(g1);
			break;

		case 2:
			drawFullPanel(g1, 18);
			break;

		case 3:
			drawFullPanel(g1, 12);
			break;

		case 1:
			drawStats(g1, false);
			break;
			
		case 4:
			drawCounters(g1);
			break;

		case 6:
        	drawFullPanel(g1, 13);
        	break;
            
		case 5:
			drawPersonaTab(g1);
			break;
		}
		measureScene(g1);
	}


    /**
     * Input for state 9. The confirm press runs the follow-up chosen by showTimedMessage.
     */
    private void handleMenuTap(int x, int y) {
        if(isPressed(x, y, 4128, 28))
        {
            switch(messageFollowUp)
            {
            case 0:
                setState(5);
                break;

            case 1:
                showQuit();
                break;

            case 2:
				// When getActionId() returns 159, the player's action is interrupted before
				// switching to state 5.
				if(getPlayerSim().getActionId() == 159)
                {
                    getPlayerSim().interrupt();
                }
                setState(5);
                break;

            case 3:
            	startActionMode(6, -1, -1);
                break;

            case 4:
            	startActionMode(7, -1, -1);
                break;
            }
        }
    }

    
	/**
	 * Fills the counters tab with the mood text, the day number and the total earned.
	 */
	private void drawCounters(Graphics g1) {
		AppEngine d = screen;
		SimAgent gw = world;
		setSlot(1, gw.getMoodTextId());
		int days = gw.getDayNumber();
		EncodedString encodedString = d.nextBuffer();
		d.appendNumber(days);
		d.setStringSlotRef(-9, encodedString);
		setSlot(2, -9);
		encodedString = d.nextBuffer();

		int earned = gw.getTotalEarned();
		d.appendMoney(earned);  
		d.setStringSlotRef(-8, encodedString);
		setSlot(3, -8);
		drawFullPanel(g1, 11);
	}


    private void drawPersonaTab(Graphics g) {
        AppEngine app = screen;
        app.setStringSlotRef(-9, app.getActiveSaveName());
        setSlot(1, -9);
        setSlot(2, world.getPersonaNameId(world.getPersonaIdx()));
        drawFullPanel(g, 17);
    }


    /**
     * Picks the building frame from persona slot 2, the level: slot 0 equal to 0 uses 92 to 95,
     * otherwise 84 to 87. Levels above 2 use the last frame. For example, level 2 with slot 0
     * nonzero gives 86.
     */
    private int getBuildingFrame(int type) {
        SimAgent world = this.world;
        int level = world.getPersonaSlot(type, 2);
        return (world.getPersonaSlot(type, 0) == 0)
                ? (level == 0 ? 92 : level == 1 ? 93 : level == 2 ? 94 : 95)
                : (level == 0 ? 84 : level == 1 ? 85 : level == 2 ? 86 : 87);
    }


    private void setActorStateForType(int newState, int type) {
        HouseObject[] actors = getObjects();
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                HouseObject a = actors[i];
                if (a.getType() == type) {
                    a.applyState(newState);
                }
            }
        }
    }


    private void drawObjectPanel(Graphics g) {
        AppEngine app = screen;
        House houseMap = this.houseMap;
        SpriteAnim.setPaletteColor(g, 63);
        g.fillRect(0, 0, app.getScreenWidth(), app.getScreenHeight());
        int textHeight = drawHeader(g, 4, app.getScreenWidth() - 8, 122);
        // partsTypeIndex is used here as the object index.
        setSlot(1, houseMap.getItemNameId(houseMap.getRecipeResult(partsTypeIndex)));
        drawFixedPanel(g, 14, textHeight);
    }


    /**
     * Per-frame live house update. While sims wait for images it switches to state 6. During a
     * transition, adjustSpeed moves it on. Otherwise objects, camera and world all advance, and
     * the autonomy ticker for the current mode runs unless a transition or fade is under way.
     */
    private void tickLiveHouse(int delta) {
        if (!isBusy()) {
            SimAgent agent = this.world;
            if (pendingSimLoads > 0) {
                setState(6);
            } else {
                if (isInTransition()) {
                    adjustSpeed(delta);
                }
                // handleCommands runs only when not messageOpen and not paused. If it returns true,
                // the rest of this tick is skipped for the frame.
                if (messageOpen || agent.cooldownActive() || !handleCommands()) {
                    updateTicker(delta);
                    lastDelta = delta;
                    // While the world sleeps, objects tick four times faster.
                    tickItems(agent.isSleeping() ? delta << 2 : delta);
                    updateCamera(delta);
                    moveCamera(delta);
                    tickArrows(delta);
                    if (!isInTransition() && !screen.isFading()) {
                        hasTicked = true;
                        tickWorld(delta);
                        if (mode == 2) {
                            tickNpcHouse(delta);
                        } else if (mode == 0) {
                            tickSimStates(delta);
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


    private void handleHitListInput(int eventOrX, int modifiersOrY) {
        if (isPressed(eventOrX, modifiersOrY, 0, 4)) {
            closeHitList();
        } else if (isPressed(eventOrX, modifiersOrY, 4128, 16)) {
            // The key is read before closeHitList, so the selection passed on is the one
            // present at the press, whatever the clear does to the buffer.
            short savedKey = hitList[2];
            closeHitList();
            handleListSelect(savedKey);
        } else {
            screen.moveSelection(hitList, eventOrX);
            hitListSelection = hitList[2];
        }
    }


    /**
     * Fills the known-sim detail tab. A sim without a partner gets text 24 in fields 2 and 3.
     */
    private void drawUnitPanel(Graphics g) {
        AppEngine app = screen;
        SimAgent saveMgr = this.world;
        int actor = getSelectedSlotId();
        SpriteAnim.setPaletteColor(g, 63);
        g.fillRect(0, 0, app.getScreenWidth(), app.getScreenHeight());
        int textHeight = drawHeader(g, 4, app.getScreenWidth() - 8, 116);
        setSlot(1, saveMgr.getSimNameId(actor));
        int partner = saveMgr.getCostType(actor);
        if (partner == -1) {
            setSlot(2, 24);
            setSlot(3, 24);
        } else {
            setSlot(2, 645);
            setSlot(3, saveMgr.getSimNameId(partner));
        }
        setSlot(4, saveMgr.getJobNameId(saveMgr.jobOf(actor)));
        drawFixedPanel(g, 16, textHeight);
    }


    public int getSelectedSlotId() {
        return world.getKnownSim(defaultIndex);
    }


    /**
     * With a 5 percent chance the work result is shown as action mode 0 with a random work text;
     * otherwise state 11 runs doWorkShift and shows its result.
     */
    public void showTutorial() {
        if (screen.getRandomPercent() < 5) {
            queueAction(world.pickWorkText());
        } else {
            setState(11);
        }
    }


    /**
     * Asks whether to quit the job, showing the player's rank title as the text, in state 13;
     * onTap handles the answer.
     */
    public void showQuitConfirm() {
        allowPlace = false;
        SimAgent world = this.world;
        showMessageBox(world.getRankTitleId(world.jobOf(0), world.rankOf(0)), 705);
        setState(13);
    }


    public void requestStop() {
        confirmed = true;
    }


    public void requestSave() {
        exitRequested = true;
    }


    /**
     * True once more than 20000 units of delta have accumulated in idleTicks since the last
     * resetHold.
     */
    public boolean isOverloaded() {
        return idleTicks > 20000;
    }


    public void startBattle() {
        closeMenus();
        setState(7);
        setBuildPhase(2);
    }


    /**
     * Opens the upgrade offer, or explains why not: cost -1 and cost 0 each have their own
     * message.
     */
    public void tryStartBuild() {
        closeMenus();
        int cost = houseMap.getUpgradeCost();
        if (cost == -1) {
            showMessageBox(775, 310);
        } else if (cost == 0) {
            showMessageBox(774, 310);
        } else {
            setState(7);
            setBuildPhase(10);
        }
    }


    public SimAgent getWorld() {
        return world;
    }


    public House getCatalog() {
        return houseMap;
    }


    public boolean isActionActive() {
        // Action mode steps 0, 1 and 5 count as inactive. Every other value is active.
        return actionModeStep != 0 && actionModeStep != 1 && actionModeStep != 5;
    }


    public boolean isInSelectMode() {
        return state == 16;
    }


    /**
     * Opens the debug page through the pause overlay, but only in the live state and not when that
     * page is already showing.
     */
    public void cancelMove() {
        if (state == 5 && (!hasOverlay || lastState != 5)) {
            closeMenus();
            openPauseMenu();
            setMenuState(5);
        }
    }


    public void resetSelection() {
        counter = 0;
    }


    /**
     * Draws one skill row, its name and a progress bar, and returns the row height, two lines.
     * Calling it with a null Graphics only measures. The widest skill name is measured once and
     * cached.
     */
    public int drawItems(Graphics g, int x, int y, int width, int height, int index) {
        AppEngine app = screen;
        SimAgent saveMgr = this.world;
        if (labelWidth == 0) {
            int count = saveMgr.getSkillCount();
            int max = 0;
            for (int i = 0; i < count; i++) {
                int w = app.getTextWidthById(saveMgr.getSkillNameId(i), 1);
                if (w > max) {
                    max = w;
                }
            }
            labelWidth = max;
        }
        if (g != null) {
            int moodIcon = saveMgr.getSkillNameId(index);
            int moodValue = saveMgr.getSkillLevel(index);
            int valueLabel = saveMgr.getSkillRankTextId(index);
            int barWidth = width - labelWidth - 3;
            int barX = x + width - barWidth;
            app.drawTextById(moodIcon, 1, x, y + 1, 20);
            drawProgressBar(g, barX, y + 1, barWidth, moodValue);
            app.drawTextById(valueLabel, 1, barX, lineHeight + y + 1, 20);
        }
        return lineHeight << 1;
    }


    /**
     * Draws the catalogue preview in a square half a screen wide at the right of the info area.
     * info[2] is reduced by the square plus 3 px, and info[3] is set to the square minus 38.
     */
    public int drawSlotIcon(Graphics g, int[] info) {
        int totalW = info[2];
        int cell = AppEngine.getInstance().getScreenWidth() / 2;
        info[3] = cell - 38;
        if (g != null) {
            int x = info[0] + totalW - cell;
            int y = info[1];
            drawDefaultFrame(g, x, y, cell, cell);
            House cat = this.houseMap;
            int classId = cat.getCatalogObject(getSelectedIndex());
            int animId = cat.getObjectAnim(classId);
            int partId = cat.getAnimSet(classId, 0);
            // 195 marks an object without its own animation; its parts are tried instead
            if (animId == 195 && partId != 0) {
                animId = cat.getDirectionalAnim(partId, 1);
                if (animId == 195) {
                    animId = cat.getDirectionalAnim(partId, 2);
                }
            }
            AppEngine.checkCondition(animId != 195, "where's the anim for this furniture?");
            int offsetX = SpriteAnim.getMinX(animId, 0);
            int offsetY = SpriteAnim.getMinY(animId, 0);
            SpriteAnim.drawFrame(g, animId, 0,
                    x + (cell >> 1) - offsetX - (SpriteAnim.getWidth(animId, 0) >> 1),
                    (cell >> 1) + y - offsetY - (SpriteAnim.getHeight(animId, 0) >> 1));
        }
        info[2] = totalW - cell - 3;
        return cell;
    }


    /**
     * Creates a scene object of a type. Flag 0x4000 makes a Sim and flag 0x2000 a plain object;
     * any other type returns null without adding anything. In mode 2 types 2 and 3 count as plain
     * objects.
     */
    public HouseObject createActor(int type, int x, int y, int z, int variant) {
        int flags = houseMap.getObjectFlags(type);
        if (isInMode2() && (type == 2 || type == 3)) {
            flags |= 0x2000;
        }
        HouseObject instance;
        if ((flags & 0x4000) != 0) {
            instance = new Sim(this);
            if (type == 0) {
                // Type 0 becomes ownerSim, the sim getPlayerSim returns.
                ownerSim = (Sim) instance;
            }
        } else if ((flags & 0x2000) != 0) {
            instance = new HouseObject(this);
        } else {
            instance = null;
        }
        if (instance != null) {
            instance.placeAt(type, x, y, z, variant);
            addObject(instance);
            if (instance.hasFlag(16384)) {
                loadSimIntoBank((Sim) instance);
            }
        }
        return instance;
    }


    /**
     * Places a new object at the first spot of relatedTo, tried in order from 0, whose grid cell
     * is open.
     */
    public HouseObject spawnAlongPath(int type, HouseObject relatedTo, int variant) {
        int[] pos = this.tmpPos;
        int idx = 0;
        do {
            relatedTo.computeSpotPosition(pos, idx);
            idx++;
        } while (!houseMap.isGridOpen(pos[0], pos[1]));
        return createActor(type, pos[0], pos[1], 0, variant);
    }


    /**
     * Shows hint type at most once, and only with hints on. The message closes menus and takes
     * input until dismissed.
     */
    public void onMessage(byte type) {
        AppEngine app = screen;
        if (!app.isMessageShown(type)) {
            app.markMessageShown(type);
            if (app.isHintsOn()) {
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
                closeMenus();
                setPageText(textId, titleId);
                // Setting messageOpen routes later input to handleKeyPress and skips command handling
                // in tickLiveHouse.
                messageOpen = true;
                updatePrompts();
            }
        }
    }


    @Override
    public void onStart(int originFlag) {
        AppEngine app = screen;
        SimAgent agent = app.getSimAgent();
        AppEngine.logDebug("SceneGame.starting");
        agent.endConversation();
        if (titleBar == null) {
            titleBar = new FrameSequencer();
            headerBar = new FrameSequencer();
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
        pendingState = 0;
        nextScene = 0;
        nextSceneArg = -1;
        busy = false;
        bottomBarHeight = SpriteAnim.getHeight(595, 0) + SpriteAnim.getHeight(594, 0);
        viewX = 0;
        viewY = 0;
        viewWidth = app.getScreenWidth() - viewX;
        // The view runs from the top down to the bottom bar, overlapping it by 5 pixels. With a
        // 320 high screen and a 40 high bar, this gives 285, and menuRows (285 - 70) / 60 = 3.
        viewHeight = app.getScreenHeight() - 0 - viewY - bottomBarHeight + 5;
        menuRows = (short) ((viewHeight - 70) / 60);
        thread = null;
        initAssets();
        walkSoundPlayed = false;
        messageOpen = false;
        lastDelta = 0;
        shownMoney = agent.getMoney();
        messageFollowUp = 0;
        transitionPhase = 0;
        tickerText = -1;
        tickerNextText = -1;
        focusActor = null;
        focusMask = 0;
        gliding = false;
        leftHeld = false;
        rightHeld = false;
        downHeld = false;
        upHeld = false;
        screenX = 0;
        screenY = 0;
        bobberDepth = 0;
        dragStartY = 0;
        cursorIndex = 0;
        fishPull = 0;
        cameraSettled = false;
        currentObject = null;
        hasCurrentObject = false;
        actorList = null;
        simList = null;
        ownerSim = null;
        if (objectStack == null) {
            objectStack = new Stack<>();
        }
        objectStack.removeAllElements();
        objectsChanged = true;
        simsChanged = true;
        objectMenuOpen = false;
        cancelled = false;
        selectedOption = 0;
        if (objectMenu == null) {
            objectMenu = new short[55];
            commandArgs = new short[55];
            slotLevels = new short[55];
        }
        hoverItem = null;
        hasOverlay = false;
        if (pauseMenu == null) {
            short[] ids = new short[15];
            AppEngine.initMenu(ids, 66, app.getVisibleRows());
            AppEngine.appendMenuItem(ids, 67);
            AppEngine.appendMenuItem(ids, 60);
            AppEngine.appendMenuItem(ids, 61);
            AppEngine.appendMenuItem(ids, 70);
            AppEngine.appendMenuItem(ids, 72);
            AppEngine.appendMenuItem(ids, 74);
            AppEngine.appendMenuItem(ids, 76);
            pauseMenu = ids;
        }
        if (hitList == null) {
            hitList = new short[25];
        }
        lastState = 0;
        actionsMenuOpen = false;
        actionTaken = false;
        if (actionsMenu == null) {
            actionsMenu = new short[20];
        }
        confirmOpen = false;
        if (headerIconIds == null) {
            headerIconIds = new short[25];
        }
        buildPhase = 0;
        dragSprite = null;
        infoTab = -1;
        loadedSlotId = 0;
        defaultIndex = 0;
        partsTypeIndex = 0;
        cursorX = 0;
        focusCol = 0;
        focusRow = 0;
        shiftResult = 0;
        allowPlace = false;
        exitRequested = false;
        confirmed = false;
        pendingItem = -1;
        pendingX = 0;
        pendingY = 0;
        pendingZ = 0;
        eventTimer = 0;
        idleTimer = 0;
        extraArgs = null;
        idleTicks = 0;
        clearQueue();
        world = agent;
        houseMap = app.getHouse();
        shownMood = agent.getMoodValue();
        // clockSkip is cleared here, before the origin checks, so that origin 97 can set it to
        // 30 below.
        clockSkip = 0;
        questRewardPending = false;
        actionModeStep = 0;
        savedFocus = null;
        minigameStep = 0;
        minigameObject = null;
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
        SpriteAnim.loadImage(app.getLoader(), 72);
        infoSprite = new FrameSequencer();
        infoSprite.setSequence(661, 20);
        initLayout();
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
            clockSkip = 30;
            originFlag = 5;
        } else {
            originFlag = originFlag == -1 ? 5 : originFlag;
        }
        ackCount = originFlag;
        setState(1);
        AppEngine.logDebug("SceneGame.started");
    }


    @Override
    public void onInput(int eventOrX, int modifiersOrY) {
        // Input is ignored while loading (state 1), and while a transition runs, unless transitionPhase
        // is 2.
        if (state != 1 && (!isInTransition() || transitionPhase == 2)) {
            AppEngine app = screen;
            // A pending state change waits for the fade to finish. It is applied once and then
            // cleared.
            if (app.isFadeDone() && pendingState != 0) {
                setState(pendingState);
                app.fadeOut();
                pendingState = 0;
            } else if (!app.isFading()) {
                // Overlays take priority in this order. busy blocks only the object menu, hit list and
                // actions menu handlers, not the overlay, message or confirm ones.
                if (hasOverlay) {
                    handleTouch(eventOrX, modifiersOrY);
                } else if (!busy && objectMenuOpen) {
                    handleKeyInput(eventOrX, modifiersOrY);
                } else if (!busy && hitListOpen) {
                    handleHitListInput(eventOrX, modifiersOrY);
                } else if (!busy && actionsMenuOpen) {
                    handleTapTargets(eventOrX, modifiersOrY);
                } else if (messageOpen) {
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
                            handleTapZone(eventOrX, modifiersOrY);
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
                            handleCardTouch(eventOrX, modifiersOrY);
                            break;
                        case 19:
                            handleActionModeTouch(eventOrX, modifiersOrY);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Shows a message in state 9, and messageFollowUp decides what the confirm press does next.
     */
    public void showTimedMessage(int titleId, int textId, int messageFollowUp) {
        closeMessage();
        this.messageFollowUp = messageFollowUp;
        showMessageBox(textId, titleId);
        setState(9);
    }


    /**
     * Opens the job panel for a column and row. A rank that is not open is shown through
     * selectBuilding instead, unless force is set. The text depends on whether the player has no
     * job, this job or another one.
     */
    public void choosePlot(int focusCol, int focusRow, boolean force) {
        closeMessage();
        this.focusCol = focusCol;
        this.focusRow = focusRow;
        if (focusCol == -1) {
            setTitle(628, 552);
        } else {
            if (!force && !world.isRankOpen(focusCol, focusRow)) {
                selectBuilding(focusCol, focusRow);
                return;
            }
            int plotX = world.jobOf(0);
            int textId = plotX == -1 ? 631 : plotX == focusCol ? 633 : 632;
            screen.layoutText(textId, 1, innerWidth);
        }
        setState(10);
    }


    /**
     * Starts a minigame on an object: closes menus, clears the pool, runs the kind's setup, stores
     * a clock jump of 20 for known kinds and enters state 16 at step 0.
     */
    public void startMinigame(int minigameKind, HouseObject minigameObject) {
        closeMenus();
        world.startCooldown();
        this.minigameObject = minigameObject;
        this.minigameKind = minigameKind;
        clearSlots();
        barValue = 0;
        // The board fills the lower half of the panel, above the bottom bar.
        boardBottom = viewY + viewHeight - 10;
        // For example, viewHeight 285 at viewY 0 gives boardBottom 275 and boardTop 275 - 142 + 40
        // = 173.
        boardTop = boardBottom - (viewHeight >> 1) + 40;
        int delay;
        switch (minigameKind) {
            case 0:
                initCooking();
                delay = 20;
                break;
            case 1:
                initFishing();
                delay = 20;
                break;
            case 2:
                initRoute();
                delay = 20;
                break;
            case 3:
                initRepairing();
                delay = 20;
                break;
            default:
                delay = 0;
                break;
        }
        clockSkip = delay;
        setState(16);
        setMinigameStep(0);
    }


    /**
     * Starts the player's interaction, and lets every other sim react to the target through
     * handleInteractionTarget.
     */
    public void broadcastAction(int action, HouseObject target, int argument, int extra) {
        Sim player = getPlayerSim();
        player.startInteraction(action, target, argument, extra);
        Sim[] sims = getSims();
        for (int i = 0; i < sims.length; i++) {
            Sim sim = sims[i];
            if (sim != player) {
                sim.handleInteractionTarget(target);
            }
        }
    }


    /**
     * Offers an action to the other sims. Flag 0x20000 limits it to sims from the shown house, and
     * with flag 0x400000 the first sim that responds ends the loop.
     */
    public void notifySims(int action, Sim actor, HouseObject target) {
        SimAgent world = this.world;
        int houseId = houseMap.getStyleId();
        Sim[] sims = getSims();
        int flags = world.getActionFlags(action);
        if (action == 23) {
            world.setRelationFlag(0, 1);
        }
        for (Sim sim : sims) {
            int simId = sim.getSlot();
            if (simId != 0 && sim != target && sim != actor
                    && ((0x20000 & flags) == 0 || world.getSimHomeStyle(simId) == houseId)
                    && sim.interactWithRomance(action, actor, target)
                    && (0x400000 & flags) != 0) {
                logTrace("sim responded");
                break;
            }
        }
    }


    /**
     * Leaves the house when a map object is tapped. Type 116 and type 1 set the engine selection
     * to 52 or 54 and return with origin 100. Any other type picks its map scene and returns with
     * origin -1.
     */
    public void onActorTapped(HouseObject who) {
        int id = who.getType();
        if (id == 116) {
            screen.setSceneCursor(null);
            screen.setSelection(52);
            queueTouch(2, 100);
        } else if (id == 1) {
            screen.setSceneCursor((Sim) who);
            screen.setSelection(54);
            queueTouch(2, 100);
        } else {
            int index = houseMap.indexOfMapObjectType(id);
            screen.setSceneId(index);
            queueTouch(2, -1);
        }
    }


    /**
     * Finds where a sim sleeps: the first category-4 object it can reserve, or else the last
     * unoccupied category-9 object. If neither exists, only the player sim gets interaction 6.
     */
    public void pickTarget(Sim who) {
        HouseObject[] actors = getObjects();
        HouseObject found = null;
        HouseObject fallback = null;
        for (int i = 0; i < actors.length; i++) {
            HouseObject a = actors[i];
            if (a.getCategory() == 4) {
                if (who.reserveSlot(a)) {
                    found = a;
                    break;
                }
            } else if (a.getCategory() == 9 && a.isUnoccupied()) {
                fallback = a;
            }
        }
        HouseObject target = found != null ? found : fallback;
        if (target != null) {
            who.sleepOn(target);
        } else if (who.getSlot() == 0) {
            who.interactWith(6, null);
        }
    }


    @Override
    public void paintContent(Graphics g) {
        AppEngine app = screen;
        switch (state) {
            case 1:
                app.drawLoadingScreen(g);
                break;
            case 3:
            case 9:
                drawQueue(g);
                app.drawSoftKeyBar(g);
                drawStage(g);
                measureScene(g);
                break;
            case 5:
                drawQueue(g);
                measureScene(g);
                break;
            case 7:
                drawByMode(g);
                break;
            case 8:
                drawByPage(g);
                break;
            case 10:
                drawSigns(g);
                break;
            case 11:
                drawMenu(g);
                break;
            case 12:
                drawStatsScreen(g);
                break;
            case 13:
                drawOverlay(g);
                break;
            case 14:
                drawHud(g);
                break;
            case 15:
                drawRoute(g);
                break;
            case 16:
                drawMapScreen(g);
                break;
            case 17:
                drawShopScreen(g);
                break;
            case 18:
                drawCardScreen(g);
                break;
            case 19:
                drawResultScreen(g);
                break;
            default:
                break;
        }
    }


    public void drawSelector(Graphics g, int x, int y) {
        if (state != 19) {
            buttonLabel.paint(g, x, y);
        }
    }


    /**
     * Draws the catalogue rows that fit the clip, from the scroll offset. Each row is 49 px and
     * registers hit region 10 plus its position on screen.
     */
    public void drawHouseRows(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        AppEngine se = screen;
        House mod = houseMap;
        int ITEM_W = 49;
        int txtX = clipX + 3;
        int renderIndex = getScrollOffset();
        int selectedIndex = getSelectedIndex();
        int rowY = clipY;
        int renderCount = 0;
        for (; (rowY < clipY + clipH) && (renderIndex < getItemCount()); renderIndex++) {
            AppEngine.registerRegion(renderCount + 10, clipX, rowY, clipW, ITEM_W);
            renderCount++;
            int textId = mod.getObjectNameId(mod.getCatalogObject(renderIndex));
            int font;
            if (renderIndex == selectedIndex) {
                drawRowFrame(g, clipX, rowY, clipW, ITEM_W, clipY + clipH, 0x33000000, renderIndex);
                font = 0;
            } else {
                drawRowHighlight(g, clipX, rowY, clipW, ITEM_W, renderIndex);
                font = 1;
            }
            se.drawTextById(textId, font, txtX, rowY + 24, 6);
            rowY += ITEM_W;
            drawSeparator(g, clipX, rowY, clipW);
        }
    }


    /**
     * Input for state 11. After the shift result, a possible promotion shows the next rank;
     * otherwise there is a 15 percent chance of a chance card, or a return to state 5.
     */
    public void handleTapZone(int pointerX, int pointerY) {
        if (isPressed(pointerX, pointerY, 4128, 12)) {
            if (world.canPromote()) {
                choosePlot(world.jobOf(0), world.rankOf(0) + 1, false);
            } else if (screen.getRandomPercent() < 15) {
                showChanceCard(world.pickChanceCard());
            } else {
                setState(5);
            }
        }
    }


    /**
     * Changes state and runs the new state's entry setup. Hit regions, scrollers and held keys are
     * reset first, and leaving state 1 stops the loading thread.
     */
    protected void setState(int newState) {
        AppEngine se = screen;
        AppEngine.resetRegions();
        int oldState = state;
        state = newState;
        elapsed = 0;
        if (oldState == 1) {
            stopThread();
        }
        // Busy is the default for every state; only states 5 and 7 clear it. updatePrompts runs
        // after the switch, so it sees the new state's setup.
        busy = true;
        se.resetScrollers();
        clearDirection();
        switch (newState) {
            case 1:
                startThread();
                loadState = 0;
                objectMenuOpen = false;
                hasOverlay = false;
                break;

            case 2:
                se.requestScene(nextScene, nextSceneArg);
                break;

            case 3:
                closeMenus();
                setTitle(84, 69);
                break;

            case 4:
                se.exitApp();
                break;

            case 5:
                setFocusMask(1);
                busy = false;
                break;

            case 6:
                // A sim that arrived mid-game waits in a bank; its load starts here.
                loadNextSim();
                updatePrompts();
                setTitle(32, 33);
                break;

            case 7:
                busy = false;
                break;

            case 11:
                shiftResult = world.doWorkShift();
                setTitle(704, 703);
                break;

            case 15:
                setTitle(pendingZ, pendingY);
                break;

            default:
                break;
        }
        updatePrompts();
    }


    /**
     * Defers the state change until the fade finishes; onInput applies it.
     */
    protected void requestState(int nextState) {
        pendingState = nextState;
        if (!screen.isFadingIn()) {
            screen.fadeIn();
        }
        clearDirection();
    }


    /**
     * Records a reward for state 15. pendingZ becomes 717 instead of fallbackKey when the item's
     * stack is already full.
     */
    public void setPendingAction(int item, int x, int y, int fallbackKey) {
        pendingItem = item;
        pendingX = x;
        pendingY = y;
        pendingZ = world.itemCount(item) == houseMap.getItemMaxStack(item) ? 717 : fallbackKey;
    }


    /**
     * Shows a text as action mode 0. The text is built in string slot -11, and startActionMode
     * uses that slot as the top text id.
     */
    public void queueAction(int itemId) {
        screen.setStringSlotText(-11, itemId, screen.getActiveSaveName());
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
    public void onUpdate(int delta) {
        elapsed += delta;
        AppEngine se = screen;
        if (state == 1) {
            updateLoading(delta);
        } else {
            advanceTimers(delta);
            if (hitListOpen) {
                infoSprite.update(delta);
            }
            se.advanceScrollTimers(delta);
            zoomRequested = false;
            switch (state) {
                case 8:
                    updateArrows(delta);
                    break;

                case 5:
                    tickLiveHouse(delta);
                    break;

                case 17:
                    updateArrows(delta);
                    se.advanceScrollTimers(delta);
                    break;

                case 19:
                    tickActionMode(delta);
                    break;

                case 6:
                    finishLoad();
                    if (pendingSimLoads == 0) {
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
            // Each non-loading tick clears zoomRequested before the state handlers run, so zoom 30 with
            // pixel scale 4 lasts only while a handler keeps setting it. Otherwise the canvas
            // returns to zoom 1 and scale 2. Each setter is called only when the value differs.
            if (zoomRequested) {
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


    /**
     * Converts grid coordinates to world coordinates before creating the object.
     */
    public HouseObject placeActorAt(int type, int gx, int gy, int zOrder, int subtype) {
        House mod = houseMap;
        int px = mod.toWorldX(gx);
        int py = mod.toWorldY(gy);
        return createActor(type, px, py, zOrder, subtype);
    }


    /**
     * Returns the object of that type nearest to the point by summed x and y distance. On a tie
     * the first one found wins, and null means there is none.
     */
    public HouseObject findObjectOfKind(int category, int gx, int gy) {
        int bestDist = -1;
        HouseObject bestObj = null;
        HouseObject objects[] = getObjects();
        for (int i = 0; i < objects.length; i++) {
            HouseObject obj = objects[i];
            if (obj.getType() != category) {
                continue;
            }
            int dist = Math.abs(gx - obj.getPosX()) + Math.abs(gy - obj.getPosY());
            if (dist < bestDist || bestObj == null) {
                bestDist = dist;
                bestObj = obj;
            }
        }
        return bestObj;
    }


    /**
     * Compares grid cells, not positions, so any object of the category in the same cell matches.
     */
    public boolean hasObjectAt(int category, int gx, int gy) {
        House mod = houseMap;
        gx = mod.toGridColumn(gx);
        gy = mod.toGridRow(gy);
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


    /**
     * Makes the camera follow obj. This is ignored while a menu or confirm mode is open. Passing
     * null sets hasCurrentObject so the cursor still moves with the view.
     */
    public void setPending(HouseObject obj) {
        if (objectMenuOpen || confirmOpen) {
            return;
        }
        currentObject = obj;
        focusActor = null;
        if (obj == null) {
            hasCurrentObject = true;
        }
    }


    /**
     * Focuses obj and starts a glide to its screen position. null drops the focus and pins the
     * target to the cursor.
     */
    public void selectUnit(HouseObject obj) {
        focusActor = obj;
        if (obj != null) {
            int pos[] = tmpPos;
            obj.computeScreenPos(pos);
            cameraX = pos[0];
            cameraY = pos[1];
            gliding = true;
            focusTimer = 0;
        } else {
            cameraX = scrollX;
            cameraY = scrollY;
            gliding = false;
        }
    }


    /**
     * Focuses obj with no glide: the cursor and the view both jump to it.
     */
    public void commitSelection(HouseObject obj) {
        selectUnit(obj);
        scrollX = cameraX;
        scrollY = cameraY;
        centerCamera();
    }


    /**
     * Adds a type 7 object at a spot and sets its animation and offset.
     */
    public void setObjectTarget(int targetX, int targetY, int zOrder, int subtype) {
        HouseObject actor = createActor(7, targetX, targetY, 3, -1);
        if (actor != null) {
            actor.setAnimAndOffset(zOrder, subtype);
        }
    }


    /**
     * Adds a type 8 object showing a money amount at a spot, as handleDrag does after a purchase.
     */
    public void setCellValue(int gx, int gy, int value) {
        HouseObject actor = createActor(8, gx, gy, 3, -1);
        if (actor != null) {
            actor.setMoneyAmount(value);
        }
    }


    /**
     * Removes an object from the scene. The focus and the object menu are dropped if they used it,
     * the footprint is freed, and for a sim its image bank is unloaded and freed.
     */
    public void removeUnit(HouseObject obj) {
        if (focusActor == obj) {
            selectUnit(null);
        }
        if (objectMenuOpen && hoverItem == obj) {
            closeObjectMenu();
        }
        int itemId = obj.hasFlag(0x4000) ? obj.getSlot() : -1;
        obj.setFootprintOccupancy(false);
        objectStack.removeElement(obj);
        objectsChanged = true;
        if (itemId != -1) {
            simsChanged = true;
            int slot = AppEngine.indexOf(itemId, bankSims);
            if (slot != -1) {
                int savedScore = world.getPersonaSlot(itemId, 0);
                int soundFlags = 0x4000 | (savedScore != 0 ? 0x100 : 0x200);
                screen.unloadAnimFrames(soundFlags, slot);
                bankSims[slot] = -1;
            }
        }
    }


    public boolean isInBuildMode() {
        return state == 7;
    }


    public void showTicker(int a, int b) {
        AppEngine se = screen;
        tickerText = (short) a;
        tickerNextText = (short) b;
        tickerTime = 0;
        tickerScroll = 0;
        // tickerWidth keeps the combined width in the upper 16 bits: width of a, plus 5, plus width
        // of b plus 5 when b is not -1. Widths 40 and 30 give (40 + 5 + 35) << 16, which is 80 <<
        // 16.
        int base = (se.getTextWidthById(a, 1) << 16) + 0x50000;
        if (b != -1) {
            base += (se.getTextWidthById(b, 1) + 5) << 16;
        }
        tickerWidth = base;
    }


    /**
     * Draws the known-sim list: each row shows the name and the relation bar. The widest name is
     * measured once so every bar starts at the same x.
     */
    public void drawRowList(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        AppEngine se = screen;
        SimAgent controller = se.getSimAgent();
        if (getItemCount() == 0) {
            se.drawTextById(664, 1, clipX + (clipW >> 1), clipY + 3, 17);
            return;
        }
        if (maxBottomWidth == 0) {
            int count = controller.getSimCount();
            int w = 0;
            for (int i = 1; i < count; i++) {
                int textW = se.getTextWidthById(controller.getSimNameId(i), 1);
                w = w <= textW ? textW : w;
            }
            maxBottomWidth = w;
        }
        int ITEM_W = 49;
        int ICON_W = clipW;
        int TEXT_W = maxBottomWidth;
        int PAD = 3;
        int iconW = ICON_W - TEXT_W - 9;
        int iconX = (clipX + clipW) - iconW - PAD;
        int renderIndex = getScrollOffset();
        int selectedIndex = getSelectedIndex();
        int rowY = clipY;
        while ((rowY < clipY + clipH) && (renderIndex < getItemCount())) {
            int i = controller.getKnownSim(renderIndex);
            int itemId = controller.getSimNameId(i);
            if (renderIndex == selectedIndex) {
                drawRowFrame(g, clipX, rowY, clipW, ITEM_W, clipY + clipH, 0x33000000, renderIndex);
            } else {
                drawRowHighlight(g, clipX, rowY, clipW, ITEM_W, renderIndex);
            }
            se.drawTextById(itemId, 1, clipX + PAD, rowY + 5, 0x14);
            drawCareRow(g, iconX, rowY + PAD + 5, iconW, controller.getRelationState(i), 0x10000, true);
            rowY += ITEM_W;
            drawSeparator(g, clipX, rowY, clipW);
            renderIndex++;
        }
    }


    /**
     * Draws each need with its name and a gauge; the widest name is measured once.
     */
    public void drawBarRows(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        AppEngine se = screen;
        SimAgent controller = se.getSimAgent();
        int count = controller.getNeedCount();
        if (maxCountWidth == 0) {
            int w = 0;
            for (int i = 0; i < count; i++) {
                int textW = se.getTextWidthById(controller.getNeedNameId(i), 1);
                w = w <= textW ? textW : w;
            }
            maxCountWidth = w;
        }
        int ITEM_W = 49;
        int PAD = 3;
        int txtX3 = clipX + PAD;
        int barW = clipW - maxCountWidth - 9;
        int barX = clipX + clipW - barW - PAD;
        int renderIndex = getScrollOffset();
        int rowY = clipY;
        for (; (rowY < clipY + clipH) && (renderIndex < getItemCount()); renderIndex++) {
            int i = controller.getNeedNameId(renderIndex);
            int itemId = controller.getNeedValue(renderIndex);
            drawRowHighlight(g, clipX, rowY, clipW, ITEM_W, renderIndex);
            se.drawTextById(i, 1, txtX3, rowY + 15, 0x14);
            drawGauge(g, barX, rowY + 21, barW, itemId);
            rowY += ITEM_W;
            drawSeparator(g, clipX, rowY, clipW);
        }
    }


    /**
     * Draws item rows for three lists: type 5 owned items, type 9 shop items and type 6
     * ingredients. The selected shop row also gets the two amount arrows as hit regions 3 and 4.
     */
    public void drawStatRows(Graphics g, int clipX, int clipY, int clipW, int clipH, int type) {
        AppEngine se = screen;
        SimAgent controller = world;
        House mod = houseMap;
        int ITEM_W = 49;
        int PAD = 3;
        int txtX = clipX + PAD + 18;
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
                key = controller.getOwnedItem(renderIndex);
            } else if (type == 9) {
                key = mod.getShopItem(pickIndex, renderIndex);
            } else {
                AppEngine.checkCondition(type == 6, "argh!");
                key = mod.getIngredient(partsTypeIndex, renderIndex);
            }
            int iconGroup = mod.getItemNameId(key);
            int shadowIndex = mod.getItemIcon(key);
            if (renderIndex == selectedIndex) {
                drawRowFrame(g, clipX, rowY, clipW, ITEM_W, clipY + clipH, 0x33000000, renderIndex);
                if (type == 9) {
                    arrowIcon.paint(g, percX, rowY + arrowY);
                    bannerIcon.paint(g, txtX5, rowY + arrowY);
                    int pW = SpriteAnim.getWidth(arrowIcon.getSequence(), arrowIcon.getFrame());
                    int pH = SpriteAnim.getHeight(bannerIcon.getSequence(), bannerIcon.getFrame());
                    AppEngine.registerRegion(0x03, percX, rowY + arrowY, pW, pH);
                    AppEngine.registerRegion(0x04, txtX5, rowY + arrowY, pW, pH);
                }
            } else {
                drawRowHighlight(g, clipX, rowY, clipW, ITEM_W, renderIndex);
            }
            if (rowY < (clipY + clipH) - 1) {
                AppEngine.registerRegion(0xA + renderCount, clipX, rowY, clipW, ITEM_W);
            }
            renderCount++;
            SpriteAnim.drawFrame(g, shadowIndex, 0, txtX, rowY + 24);
            if (renderIndex == selectedIndex) {
                se.drawScrollerById(0, g, iconGroup, 1, txtX2, rowY + 24, 70, 6);
            } else {
                se.drawMenuItem(g, iconGroup, 1, txtX2, rowY + 24, 70, 6);
            }
            // On the selected row the count includes the amount being bought or sold, so the
            // player sees the result before confirming.
            int need = controller.itemCount(key);
            if (renderIndex == selectedIndex) {
                need += pickDelta;
            }
            if ((need > 0) || (type == 6) || ((renderIndex == selectedIndex) && (type == 9))) {
                EncodedString str = se.nextBuffer();
                se.appendNumber(need);
                se.appendTextById(27);
                if (type == 6) {
                    se.appendNumber(1);
                } else {
                    se.appendNumber(mod.getItemMaxStack(key));
                }
                se.drawStringAt(str, 1, txtX4, rowY + 24, 3);
            }
            rowY += ITEM_W;
            drawSeparator(g, clipX, rowY, clipW);
        }
        g.setColor(0x33FFFFFF);
        g.fillRect(ICON2_W, clipY, 1, clipH);
        g.fillRect(txtX3, clipY, 1, clipH);
        g.fillRect(divX1, clipY, 1, clipH);
    }


    /**
     * Draws the active dream row and returns the height left: 52 minus the soft key panels.
     */
    public int drawStatusRow(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            int iconX = x + 10;
            int iconY = 24 - (SpriteAnim.getHeight(573, 0) >> 1);
            int textW = w - 30;
            int textX = x + w - textW;
            SimAgent controller = world;
            int entry = controller.getActiveDream();
            int textId = controller.getDreamTextId(entry);
            int iconId = entry == -1 ? 195 : 596;
            screen.drawCachedText(19, textId, 1, textW, textX, y + 24, 6);
            SpriteAnim.drawFrame(g, iconId, 0, iconX, y + iconY);
        }
        return 52 - screen.drawSoftKeyPanels(null, x, y, w, h);
    }


    /**
     * Draws the relation bars for the selected known sim. Calling it with a null Graphics only
     * returns the height, 96.
     */
    public int drawPetRows(Graphics g, int x, int y, int w, int h) {
        if (g == null) return 96;
        SimAgent controller = world;
        int sleepId = getSelectedSlotId();
        drawCareRow(g, x, y, w, controller.getRelationState(sleepId), 0x10000, true);
        int barY = y + 18 + 12;
        int BAR_H = 3;
        int[] displayValues = tmpPos;
        controller.getRelationProgress(sleepId, displayValues);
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
        switch (loadState) {
            case 0:
                AppEngine.clearHits();
                loadState++;
                break;

            case 1: {
                House mod = houseMap;
                mod.setArea(viewX, viewY, viewWidth, viewHeight);
                objectsChanged = true;
                simsChanged = true;
                boolean followSimFallback = true;
                switch (mode) {
                    case 2:
                        endInteraction();
                        break;

                    case 1:
                        refreshAllSims();
                        // In mode 1 the camera jumps to the player's sim only when there is at most one
                        // sim; otherwise it keeps the position left by refreshAllSims.
                        followSimFallback = getSims().length <= 1;
                        break;

                    default:
                        handleExitState();
                        break;
                }
                if (followSimFallback) {
                    HouseObject item = getPlayerSim();
                    int x = item.getPosX();
                    int y = item.getPosY();
                    cameraX = mod.isoToScreenX(x, y);
                    cameraY = mod.isoToScreenY(x, y);
                }
                scrollX = cameraX;
                scrollY = cameraY;
                clearCurrent();
                fixedX = cameraX;
                fixedY = cameraY;
                centerCamera();
                loadState++;
                se.resetAnim();
                break;
            }

            case 2: {
                int action = 8;
                switch (mode) {
                    // An unknown mode asserts and then loads the mode 0 groups.
                    default:
                        AppEngine.checkCondition(false, "invalid map mode");
                        // an unknown mode is handled like mode 0

                    case 0: {
                        action |= 0x10;
                        // The category-10 lot object adds one group bit according to its type.
                        HouseObject townLot = findObjectByTag(10);
                        if (townLot != null) {
                            if (townLot.getType() == 46) {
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
                if (se.loadImageGroupStep(action)) {
                    loadState++;
                }
                break;
            }

            case 3: {
                ImageLoader regions = se.getLoader();
                House mod = houseMap;
                if (isInMode2()) {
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
                    loadState++;
                } else {
                    updatePrompts();
                    // Repeats until pendingSimLoads is no longer positive. While loadingSim is negative,
                    // each pass just counts it down.
                    while (pendingSimLoads > 0) {
                        if (loadingSim >= 0) {
                            finishLoad();
                        } else {
                            pendingSimLoads--;
                        }
                    }
                    loadState++;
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
                loadState++;
                break;
            }

            case 5:
                se.setFadeSpeed(50);
                se.fadeIn();
                threadState = 2;
                loadState++;
                break;

            case 6:
                if (!se.isFading()) {
                    se.setFadeSpeed(50);
                    se.fadeOut();
                    setState(ackCount);
                    if (isInMode2()) {
                        onMessage((byte) 1);
                    } else {
                        onMessage((byte) 0);
                    }
                    threadState = 3;
                    AppEngine.logEvent("loading");
                    loadState++;
                }
                break;

            default:
                break;
        }
    }


    /**
     * Starts the full-screen action mode of a kind. It enters state 19 at step 1, which waits for
     * the camera, and loads the images the kind needs. Kinds 6 and 7 load the player and the job
     * sim, and kind 1 loads the player and sim itemId into that sim's bank.
     */
    public void startActionMode(int mode, int slot, int itemId) {
        ImageLoader regions = screen.getLoader();
        SimAgent controller = world;
        int pal1[] = animX;
        int pal2[] = animY;
        House mod = houseMap;
        controller.startCooldown();
        screen.vibrate();
        actionModeKind = mode;
        // State 19 hides the cursor in drawCursor and routes ticks to tickActionMode.
        setState(19);
        setActionModeStep(1);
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

            case 7:
                requestId = 0x2000000;
                ICON_RES0 = 797;
                break;

            case 8:
                ICON_RES0 = controller.getPersonaNameId(controller.getPersonaIdx());
                requestId = 0x4000000;
                slot = 799;
                break;

            default:
                requestId = 0;
                slot = -1;
                break;
        }
        SpriteAnim.loadImage(regions, 27);
        SpriteAnim.loadImage(regions, 26);
        if (requestId == 0x2000000) {
            mod.applyPalette(0, pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 20, pal1, pal2, 0);
            mod.applyPalette(controller.getJobSim(focusCol), pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 21, pal1, pal2, 0);
        } else if (requestId == 0x100000) {
            mod.applyPalette(0, pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 24, pal1, pal2, 0);
            mod.applyPalette(itemId, pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 25, pal1, pal2, findSimByTag(itemId).getDrawId());
        } else if (requestId == 0x800000) {
            mod.applyPalette(0, pal1, pal2);
            SpriteAnim.loadImageWithPoints(regions, 29, pal1, pal2, 0);
        } else {
            screen.loadImageGroup(requestId);
        }
        topIconId = ICON_RES0;
        bottomIconId = slot;
        selectedIdx = itemId;
    }


    @Override
    public boolean isPressed(int left, int top, int right, int bottom) {
        return super.isPressed(left, top, right, bottom);
    }


	@Override
	public void onPause() {
		if ((state == 5 || state == 16) && !hasOverlay) {
			openPauseMenu();
		}
	}


	public void clearTicker(int value) {
		// Clears the ticker only if it still shows the given text.
		if (tickerText == value) {
			tickerText = -1;
		}
	}


	/**
	 * Shows the closed rank's text in state 12 for a column and row that choosePlot cannot open.
	 */
	public void selectBuilding(int col, int row) {
		SimAgent world = this.world;
		this.focusCol = col;
		this.focusRow = row;
		int slot = world.getJobCooldown(col);
		screen.layoutText(slot, 1, innerWidth);
		setState(12);
	}


	@Override
	public void onPointerPressed(int x, int y, int value) {
		if (hasOverlay) {
			if (screen.getMenuType() != -1) {
				screen.menuPointerPressed(x, y, value);
			} else {
				screen.updateSelectionMenu(pauseMenu, x, y, value);
			}
		} else if (!busy && hitListOpen) {
			screen.updateSelectionMenu(hitList, x, y, value);
		} else if (!busy && objectMenuOpen) {
			screen.updateSelectionMenu(objectMenu, x, y, value);
		} else if (!busy && actionsMenuOpen) {
			screen.updateSelectionMenu(actionsMenu, x, y, value);
		} else if (!messageOpen) {
			switch (state) {
			case 5:
				drawMenuArrowAt(x, y);
				break;
			case 7:
				switch (buildPhase) {
				case 1:
				case 4:
				case 6:
				case 11:
					drawMenuArrowAt(x, y);
					break;
				case 2:
					moveSelection(value);
					break;
				default:
					break;
				}
				break;
			case 8:
				switch (infoTab) {
				case 6:
					if (moveSelection(value)) {
						updatePrompts();
					}
					break;
				default:
					break;
				}
				dragAnchorX = x;
				break;
			case 16:
				dragAnchorX = x;
				dragAnchorY = y;
				switch (minigameKind) {
				case 0:
					if (AppEngine.hitRegion >= 10
							&& AppEngine.hitRegion < cellCount + 10) {
						highlightCell = value - 10;
					}
					break;
				case 1:
					if (value == 7) {
						screen.pushKeyPress(16);
					}
					break;
				case 2:
					if (AppEngine.pointInRect(x, y, AppEngine.startX - 7,
							AppEngine.startY - 7, 15, 15)) {
						int size1 = SpriteAnim.getWidth(637, 0);
						int size2 = size1 / rates[0];
						int size3 = size2 << 2;
						int size4 = columnCount * size3;
						int start1 = boardTop + boardBottom - size4 >> 1;
						int start2 = size3 + start1;
						int start3 = size2 * 11 + (viewX + (viewWidth >> 1) - (viewWidth >> 2));
						int start4 = FixedMath.mul(size4,
								FixedMath.div(heat, 131072))
								+ start1;
						int start5 = start3 - size1;
						int start6 = start4 - size1;
						int size5 = size1 << 1;
						int size6 = size1 << 1;
						if (y > start1 && y < start1 + size4) {
							// A tap inside the lanes moves the marker to that height and snaps it.
							// For example, a tap halfway down gives heat 65536 and the middle
							// lane.
							heat = (y - start1) * 131072 / size4;
							advanceRoute();
						}
					}
					break;
				case 3: {
					int size1 = SpriteAnim.getWidth(610, 0);
					int size2 = size1 * 4;
					int size3 = size1 * 4;
					int left = viewX + (viewWidth >> 1) - (size2 >> 1);
					int top = boardTop + boardBottom - size3 >> 1;
					if (x > left && x < left + size2 && y > top && y < top + size3) {
						// The tap becomes the cursor position on the 0 to 8.0 scale, minus the
						// current drift, so the drifting cursor lands under the finger. For
						// example, a tap at the board centre with no drift gives 262144.
						cursorRow = (x - left << 19) / size2 - wobbleX;
						cursorCol = (y - top << 19) / size3 - wobbleY;
					}
					break;
				}
				default:
					break;
				}
				break;
			case 17:
				if (moveSelection(value)) {
					setShopAmount(0);
				}
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Opens the object menu for target. In build state 7 the target builds its own menu.
	 * Elsewhere, a target that is already queued offers only the 113 cancel row; any other gets
	 * the world's action menu, grouped when it has more rows than fit.
	 */
	public void setTarget(HouseObject target) {
		SimAgent world = this.world;
		// The actions menu is left first so it cannot keep capturing input once the object menu
		// opens.
		if (actionsMenuOpen) {
			closeActionsMenu();
		}
		clearDirection();
		short[] objectMenu = this.objectMenu;
		short[] commandArgs = this.commandArgs;
		world.setTalkSim(-1);
		objectMenuOpen = true;
		cancelled = false;
		selectedOption = -1;
		hoverItem = target;
		// In state 7 both menus are built from the target's own menu alone. Otherwise the
		// target is looked up in queuedObjects.
		if (state == 7) {
			target.collectMenu(objectMenu);
			objectMenu[4] = menuRows;
			AppEngine.copyMenu(commandArgs, objectMenu);
		} else {
			int idx = AppEngine.indexOf(hoverItem, queuedObjects);
			if (idx == -1 || queuedActions[idx] == 2) {
				world.buildActionMenu(hoverItem, objectMenu, commandArgs);
			} else {
				int spriteId;
				if (hoverItem.hasFlag(16384)) {
					spriteId = world.getSimNameId(hoverItem.getSlot());
				} else {
					spriteId = hoverItem.getNameId();
				}
				AppEngine.initMenuNoSelect(objectMenu, spriteId);
				AppEngine.initMenuNoSelect(commandArgs, spriteId);
				AppEngine.appendMenuItem(objectMenu, 113);
				AppEngine.appendMenuItem(commandArgs, -3);
			}
			AppEngine.copyMenu(slotLevels, commandArgs);
			if (objectMenu[0] > menuRows) {
				world.buildGroupedMenu(objectMenu, commandArgs, slotLevels);
			}
			// Index 4 is overwritten with menuRows after the menus are built or adjusted.
			objectMenu[4] = menuRows;
		}
		updatePrompts();
	}


	/**
	 * Draws the selected known sim's icon at the bottom right of the box.
	 */
	public void drawCursor(Graphics g, int x, int y, int w, int h) {
		drawSmallIcon(g, x + w - 20, y + h - 1, getSelectedSlotId(), true, 1);
	}


	/**
	 * Searches from a random starting index, so repeated calls with several objects of the same
	 * type spread over them. Returns null if there is none.
	 */
	public HouseObject findObjectByType(int type) {
		HouseObject[] objs = getObjects();
		int start = screen.randomInRange(0, objs.length - 1);
		HouseObject obj;

		for (int k = 0; k < objs.length; k++) {
			obj = objs[(start + k) % objs.length];
			if (obj.getType() == type) {
				return obj;
			}
		}

		obj = null;
		return obj;
	}


	@Override
	public void onResume() {
	}


	/**
	 * Input for state 13. The confirm press returns to state 5. The other press quits the job and
	 * shows the result with text 706.
	 */
	public void onTap(int x, int y) {
		if (isPressed(x, y, 4128, 524)) {
			setState(5);
		} else if (isPressed(x, y, 0, 256)) {
			world.setJob(-1, 0);
			allowPlace = true;
			updatePrompts();
			setTitle(706, 363);
		}
	}


	@Override
	public void onPointerReleased(int x, int y, int value) {
		if (hasOverlay) {
			screen.releaseSelectionMenu(pauseMenu, x, y, value);
		} else if (!busy && hitListOpen) {
			screen.releaseSelectionMenu(hitList, x, y, value);
		} else if (!busy && objectMenuOpen) {
			screen.releaseSelectionMenu(objectMenu, x, y, value);
		} else if (!busy && actionsMenuOpen) {
			screen.releaseSelectionMenu(actionsMenu, x, y, value);
		} else if (!messageOpen) {
			switch (state) {
			case 5:
				drawAt(x, y, true);
				break;
			case 7:
				switch (buildPhase) {
				case 1:
				case 4:
				case 6:
				case 11:
					drawAt(x, y, true);
					break;
				case 2:
					if (AppEngine.hitRegion != -1 && AppEngine.hitRegionAt(x, y) == AppEngine.hitRegion) {
						screen.pushKeyPress(16);
						screen.pushKeyRelease(16);
					}
					break;
				default:
					break;
				}
				break;
			case 10:
				if (AppEngine.hitRegion != -1
						&& AppEngine.hitRegionAt(x, y) == AppEngine.hitRegion) {
					screen.pushKeyPress(16);
					screen.pushKeyRelease(16);
				}
				break;
			case 16:
				switch (minigameKind) {
				case 0:
					if (AppEngine.hitRegion >= 10
							&& AppEngine.hitRegion < cellCount + 10
							&& AppEngine.hitRegionAt(x, y) == AppEngine.hitRegion) {
						screen.pushKeyPress(16);
						screen.pushKeyRelease(16);
					}
					break;
				default:
					break;
				}
				break;
			case 19:
				switch (actionModeStep) {
				case 3:
					setActionModeStep(4);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		isDirty = false;
		isLocked = false;
		isHidden = false;
		isActive = false;
	}


	/**
	 * Opens the shop for an object. Type 114 shows a locked message until the game is won.
	 */
	public void startObjectAction(HouseObject obj) {
		int type = obj.getType();
		if (type == 114 && !screen.isGameWon()) {
			showMessageBox(785, 784);
		} else {
			pickIndex = type;
			pickDelta = 0;
			setState(17);
			setMenuAction(0);
		}
	}


	public void drawHighlight(Graphics g, int x, int y, int w, int h) {
		drawSmallIcon(g, x + w - 20, y + h - 1, 0, true, 0);
	}


	/**
	 * Draws the reward row for the pending item: its icon, an amount prefix when it is not 1, its
	 * name, and owned over the stack limit.
	 */
	public int drawBuildingInfo(Graphics g, int x, int y, int w, int h) {
		if (g != null) {
			House houseMap = this.houseMap;
			AppEngine engine = screen;
			int cell = pendingItem;
			int x1 = x + 3 + 36 + 3 + 3;
			int y1 = y + 24;
			int x2 = x + w - 3;

			SpriteAnim.drawFrame(g, houseMap.getItemIcon(cell), 0, x + 3 + 18, y + 24);
			EncodedString text1 = engine.nextBuffer();
			if (pendingX != 1) {
				engine.appendNumber(pendingX);
				engine.appendTextById(718);
			}
			engine.appendTextById(houseMap.getItemNameId(cell));
			screen.drawStringAt(text1, 1, x1, y1, 6);
			EncodedString text2 = engine.nextBuffer();
			engine.appendNumber(world.itemCount(cell));
			engine.appendTextById(27);
			engine.appendNumber(houseMap.getItemMaxStack(cell));
			engine.drawStringAt(text2, 1, x2, y1, 10);
		}
		return 49;
	}


	/**
	 * Same random-start search as findObjectByType, but matching the category.
	 */
	public HouseObject findObjectByTag(int tag) {
		HouseObject[] objs = getObjects();
		int start = screen.randomInRange(0, objs.length - 1);
		HouseObject obj;

		for (int k = 0; k < objs.length; k++) {
			obj = objs[(start + k) % objs.length];
			if (obj.getCategory() == tag) {
				return obj;
			}
		}

		obj = null;
		return obj;
	}


	@Override
	public void onEnd() {
		AppEngine.logDebug("SceneGame.ending");
		houseMap.clearGrids();
		AppEngine.logDebug("SceneGame.end: unloaded SimWorld");
		int id = screen.getSceneId() == 2 ?  0x780673f8 & ~0x8 :  2013688824;
		screen.unloadAnimFrames(id, -1);
		AppEngine.logDebug("SceneGame.end: unloaded images");
		screen.getSound().stopCurrent();
		AppEngine.logDebug("SceneGame.ended");
	}


	/**
	 * Shows the fulfilled dream, queues interaction 9 on the player sim, and plays 598 on the
	 * dream's dot when a slot index is given.
	 */
	public void showDreamFulfilled(int i, int i1) {
		showMessageBox(541, world.getDreamTextId(i));
		getPlayerSim().queueInteraction(9, null, 0, 0);
		if (i1 != -1) {
			dotSprites[i1].setSequence(598, 16);
		}
	}


	@Override
	public void onPointerDragged(int x, int y, int value) {
		if (hasOverlay) {
			if (screen.getMenuType() == 4) {
				handleSwipe();
			} else if (screen.getMenuType() != -1) {
				screen.menuPointerDragged(x, y, value);
			} else {
				screen.dragSelectionMenu(pauseMenu, x, y, value);
			}
		} else if (!busy && hitListOpen) {
			screen.dragSelectionMenu(hitList, x, y, value);
		} else if (!busy && objectMenuOpen) {
			screen.dragSelectionMenu(objectMenu, x, y, value);
		} else if (!busy && actionsMenuOpen) {
			screen.dragSelectionMenu(actionsMenu, x, y, value);
		} else if (messageOpen) {
			handleSwipe();
		} else {
			switch (state) {
			case 5:
				dragTo(x, y);
				if (counter != 0) {
				}
				break;
			case 7:
				switch (buildPhase) {
				case 1:
				case 4:
				case 6:
				case 11:
					dragTo(x, y);
					if (counter != 0) {
					}
					break;
				case 2:
					handleDragScroll();
					break;
				default:
					break;
				}
				break;
			case 8: {
				switch (infoTab) {
				case 0:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
				case 10:
					handleDragScroll();
					break;
				default:
					break;
				}
				// dragAnchorX is the anchor set by the press in onPointerPressed. It moves only after a
				// step passes 15 px, so slow drags add up until they cross the threshold. Each
				// crossing pushes one code, 4 for leftward and 8 for rightward.
				int dragDelta = x - dragAnchorX;
				if (Math.abs(dragDelta) > 15) {
					if (dragDelta < 0) {
						screen.pushKeyPress(4);
						screen.pushKeyRelease(4);
					}
					if (dragDelta > 0) {
						screen.pushKeyPress(8);
						screen.pushKeyRelease(8);
					}
					dragAnchorX = x;
				}
				break;
			}
			case 16: {
				int dragDelta = x - dragAnchorX;
				int dragDelta2 = y - dragAnchorY;
				dragAnchorX = x;
				dragAnchorY = y;
				switch (minigameKind) {
				case 1:
					int fish = fishPhase;
					fishPhase = dragDelta * 131072 / screen.getScreenWidth() + fish;
					fishPhase = Math.max(Math.min(fishPhase, 131072), 0);
					break;
				default:
					break;
				}
				break;
			}
			case 17:
				if (handleDragScroll()) {
					setShopAmount(0);
				}
				break;
			default:
				break;
			}
		}
	}


	public HouseObject findSelectableObject(int mask) {
		House houseMap = this.houseMap;
		HouseObject[] objs = getObjects();
		int start = screen.randomInRange(0, objs.length - 1);
		HouseObject obj;

		for (int k = 0; k < objs.length; k++) {
			obj = objs[(start + k) % objs.length];
			// An object qualifies only if its autonomy mask shares a bit with mask (the bits the
			// chooser clears after use), it has capacity, and neither bit of state 768 is set.
			if ((houseMap.getAutonomyMask(obj.getType()) & mask) != 0 && obj.hasCapacity() && !obj.hasStateFlag(768)) {
				return obj;
			}
		}

		obj = null;
		return obj;
	}


	public void playWalkingSound() {
		// walkSoundPlayed is set only after a sound has played. With sound disabled the next call tries
		// again.
		if (!walkSoundPlayed) {
			BaseSound sound = screen.getSound();
			if (sound.isEnabled()) {
				sound.setPlaybackMode(0);
				sound.play(R.raw.walking, 1);
				sound.setPlaybackMode(1);
				walkSoundPlayed = true;
			}
		}
	}


	/**
	 * Answers a pick from the sims list. 137 invites the sim to appear at a type-4 object when it
	 * is not here, a bank is free and the visit is allowed. 136 gives need 4 a boost of 15.0 for a
	 * sim whose relation has persona flag 16.
	 */
	public void onMenuAction(int action, int value) {
		SimAgent world = this.world;
		if (action == 137) {
			if (findSimByTag(value) != null) {
				showMessageBox(762, 309);
			} else if (checkAssets() != -1 && world.canVisit(value)) {
				HouseObject obj = findObjectByType(4);
				AppEngine.checkCondition(obj != null, "no town object!");
				((Sim) createActor(1, obj.getPosX(), obj.getPosY(),
						obj.getDirection(), value)).addAutonomyFlags(32);
				showMessageBox(763, 309);
			} else {
				showMessageBox(764, 309);
			}
		} else if (action == 136) {
			if (findSimByTag(value) != null) {
				showMessageBox(762, 308);
			} else if ((world.personaFlagsOf(world.getRelationState(value)) & 16) != 0) {
				world.addToNeed(4, 983040);
			}
		}
	}


	/**
	 * Linear search of the sim list by slot; null when the sim is not in the scene.
	 */
	public Sim findSimByTag(int tag) {
		Sim[] sims = getSims();
		int length = sims.length;
		Sim sim;
		int k = 0;

		for (k = 0; k < length; k++) {
			sim = sims[k];
			if (sim.getSlot() == tag) {
				return sim;
			}
		}

		sim = null;
		return sim;
	}


	/**
	 * Sends the owner to interaction 6 and starts the transition, which records the owner's
	 * current action.
	 */
	public void resetTown() {
		ownerSim.interactWith(6, null);
		startTransition();
	}


	/**
	 * Checks the player's work slots from start to end. If a slot with bit 2 is followed by one
	 * with bit 4, the world's skipWork runs and the message depends on whether the player still
	 * has a job.
	 */
	public void checkWinCondition(int start, int end) {
		SimAgent world = this.world;
		if (!getPlayerSim().isAway() && world.jobOf(0) != -1) {
			for (; start < end; start++) {
				int flagsA = world.workStatusAt(0, start);
				int flagsB = world.workStatusAt(0, start + 1);
				if ((flagsA & 2) != 0 && (flagsB & 4) != 0) {
					world.skipWork();
					clearFocus();
					if (world.jobOf(0) == -1) {
						showMessageBox(643, 642);
					} else {
						showMessageBox(641, 640);
					}
					return;
				}
			}
		}
	}


	/**
	 * Leaves for scene 0 with origin 97, which makes onStart jump the clock by 30 × 1000.
	 */
	public void showPauseMenu() {
		screen.setSceneId(0);
		queueTouch(2, 97);
	}


	public void showDreamExpired(int id) {
		showMessageBox(540, world.getDreamTextId(id));
	}


	public void showQuest(int quest, int sim) {
		cardIndex = quest;
		cardSim = sim;
		setState(18);
		setCardPhase(2);
	}


	public void showOptions() {
		queueTouch(2, 99);
	}


	public void markDreamActive(int i) {
		dotSprites[i].setSequence(597, 16);
	}


	/**
	 * Only records the result. Unlike showQuest, the state and card phase are left as they are.
	 */
	public void queueQuestReward(int quest, int sim) {
		questRewardPending = true;
		cardIndex = quest;
		cardSim = sim;
	}


	public void showQuit() {
		queueTouch(2, 98);
	}


	public void showVisitor(int i) {
		showMessageBox(world.getSimNameId(i), 537);
	}


	public int getLastDelta() {
		return lastDelta;
	}


	/**
	 * Unlike showQuest, no sim is chosen, so cardSim and cardOutcome both start at
	 * -1.
	 */
	public void showChanceCard(int card) {
		cardIndex = card;
		cardSim = -1;
		cardOutcome = -1;
		setState(18);
		setCardPhase(0);
	}


	/**
	 * Trains a skill and reports it. A rank gained fulfils the skill's dream, reaching rank 5 also
	 * fulfils its top dream and shows action mode 4, and otherwise a message shows unless the
	 * skill was already at 5.
	 */
	public void gainSkill(int skill) {
		SimAgent world = this.world;
		int before = world.skillScore(skill);
		world.trainSkill(skill);
		int after = world.skillScore(skill);
		int textId = 757;
		if (before != after) {
			textId = after == 5 ? 759 : 758;
			switch (skill) {
			case 0:
				world.fulfillDream(7);
				if (after == 5) {
					world.fulfillDream(73);
				}
				break;
			case 1:
				world.fulfillDream(9);
				if (after == 5) {
					world.fulfillDream(74);
				}
				break;
			case 2:
				world.fulfillDream(8);
				if (after == 5) {
					world.fulfillDream(71);
				}
				break;
			case 3:
				world.fulfillDream(10);
				if (after == 5) {
					world.fulfillDream(72);
				}
				break;
			}
		}

		if (before != after && after == 5) {
			screen.setStringSlot(-11, 793, world.getSkillNameId(skill));
			startActionMode(4, -11, skill);
		} else if (before != 5) {
			showMessageBox(textId, world.getSkillNameId(skill));
		}
	}


	public boolean isInTransition() {
		return transitionPhase != 0;
	}


	/**
	 * The owner's running action decides what runTransitionAction does at the dark point.
	 */
	public void startTransition() {
		closeMenus();
		transitionAction = ownerSim.getActionId();
		setTransitionPhase(1);
	}


	/**
	 * Starts straight in the dark hold phase; the fade-out and endTransition then follow as usual.
	 */
	public void startTransitionDark() {
		closeMenus();
		setTransitionPhase(2);
	}


	public boolean hasTicker() {
		return tickerText != -1;
	}


	public void clearCurrent() {
		currentObject = null;
		hasCurrentObject = false;
	}


	public HouseObject getCurrent() {
		return currentObject;
	}


	public HouseObject[] getObjects() {
		// rebuild the cached array only after the stack changed
		if (objectsChanged) {
			objectsChanged = false;
			if (actorList == null || actorList.length != objectStack.size()) {
				actorList = null;
				actorList = new HouseObject[objectStack.size()];
			}
			objectStack.copyInto(actorList);
		}
		return actorList;
	}


	public Sim[] getSims() {
		int i = 0;
		if (simsChanged) {
			simsChanged = false;
			// Refreshes the object cache first, so the sim list is built from current objects.
			HouseObject[] objs = getObjects();
			int count = 0;
			int k = 0;

			for (k = 0; k < objs.length; k++) {
				if (objs[k].hasFlag(16384)) {
					count++;
				}
			}

			Sim[] sims = simList;
			if (sims == null || sims.length != count) {
				simList = null;
				sims = new Sim[count];
				simList = sims;
			}

			for (k = 0; k < objs.length; k++) {
				if (objs[k].hasFlag(16384)) {
					sims[i] = (Sim) objs[k];
					i++;
				}
			}
		}
		return simList;
	}


	public Sim getPlayerSim() {
		return ownerSim;
	}


	/**
	 * Destroys every object with flag 4, the markers placed for choosing a spot.
	 */
	public void updateObjects() {
		HouseObject[] objs = getObjects();
		for (int i = 0; i < objs.length; i++) {
			HouseObject obj = objs[i];
			if (obj.hasFlag(4)) {
				obj.destroy();
			}
		}
	}


	public void openHitList() {
		clearDirection();
		short[] hitList = this.hitList;
		AppEngine.initMenu(hitList, 35, screen.getVisibleRows());
		for (int i = 0; i < hitActors.size(); i++) {
			AppEngine.appendMenuItem(hitList, ((HouseObject) hitActors
					.elementAt(i)).getDisplayId());
		}
		HouseObject.resetSlotCounter();
		// The list opens on its first entry, which drawList marks on the map.
		hitListSelection = hitList[2];
		// Setting hitListOpen gives hitList priority over the object and actions menus in the
		// input handlers.
		hitListOpen = true;
	}


	public HouseObject getTarget() {
		return hoverItem;
	}

    private void setMenuState(int s) {
        lastState = s;
        if (s == 5) {
            buildDebugMenu();
        } else if (s != 0) {
            // The confirm panel asks under the chosen item's label.
            setPageText(71, pauseMenu[pauseMenu[2] + 5]);
        }
        updatePrompts();
    }

    private void setBuildPhase(int p) {
        // The catalogue opens at its top unless it comes back from one of its own steps.
        if (p == 2 && buildPhase != 3 && buildPhase != 4 && buildPhase != 7 && buildPhase != 8) {
            listCatalogue();
        }
        // Phases 3, 7 and 8 are the catalogue's messages: no room, too little money, not yet.
        if (p == 3 || p == 7 || p == 8) {
            setTitle(p == 3 ? 1057 : p == 7 ? 1056 : 1058, 114);
        }
        buildPhase = p;
        // Placing a bought object (4) or moving one (11) picks among the placement markers only.
        requireFlag = p == 4 || p == 11;
        if (p == 11) {
            dragSprite = focusActor;
            dragSprite.setFootprintOccupancy(false);
            houseMap.placeStandMarkers(dragSprite.getType());
        }
        updatePrompts();
    }

    private void setInfoTab(int t) {
        // Each tab's list: 0 the sims known, 3 the dream slots, 4 the needs, 6 the items owned, 10
        // the selected item's parts. Tab 10 reads the selection of tab 6, so it is taken first.
        switch (t) {
            case 0:
                listKnownSims();
                break;
            case 3:
                listDreamSlots();
                break;
            case 4:
                listBuffs();
                break;
            case 6:
                listOwnedItems();
                break;
            case 10:
                listItemParts();
                break;
        }
        infoTab = t;
        updatePrompts();
    }

    /**
     * Replaces any menu with a message box; input then goes to handleKeyPress until it is
     * dismissed.
     */
    public void showMessageBox(int text, int title) {
        closeMenus();
        setPageText(text, title);
        messageOpen = true;
        updatePrompts();
    }

    private void handleTabInput(int x, int y) {
        // Tabs 9 and 10 are the details of the row chosen in tabs 0 and 6 (a thing with parts); back returns there.
        if (isPressed(x, y, 0, 4)) {
            if (infoTab == 9 || infoTab == 10) {
                setInfoTab(infoTab == 9 ? 0 : 6);
            } else {
                setState(5);
            }
        } else if (infoTab == 3 && isPressed(x, y, 4128, 8)) {
            startRepair();
        } else if ((infoTab == 0 || infoTab == 6 && houseMap.indexOfRecipeFor(selectedOwnedItem()) != -1) && isPressed(x, y, 4128, 16)) {
            if (infoTab == 0) {
                defaultIndex = getSelectedIndex();
            }
            setInfoTab(infoTab == 0 ? 9 : 10);
        } else if (updateSelection(x, y) && infoTab == 6) {
            updatePrompts();
        }
    }

    /**
     * Input for state 10. Confirm takes the shown job and rank; the other press returns without
     * changing the job.
     */
    private void handleFocusTouch(int x, int y) {
        if (focusCol != -1 && isPressed(x, y, 4128, 256)) {
            world.setJob(focusCol, focusRow);
            setState(5);
        } else if (isPressed(x, y, 0, 524)) {
            setState(5);
        }
    }

    private void handleBackTouch(int x, int y) {
        if (isPressed(x, y, 4128, 12)) {
            setState(5);
        }
    }

    /**
     * Input for state 14. The press with 4128 and 8 accepts the active dream, and the press with 0
     * and 128 returns without accepting it.
     */
    private void handleCloseTouch(int x, int y) {
        if (isPressed(x, y, 4128, 8)) {
            world.acceptActiveDream();
            setState(5);
        } else if (isPressed(x, y, 0, 128)) {
            setState(5);
        }
    }

    /**
     * Closing the reward panel clears pendingItem, so handleCommands does not open it again.
     */
    private void handleClearTouch(int x, int y) {
        if (isPressed(x, y, 4128, 12)) {
            pendingItem = -1;
            setState(5);
        }
    }

    /**
     * Card input. In phase 0 each of two presses rolls an outcome with its own choice, which is
     * applied and then shown. In later phases a confirm finishes the card.
     */
    private void handleCardTouch(int x, int y) {
        if (cardPhase == 0) {
            if (isPressed(x, y, 4128, 256)) {
                cardOutcome = world.rollCardOutcome(cardIndex, true);
            } else if (isPressed(x, y, 0, 516)) {
                cardOutcome = world.rollCardOutcome(cardIndex, false);
            } else {
                return;
            }
            world.applyCardOutcome(cardIndex, cardOutcome);
            setCardPhase(1);
        } else if (isPressed(x, y, 4128, 12)) {
            setCardPhase(4);
        }
    }

    /**
     * Sale confirmation: the sell price is added, the object is removed from the house data and
     * the scene, and the catalogue reopens.
     */
    private void handleSellTouch(int x, int y) {
        if (isPressed(x, y, 4128, 256)) {
            HouseObject focusActor = this.focusActor;
            world.addMoney(houseMap.getObjectSellPrice(focusActor.getType()));
            houseMap.sellObject(focusActor.getSlot());
            removeUnit(focusActor);
            setBuildPhase(2);
        } else if (isPressed(x, y, 0, 516)) {
            setBuildPhase(2);
        }
    }

    /**
     * Upgrade confirmation. The cost is paid and the house upgraded, and the scene reloads through
     * state 1. Confirm does nothing when the money is short.
     */
    private void handleConfirmTouch(int x, int y) {
        int cost = houseMap.getUpgradeCost();
        if (cost <= world.getMoney() && isPressed(x, y, 4128, 256)) {
            world.addMoney(-cost);
            houseMap.upgradeHouse();
            setState(1);
        } else if (isPressed(x, y, 0, 524)) {
            setState(5);
        }
    }

    private void drawStage(Graphics g) {
        showMainPanel(g);
    }

    private void drawMapScreen(Graphics g) {
        drawQueue(g);
        // The board gives way to the pause menu and to message boxes (the intro hint).
        switch (hasOverlay || messageOpen ? -1 : minigameKind) {
            case 0:
                drawCooking(g);
                break;
            case 1:
                drawFishingGame(g);
                break;
            case 2:
                drawCookingGrid(g);
                break;
            case 3:
                drawSlots(g);
                break;
        }
        // Cooking and cleaning play their time-up sequence on slot 0.
        if (minigameStep == 5 || minigameStep == 9) {
            cardSprites[0].paint(g, viewX + (viewWidth >> 1), boardTop);
        }
        measureScene(g);
    }

    private void drawCooking(Graphics g) {
        drawSlots(g, viewX + 10, boardTop, viewWidth - 20, boardBottom - boardTop, 630);
        // The same cell geometry as handleQueueMode, which places the effects.
        int stepX = SpriteAnim.getWidth(617, 0);
        int stepY = SpriteAnim.getHeight(618, 0);
        int x = viewX + (viewWidth >> 1) - (cellCount * stepX >> 1) + (stepX >> 1);
        int y = stepY + (boardTop + boardBottom) >> 1;
        int i = 0;
        while (i < cellCount) {
            // Board cells are regions 10 .. cellCount + 9 for onPointerPressed and onPointerReleased.
            AppEngine.registerRegion(i + 10, x - (stepX >> 1), boardTop, stepX, boardBottom - boardTop);
            SpriteAnim.drawFrame(g, 617, i == highlightCell ? 1 : 0, x, y);
            if (i != 0 || minigameStep != 5) {
                cardSprites[i].paint(g, x, y);
            }
            SpriteAnim.drawFrame(g, 618, 0, x, y);
            cardSprites[cellCount + i].paint(g, x, y);
            drawGauge(g, x - (stepX >> 1) + 4, boardTop + 8, stepX - 8, barLevel[i]);
            x += stepX;
            i++;
        }
        drawSlots(g, cellCount << 1);
    }

    private void drawFishingGame(Graphics g) {
        drawSlots(g, viewX + 10, boardTop, viewWidth - 20, boardBottom - boardTop, 630);
        // A tap on the board is region 7, which reels in; drags steer the bar (onPointerDragged).
        AppEngine.registerRegion(7, viewX + 10, boardTop, viewWidth - 20, boardBottom - boardTop);
        int left = viewX + 30;
        int width = viewWidth - 60;
        int y = boardTop + boardBottom >> 1;
        // The bar and the fish run from 0 to 2.0, so half of each scales the width.
        SpriteAnim.drawFrame(g, 626, isFishNearTarget() ? 1 : 0, left + FixedMath.mul(width, fishPhase >> 1), y);
        iconAlt.paint(g, left + FixedMath.mul(width, fishPhaseNext >> 1), y);
        fishSound.paint(g, viewX + (viewWidth >> 1), boardBottom - 8);
        // The catch meter: 1.0 is full.
        drawGauge(g, left, boardTop + 8, width, Math.max(dragDistance, 0) * 100);
    }

    private void drawCardScreen(Graphics g) {
        drawQueue(g);
        screen.drawBackdrop(g);
        showMainPanel(g);
        measureScene(g);
    }

    private void drawResultScreen(Graphics g) {
        drawQueue(g);
        drawWaves(g, 580, 581);
        drawPetPanel(g, 579, null, null);
        measureScene(g);
    }

    private void updatePhase(int delta) {
        updateCamera(delta);
        moveCamera(delta);
        // Phase 6 shows the object just bought until the view has settled on it.
        if (buildPhase == 6 && cameraSettled) {
            setBuildPhase(1);
        }
    }

    /**
     * Ticks every object once with the given delta.
     */
    private void tickItems(int delta) {
        HouseObject[] objects = getObjects();
        for (int i = 0; i < objects.length; i++) {
            objects[i].tick(delta);
        }
    }

    private void applyStageOne() {
        updatePrompts();
    }

    /**
     * In build state 7 this selects the nearest object carrying focusMask; elsewhere it focuses
     * the object for confirm mode's current step.
     */
    private void confirmSelection() {
        if (state == 7) {
            selectNearestActor();
        } else {
            selectByIndex((short) headerIconIds[2]);
        }
    }

    /**
     * The step's object type is read from the item at i + 5, and a random object of that type is
     * focused.
     */
    private void selectByIndex(short i) {
        selectUnit(findObjectByType(headerIconIds[i + 5]));
    }

    /**
     * Picks a hit-list object. The player's own sim is ignored.
     */
    private void handleListSelect(int i) {
        HouseObject object = (HouseObject) hitActors.elementAt(i);
        closeHitList();
        if (object != ownerSim) {
            selectUnit(object);
            // A marker picked while placing is only the chosen spot; it has no menu.
            if (!requireFlag) {
                setTarget(object);
            }
        }
    }

    private void onMenuBack() {
    }

    private void drawSliderHandle(Graphics g, int x, int y) {
        SpriteAnim.drawFrame(g, 599, 0, x, y);
    }

    private boolean isOccupied() {
        return busy;
    }

    /**
     * Records a press on the map as the start of a possible drag and clears any target, so dragTo
     * and drawAt start from this point.
     */
    private void drawMenuArrowAt(int x, int y) {
        drawY = x;
        footY = y;
        touchX = x;
        touchY = y;
        touching = true;
        touchHoldTime = 0;
        touchTarget = null;
    }
}
