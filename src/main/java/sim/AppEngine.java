package sim;

import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.ImageLoader;
import app.anim.SpriteAnim;
import codes.CodeTable;
import codes.Housing;
import com.ea.sdksdk.BaseSound;
import com.ea.sdksdk.Drawable;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;
import com.ea.sdksdk.SDKCanvas;
import com.ea.sdksdk.SDKMIDlet;
import com.ea.sdksdk.TextManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Timer;

public final class AppEngine implements CodeTable, Housing {

  private static final int SCROLLER_PAUSE_TIME = 1500;
  private static final int SCROLLER_SPEED = 20;
  private static final int SPLASH_PAUSE = 20;

  static private byte[] readBuffer;
  protected static HitBox[] hitRegions;
  private static AppEngine instance = null;
  public static boolean musicEnabled = true;
  public static boolean highlightText;
  private final static EncodedString[] argBuffers = new EncodedString[3];
  private static final int[][] cheatSequences = {{0, 2048, 2048, 16, 64, 128, 8}};
  // Positions of the loading animation frames
  private static final int[][] MENU_VERTICES = {{159, 144, 0}, {210, 176, 7}, {210, 239, 5}, {159, 290, 1},
      {95, 290, 3}, {63, 239, 4}, {63, 176, 6}, {95, 144, 2}};
  public static boolean active = true;
  public static int regionCount = 0;
  public static boolean pointerDown = false;
  public static int touchX = -1;
  public static int touchY = -1;
  public static int dragX = -1;
  public static int dragY = -1;
  public static int startX = -1;
  public static int startY = -1;
  public static int lastHitX = -1;
  public static int lastHitY = -1;
  public static int hitRegion = -1;
  public static boolean fadeOutDone = false;
  public static boolean fadeInDone = false;
  public static boolean savePending = false;
  public static boolean sceneDirty = false;
  public static boolean inputLocked = false;
  private ScrollableMenu scene;
  private boolean suspended;
  private int canvasWidth;
  private int canvasHeight;
  private int flags;
  private int activePrompt;
  private int fadeLevel;
  private int pendingScene;
  private int pendingArg;
  private long rightCooldown;
  private long leftCooldown;
  private boolean useSecondPrompt;
  private int[] animTable;
  private int animCursor;
  private boolean soundOn;
  private boolean effectsOn;
  private boolean hintsOn;
  private boolean subtitlesOn;
  private boolean helpOn;
  private int language;
  private int activeSlot;
  private int shownMessages;
  private boolean gameWon;
  private long savedCollectedA;
  private long savedCollectedB;
  private long savedUnlockedA;
  private long savedUnlockedB;
  private int leftAction;
  private int rightAction;
  private Object[] fonts;
  private int languageCount;
  private int bufferIndex;
  private EncodedString textBuffer;
  private int textBufferIndex;
  private short[] layoutBuffer;
  private EncodedString layoutString;
  private short[][] glyphRows;
  private EncodedString[] cachedStrings;
  private short[] cachedIds;
  private boolean fading;
  // Read by the loader thread of a scene while the frame loop sets it.
  private volatile boolean fadeDone;
  private int fadeDirection;
  private int fadeSpeed;
  private short[][] sceneData;
  private int targetX;
  private int targetY;
  private int savedX;
  private int savedY;
  private int savedId;
  private long collectedA;
  private long collectedB;
  private long unlockedA;
  private long unlockedB;
  private int tickerTextId;
  private int tickerX;
  private int tickerWidth;
  private int menuType;
  private short[] mainMenu;
  private short[] optionsMenu;
  private short[] pauseMenu;
  private short[] currentMenu;
  private int returnMenuType;
  private short menuRows;
  private SimAgent simAgent;
  private House house;
  private int sceneState;
  private int selection;
  private ImageLoader imageLoader = null;
  private Timer frameTimer = null;
  private boolean rendering = false;
  private boolean landscape = false;
  private EncodedString[] stringSlots = new EncodedString[10];
  private int[] scrollIds = new int[2];
  private EncodedString[] scrollTexts = new EncodedString[2];
  private int[] scrollWidths = new int[2];
  private int[] scrollTimers = new int[2];
  private int[] scrollOffsets = new int[2];
  public boolean cheatActive = false;
  private EncodedString[] saveNames = new EncodedString[3];
  private boolean[] saveUnlocked = new boolean[3];
  private Drawable titleImage = null;
  private Drawable logoImage = null;
  private Drawable[] animFrames = new Drawable[8];
  private Drawable cursorImage = null;
  public Drawable splashImage = null;
  private int loadingTick = 0;
  private long lastFrameTime = 0L;
  private int animFrameIndex = 0;
  int pressedIndex = 0;
  boolean redrawPending = false;
  int lastKey = 0;
  int lastKeyArg = 0;
  int lastPointerX = 0;
  int lastPointerY = 0;
  public int gridX = 0;
  public int gridY = 0;
  public int cursorX = 0;
  public int cursorY = 0;
  private boolean touchNavigated = false;
  private long pressTime = 0L;
  public boolean tapHandled = false;
  private int dragOriginX = 0;
  private int dragOriginY = 0;
  private boolean sceneReady;
  private int[] eventQueue;
  private int eventCount;
  private boolean needsReset;
  private BaseSound sound;
  private int currentMusic;
  private Random random;
  private FrameSequencer promptAnim;
  private FrameSequencer promptAnimSecond;
  private EncodedString[] stringPool;
  private EncodedString[] bufferPool;

  /**
   * Order matters in the constructor. The sound loader is set before sounds load. Frame, anim and
   * color tables load before game data, and loadImageGroup(1) needs the animTable read there. Save
   * names are filled with eight spaces before loadSettings, and settings load before fonts because
   * the font set depends on language. The managers from initGameData must exist before
   * resetGameData, and sound is enabled last from the loaded setting.
   */
  private AppEngine() {
    hitRegions = new HitBox[41];
    // instance is still null during this call, so resetRegions skips the GameScreen reset.
    resetRegions();
    logDebug("AppEngine()");
    sceneReady = false;
    eventQueue = new int[8];
    eventCount = 0;
    needsReset = false;
    imageLoader = new ImageLoader();
    sound = BaseSound.getInstance();
    sound.setPlaybackMode(1);
    sound.setLoader(imageLoader);
    currentMusic = -1;
    loadSounds();
    random = new Random();
    if (!SpriteAnim.loadFrameTable(imageLoader)) {
      logDebug("Error reading subimage data");
    }
    if (!SpriteAnim.loadAnims(imageLoader)) {
      logDebug("Error reading anim data");
    }
    if (!SpriteAnim.loadPalette(imageLoader)) {
      logDebug("Error reading color data");
    }
    logDebug("loaded subimage/anim/color data");
    promptAnim = new FrameSequencer();
    promptAnimSecond = new FrameSequencer();
    initGameData();
    logDebug("loaded gamedata");

    for (int slot = 0; slot < 3; slot++) {
      EncodedString name = new EncodedString(8, 0);
      name.setLength(8);
      for (int pos = 0; pos != 8; pos++)
        name.setCharAt(pos, ' ');
      saveNames[slot] = name;
    }
    loadSettings();
    initStrings();
    logDebug("init wraps");
    loadFonts();
    logDebug("loaded strings");
    if (stringPool == null) {
      stringPool = new EncodedString[10];
      for (int i = 0; i < 10; i++)
        stringPool[i] = new EncodedString();
    }
    bufferPool = new EncodedString[25];
    for (int i = 0; i < 25; i++)
      bufferPool[i] = new EncodedString(100, 0);
    loadImageGroup(1);
    logDebug("loaded AppEngine images");
    resetGameData();
    loadGameRecords();
    logDebug("loaded RMS");
    loadImages();
    sound.setEnabled(soundOn);
  }

  public static final void flushDisplay() {
  }

  public static void clearHits() {
  }

  public static boolean isRegionActive(int id) {
    return hitRegions[id].id == id;
  }

  /**
   * Update scrollers/Fader
   */
  private final void updateScene(int elapsed) {
    // The step is capped at 150 ms, so after a long stall the scene and timers advance by at most
    // 150 ms in one frame.
    int step = 150;
    if (elapsed <= 150) {
      step = elapsed;
    }
    // A scene requested through requestScene is switched in here, at the start of a frame, not
    // inside the caller.
    if (pendingScene != -1) {
      changeScene(pendingScene, pendingArg);
      pendingScene = -1;
      pendingArg = -1;
    }

    if (scene != null) {
      if (fading) {
        // fadeSpeed is added once per frame and is not scaled by elapsed time. The level is
        // clamped to 0..255.
        fadeLevel += fadeDirection * fadeSpeed;
        if (fadeDirection > 0 && fadeLevel >= 255) {
          fadeLevel = 255;
        } else if (fadeDirection < 0 && fadeLevel <= 0) {
          fadeLevel = 0;
        }
      }

      if (scene != null) {
        int prompt;
        // A pending prompt of 4 is consumed here and handed to the scene only when neither soft
        // key uses action 4. If one does, it stays set so showTimedPrompt plays that key's press
        // animation.
        if (activePrompt == 4 && leftAction != 4 && rightAction != 4) {
          activePrompt = 0;
          prompt = 4;
        } else {
          prompt = 0;
        }
        scene.onInput(flags, prompt);
        showTimedPrompt(activePrompt);
        tickTimers(step);
        scene.onUpdate(step);
      }
    }
  }

  /**
   * Convert key codes to input flags
   */
  private int keyCodeToFlag(int key) {
    // Maps an input key bit to the flag bit the menus test. For example, key 1 and key 2 become
    // 8192 and 16384, which moveSelection reads as up and down. Unmapped keys give 0 and are never
    // queued.
    int flag;
    switch (key) {
      case 1:
        flag = 8192;
        break;
      case 2:
        flag = 16384;
        break;
      case 4:
        flag = 32768;
        break;
      case 8:
        flag = 65536;
        break;
      case 16:
        flag = 4096;
        break;
      case 32:
        flag = 131072;
        break;
      case 64:
        flag = 262144;
        break;
      case 128:
        flag = 1;
        break;
      case 256:
        flag = 2;
        break;
      case 512:
        flag = 4;
        break;
      case 1024:
        flag = 8;
        break;
      case 2048:
        flag = 16;
        break;
      case 4096:
        flag = 32;
        break;
      case 8192:
        flag = 64;
        break;
      case 16384:
        flag = 128;
        break;
      case 32768:
        flag = 256;
        break;
      case 65536:
        flag = 512;
        break;
      case 131072:
        flag = 2048;
        break;
      case 262144:
        flag = 1024;
        break;
      case 524288:
        flag = 524288;
        break;
      case 1048576:
        flag = 1048576;
        break;
      default:
        flag = 0;
        break;
    }
    return flag;
  }

  /**
   * Cheat codes
   */
  private void advanceCheatSequence(int key) {
    // seq[0] holds how many entries have matched so far, and seq[1..] holds the expected flags;
    // this state lives in the static array. A wrong flag restarts at 0 without being tried as a
    // first entry, so the input 2048, 2048, 2048 ends at position 0. Completing the sequence
    // toggles cheatActive, so entering it again turns it off.
    for (int i = 0; i < cheatSequences.length; i++) {
      int[] seq = cheatSequences[i];
      int len = seq.length - 1;
      int pos = seq[0];
      if (seq[pos + 1] == key) {
        if (++pos == len) {
          switch (i) {
            case 0:
              cheatActive = !cheatActive;
              break;
            default:
              break;
          }
          pos = 0;
        }
      } else {
        pos = 0;
      }
      seq[0] = pos;
    }
  }

  /**
   * Starts the soft key press animation
   */
  private void showTimedPrompt(int key) {
    // The press animation starts only when no fade runs, the key is not 0 and the previous
    // animation has ended. useSecondPrompt records which side was pressed so tickTimers can report
    // it afterwards.
    if (!isFading() && key != 0 && !promptAnim.isPlaying()) {
      if (key == getRightAction()) {
        clearPromptFlags();
        useSecondPrompt = false;
        promptAnim.setSequence(688, 16);
        promptAnim.setFrame(1);
        promptAnimSecond.setSequence(690, 16);
        promptAnimSecond.setFrame(1);
      } else if (key == getLeftAction()) {
        clearPromptFlags();
        useSecondPrompt = true;
        promptAnim.setSequence(688, 16);
        promptAnim.setFrame(1);
        promptAnimSecond.setSequence(690, 16);
        promptAnimSecond.setFrame(1);
      }
    }
  }

  /**
   * Timers
   */
  private void tickTimers(int elapsed) {
    // The cooldowns count up while no fade-out runs and stop growing once they reach 400 ms; one
    // 150 ms step can take them to at most 549. setSoftKeyActions zeroes the one whose soft key
    // changed.
    if (isFadingOut()) {
      rightCooldown = 0L;
      leftCooldown = 0L;
    } else {
      if (rightCooldown < 400L) {
        rightCooldown += elapsed;
      }
      if (leftCooldown < 400L) {
        leftCooldown += elapsed;
      }
    }

    // The soft-key action reaches the scene only once the press animation has finished.
    if (promptAnim.isPlaying()) {
      promptAnim.update(elapsed);
      promptAnimSecond.update(elapsed);
      if (!promptAnim.isPlaying()) {
        int key = useSecondPrompt ? getLeftAction() : getRightAction();
        if (scene != null) {
          scene.onInput(0, key);
        }
      }
    }
  }

  private synchronized void handleCommand(int cmd) {
    ScrollableMenu current = getScene();
    switch (cmd) {
      case 3:
        setMenuType(5);
        break;
      case 62:
        current.setPageText(89, 62);
        setMenuType(4);
        break;
      case 79: {
        soundOn = !soundOn;
        sound.setEnabled(soundOn);
        if (sound.isEnabled()) {
          if (getMenuScene() != null) {
            playMusic(currentMusic);
          } else {
            sound.play(com.gta.myworld.R.raw.ui_select, 1);
          }
        }
        saveSettings();
        break;
      }
      case 80: {
        effectsOn = !effectsOn;
        try {
          Thread.sleep(50L);
        } catch (Exception e) {
        }
        if (effectsOn) {
          vibrateFor(400);
        }
        try {
          Thread.sleep(50L);
        } catch (Exception e) {
        }
        saveSettings();
        break;
      }
      case 81: {
        hintsOn = !hintsOn;
        saveSettings();
        break;
      }
      case 82: {
        subtitlesOn = !subtitlesOn;
        saveSettings();
        break;
      }
      case 83: {
        helpOn = !helpOn;
        saveSettings();
        break;
      }
      case 85:
        setMenuType(2);
        break;
      case 90:
        current.setPageText(91, 90);
        setMenuType(4);
        break;
      case 94:
        current.setPageText(95, 94);
        setMenuType(4);
        break;
      case 96:
        current.setPageText(97, 96);
        setMenuType(4);
        break;
      case 98:
        current.setPageText(99, 98);
        setMenuType(4);
        break;
      case 100:
        current.setPageText(101, 100);
        setMenuType(4);
        break;
      case 105:
        current.setPageText(106, 105);
        setMenuType(4);
        break;
      default:
        break;
    }
  }

  public static final int indexOf(int value, byte[] bytes) {
    return indexOfFrom(value, bytes, 0);
  }

  public static final int indexOfFrom(int value, byte[] bytes, int from) {
    for (; from < bytes.length; from++) {
      if (bytes[from] == value) {
        return from;
      }
    }
    return -1;
  }

  public static final int indexOf(int value, int[] values) {
    return indexOfFrom(value, values, 0);
  }

  public static final int indexOfFrom(int value, int[] values, int from) {
    for (; from < values.length; from++) {
      if (values[from] == value) {
        return from;
      }
    }
    return -1;
  }

  public static final int indexOf(int value, short[] values) {
    return indexOfFrom(value, values, 0);
  }

  public static final int indexOfFrom(int value, short[] values, int from) {
    for (; from < values.length; from++) {
      if (values[from] == value) {
        return from;
      }
    }
    return -1;
  }

  public static final int indexOf(Object value, Object[] values) {
    return indexOfFrom(value, values, 0);
  }

  public static final int indexOfFrom(Object value, Object[] values, int from) {
    for (; from < values.length; from++) {
      if (values[from] == value) {
        return from;
      }
    }
    return -1;
  }

  private static final short readShortValue(DataInputStream stream) throws IOException {
    return stream.readShort();
  }

  public static final void logDebug(String message) {
  }

  public static void checkCondition(boolean condition, String message) {
  }

  public static final void fillBytes(byte[] bytes, int value) {
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) value;
    }
  }

  public static final void fillInts(int[] ints, int value) {
    for (int i = 0; i < ints.length; i++) {
      ints[i] = value;
    }
  }

  public static final void fillObjects(Object[] objects, Object value) {
    for (int i = 0; i < objects.length; i++) {
      objects[i] = value;
    }
  }

  public static void updateScrollOffset(short[] ss) {
    // Menu arrays share one layout: [0] item count, [1] title id, [2] selected index, [3] first
    // visible row, [4] visible row count, then item ids from [5]. A row count of 0 or less
    // (initMenuNoSelect stores -1) turns scrolling off.
    short span = ss[4];
    if (span <= 0) {
      return;
    }
    short selected = ss[2];
    short top = ss[3];
    // Keeps the selection in view. With 4 visible rows, top 0 and selection 5, top becomes 2; a
    // selection above the top becomes the top.
    ss[3] = (selected < top) ? selected : (selected >= top + span) ? (short) Math.max(0, selected - span + 1) : top;
  }

  public static final void fillShorts(short[] ss, int value) {
    for (int i = 0; i < ss.length; i++) {
      ss[i] = (short) value;
    }
  }

  public static void initMenu(short[] ss, int id, int rows) {
    ss[1] = (short) id;
    ss[2] = 0;
    ss[3] = 0;
    ss[4] = (short) rows;
    ss[0] = 0;
  }

  /**
   * Copies the header and the count items only, so the target needs source[0] + 5 entries.
   */
  public static void copyMenu(short[] ss, short[] source) {
    System.arraycopy(source, 0, ss, 0, source[0] + 5);
  }

  public static final void fillIntRows(int[][] rows, int value) {
    for (int i = 0; i < rows.length; i++) {
      fillInts(rows[i], value);
    }
  }

  public static final void fillShortRows(short[][] rows, int value) {
    for (int i = 0; i < rows.length; i++) {
      fillShorts(rows[i], value);
    }
  }

  public static boolean isDialogOpen() {
    return instance.scene instanceof GameScreen ? ((GameScreen) instance.scene).isInBuildMode() : false;
  }

  /**
   * Edges are exclusive: (0,0)-(10,10) and (10,0)-(20,10) only touch and do not overlap.
   */
  public static final boolean rectOverlaps(int left1, int top1, int right1, int bottom1, int left2, int top2,
                                           int right2, int bottom2) {
    return left2 < right1 & top2 < bottom1 & right2 > left1 & bottom2 > top1;
  }

  private void loadImages() {
    try {
      titleImage = getLoader().loadImage(8);
      logoImage = getLoader().loadImage(9);
      for (int i = 0; i < 8; i++)
        animFrames[i] = getLoader().loadImage(i + 0);
      cursorImage = getLoader().loadImage(10);
      splashImage = getLoader().loadImage(11);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void buildMenus() {
    // With the fixed 480 px height this is (480 - 34 - 46) / 60 = 6 visible rows.
    menuRows = (short) ((getScreenHeight() - 34 - 46) / 60);
    // Room for the 5 header shorts plus 7 item ids.
    short[] ss = new short[12];
    initMenu(ss, 60, menuRows);
    appendMenuItem(ss, 79);
    appendMenuItem(ss, 80);
    appendMenuItem(ss, 81);
    appendMenuItem(ss, 82);
    appendMenuItem(ss, 83);
    // The options menu is copied from the five toggles before items 3 and 85 are added. The main
    // menu ends with 7 items and the options menu with 5.
    optionsMenu = new short[ss[0] + 5];
    copyMenu(optionsMenu, ss);
    appendMenuItem(ss, 3);
    appendMenuItem(ss, 85);
    mainMenu = ss;
    short[] ss1 = new short[12];
    initMenu(ss1, 61, menuRows);
    appendMenuItem(ss1, 62);
    appendMenuItem(ss1, 90);
    appendMenuItem(ss1, 94);
    appendMenuItem(ss1, 96);
    appendMenuItem(ss1, 98);
    appendMenuItem(ss1, 100);
    appendMenuItem(ss1, 105);
    pauseMenu = ss1;
    menuType = -1;
  }

  private void initGameData() {
    loadGameData();
    house = new House(this);
    simAgent = new SimAgent(this);
    sceneState = 0;
    selection = -1;
    savedId = -1;
  }

  private void loadGameData() {
    ImageLoader loader = getLoader();
    try {
      // Resource layout starts with a byte row count. Each row then has a byte pair count and that
      // many (byte, short) pairs, stored flat as [b0, s0, b1, s1, ...]. Next come a byte entry
      // count and that many (short image id, int group mask) pairs for animTable. All counts are
      // signed bytes.
      DataInputStream stream = new DataInputStream(loader.openResource(77));
      byte count = stream.readByte();
      short[][] table = new short[count][];
      for (int row = 0; row < count; row++) {
        byte pairs = stream.readByte();
        short[] entries = new short[pairs << 1];
        int pos = 0;
        for (int pair = 0; pair < pairs; pair++) {
          entries[pos] = stream.readByte();
          entries[pos + 1] = readShortValue(stream);
          pos += 2;
        }
        table[row] = entries;
      }
      byte intCount = stream.readByte();
      int[] ints = new int[intCount << 1];
      int pos = 0;
      for (int i = 0; i < intCount; i++) {
        ints[pos] = readShortValue(stream);
        ints[pos + 1] = stream.readInt();
        pos += 2;
      }
      animTable = ints;
      // animTable is assigned before close and sceneData after it. On an IOException, fields not
      // yet assigned keep their previous values.
      stream.close();
      sceneData = table;
    } catch (IOException e) {
    }
  }

  public static void resetRegions() {
    int i = 0;
    fadeOutDone = false;
    regionCount = 0;
    // Only slots 0..39 are cleared, and hitRegionAt only scans those. A region counts as active
    // while its id equals its slot index, so an id of -1 disables it.
    for (; i < 40; i++) {
      if (hitRegions[i] == null) {
        hitRegions[i] = new HitBox();
      }
      hitRegions[i].id = -1;
    }
    // resetRegions is also called from the constructor, before instance is assigned.
    if (instance != null) {
      GameScreen gameScreen = instance.getGameScreen();
      if (gameScreen != null)
        gameScreen.resetSelection();
    }
  }

  /**
   * Sound stuff
   */
  private void loadSounds() {
    BaseSound s1 = getSound();
    s1.loadSound(com.gta.myworld.R.raw.walking);
    s1.loadSound(com.gta.myworld.R.raw.menu);
    s1.loadSound(com.gta.myworld.R.raw.ui_back);
    s1.loadSound(com.gta.myworld.R.raw.ui_select);
    s1.loadSound(com.gta.myworld.R.raw.ui_navigate);
    s1.loadSound(com.gta.myworld.R.raw.ui_toggle);
    s1.loadSound(com.gta.myworld.R.raw.female_0);
    s1.loadSound(com.gta.myworld.R.raw.female_1);
    s1.loadSound(com.gta.myworld.R.raw.female_2);
    s1.loadSound(com.gta.myworld.R.raw.male_0);
    s1.loadSound(com.gta.myworld.R.raw.male_1);
    s1.loadSound(com.gta.myworld.R.raw.male_2);
    s1.loadSound(com.gta.myworld.R.raw.amb_birds_chirping_1);
    s1.loadSound(com.gta.myworld.R.raw.amb_birds_chirping_2);
    s1.loadSound(com.gta.myworld.R.raw.amb_birds_chirping_3);
    s1.loadSound(com.gta.myworld.R.raw.amb_birds_chirping_4);
    s1.loadSound(com.gta.myworld.R.raw.amb_birds_chirping_5);
    s1.loadSound(com.gta.myworld.R.raw.amb_birds_chirping_6);
    s1.loadSound(com.gta.myworld.R.raw.amb_birds_chirping_7);
    s1.loadSound(com.gta.myworld.R.raw.amb_traffic_bkg_1);
    s1.loadSound(com.gta.myworld.R.raw.amb_traffic_bkg_2);
    s1.loadSound(com.gta.myworld.R.raw.amb_traffic_bkg_3);
    s1.loadSound(com.gta.myworld.R.raw.amb_traffic_bkg_4);
    s1.loadSound(com.gta.myworld.R.raw.amb_traffic_bkg_5);
    s1.loadSound(com.gta.myworld.R.raw.traffic_noise1);
  }

  /**
   * Drains the input queue in three passes. Releases (negative entries) clear their bits first,
   * then presses (positive entries) set them, so a press and release queued in the same frame
   * leave the bit set for this frame. The return value is built from the released bits, and
   * eventCount is zeroed so the next frame starts empty.
   */
  private int applyFlagEvents() {
    int[] events = eventQueue;
    for (int i = eventCount - 1; i >= 0; i--) {
      if (events[i] < 0) {
        flags &= ~-events[i];
        // Releasing flag 131072, 262144 or 524288 drops the prompt before any press in the same
        // batch can set it again.
        if (-events[i] == 131072 || -events[i] == 262144 || -events[i] == 524288) {
          activePrompt = 0;
        }
      }
    }
    for (int i = eventCount - 1; i >= 0; i--) {
      if (events[i] > 0) {
        flags |= events[i];
        if (events[i] == 524288) {
          activePrompt = 4;
        } else if (events[i] == 262144) {
          activePrompt = leftAction;
        } else if (events[i] == 131072) {
          activePrompt = rightAction;
        }
      }
    }

    int pending = 0;
    // Entries are zeroed during the first pass over the queue (bit 1), so the later passes only
    // ever see zeros.
    for (int bit = 1; bit <= 18; bit++) {
      for (int i = 0; i < eventCount; i++) {
        if (events[i] < 0) {
          pending |= -events[i];
        } else if (pending == 1 << bit && events[i] > 0) {
          pending &= ~events[i];
        }
        events[i] = 0;
      }
    }
    eventCount = 0;
    return pending;
  }

  /**
   * Fonts readers
   */
  private void loadFonts() {
    // readBuffer must exist before the first readAsset call; it is released again at the end of
    // this method.
    readBuffer = new byte[2600];
    languageCount = TextManager.loadTextHeader(readAsset("hdr"));
    // The unset value -1 lets chooseLanguage pick one from the locale.
    int chosen = TextManager.chooseLanguage(language);
    int lang;
    if (chosen < 0) {
      lang = 0;
    } else {
      lang = chosen;
    }

    Object[] fontData = new Object[5];
    Drawable[] bitmaps = new Drawable[5];
    fonts = fontData;

    // Every font file name is prefixed with the differentiator for the chosen language.
    String differentiator = "" + TextManager.getFontDifferentiator(lang);

    try {
      bitmaps[0] = TextManager.loadImageAsset(differentiator + "font_sims_white_outline.png");
      bitmaps[1] = TextManager.loadImageAsset(differentiator + "font_sims_black.png");
      bitmaps[2] = TextManager.loadImageAsset(differentiator + "font_sims_white_smallcaps.png");
      bitmaps[3] = TextManager.loadImageAsset(differentiator + "font_the.png");
      bitmaps[4] = TextManager.loadImageAsset(differentiator + "font_thesmall.png");
    } catch (IOException e) {
    }

    byte[] data0 = readAsset(differentiator + "font_sims_white_outline.rff");
    fontData[0] = TextManager.packFontData(bitmaps[0], data0);

    byte[] data1 = readAsset(differentiator + "font_sims_black.rff");
    fontData[1] = TextManager.packFontData(bitmaps[1], data1);

    byte[] data2 = readAsset(differentiator + "font_sims_white_smallcaps.rff");
    fontData[2] = TextManager.packFontData(bitmaps[2], data2);

    byte[] data3 = readAsset(differentiator + "font_the.rff");
    fontData[3] = TextManager.packFontData(bitmaps[3], data3);

    byte[] data4 = readAsset(differentiator + "font_thesmall.rff");
    fontData[4] = TextManager.packFontData(bitmaps[4], data4);

    readBuffer = null;
    flushDisplay();
    // setLanguage stores the clamped index, then language is overwritten with the raw choice, so a
    // negative result survives. start() checks for language == -1 to pick its scene argument.
    setLanguage(lang);
    language = chosen;
  }

  private void initStrings() {
    layoutBuffer = new short[255];
    layoutBuffer[0] = 0;
    int[] dims = {20, 10};
    glyphRows = (short[][]) Array.newInstance(short.class, dims);
    for (int i = 0; i < 20; i++) {
      glyphRows[i][0] = 0;
    }
    cachedStrings = new EncodedString[20];
    cachedIds = new short[20];
  }

  private void resetSettings() {
    soundOn = true;
    effectsOn = true;
    hintsOn = true;
    subtitlesOn = true;
    helpOn = true;
    gameWon = false;
    savedCollectedA = 0L;
    savedCollectedB = 0L;
    savedUnlockedA = 0L;
    savedUnlockedB = 0L;
    language = -1;
    resetSaveSlots();
  }

  private void resetSaveSlots() {
    traceState("resetSimSaveData");
    for (int slot = 0; slot < 3; slot++) {
      clearSaveSlot(slot);
    }
  }

  private void clearProgress() {
    gameWon = false;
    savedCollectedA = 0L;
    savedCollectedB = 0L;
    savedUnlockedA = 0L;
    savedUnlockedB = 0L;
  }

  public static final int countByte(int value, byte[] bytes) {
    int count = 0;
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == value)
        count++;
    }
    return count;
  }

  public static final int indexOfNthNotByte(int n, byte[] bytes, int value) {
    int i = 0;
    int seen = 0;
    for (; i < bytes.length; i++) {
      if (bytes[i] != value) {
        if (seen++ == n)
          return i;
      }
    }
    return -1;
  }

  public static final int countMaskedInts(int mask, int[] values) {
    return countMaskedInts(mask, values, 0);
  }

  public static final int indexOfNthMasked(int n, int[] values, int mask) {
    int i = 0;
    int seen = 0;
    for (; i < values.length; i++) {
      if ((values[i] & mask) != 0) {
        if (seen++ == n)
          return i;
      }
    }
    return -1;
  }

  public static final int indexOfMasked(int mask, short[] values) {
    return indexOfMaskedFrom(mask, values, 0);
  }

  public static final int indexOfMaskedFrom(int mask, short[] values, int from) {
    for (; from < values.length; from++) {
      if ((values[from] & mask) != 0) {
        return from;
      }
    }
    return -1;
  }

  public static EncodedString newStringBuffer(String text) {
    return new EncodedString(text);
  }

  public static void registerRegion(int id, int x, int y, int width, int height) {
    hitRegions[id].id = id;
    hitRegions[id].x = x;
    hitRegions[id].y = y;
    hitRegions[id].width = width;
    hitRegions[id].height = height;
    regionCount++;
  }

  private void setScrollText(int index, int font, EncodedString text) {
    // Ids of 2 and above are ignored.
    if (index < 2) {
      scrollTimers[index] = 0;
      scrollIds[index] = -1;
      scrollTexts[index] = text;
      if (text != null) {
        scrollWidths[index] = getTextWidth(text, font);
        scrollOffsets[index] = 0;
      }
    }
  }

  public static void initMenuNoSelect(short[] ss, int id) {
    initMenu(ss, id, -1);
  }

  /**
   * The test is strict on every edge, so a point on the border is outside.
   */
  public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
    return px > x && px < x + w && py > y && py < y + h;
  }

  private int wrapCachedText(int slot, int textId, int font, int width) {
    TextManager.setFont2(fonts[font]);
    cachedIds[slot] = (short) textId;
    short lines;
    if (textId == -1) {
      lines = 0;
    } else {
      cachedStrings[slot] = getStringSlot(textId).copy();
      TextManager.wrapString(cachedStrings[slot], glyphRows[slot], width, (short) 124);
      lines = glyphRows[slot][0];
    }
    return lines;
  }

  public static final int countMaskedInts(int mask, int[] values, int from) {
    int count = 0;
    for (; from < values.length; from++) {
      if ((values[from] & mask) != 0)
        count++;
    }
    return count;
  }

  public static final int countShortValue(int value, short[] values) {
    int count = 0;
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value)
        count++;
    }
    return count;
  }

  public static final int indexOfNthNotShort(int n, short[] values, int value) {
    int i = 0;
    int seen = 0;
    for (; i < values.length; i++) {
      if (values[i] != value) {
        if (seen++ == n)
          return i;
      }
    }
    return -1;
  }

  public static void logEvent(String message) {
  }

  /**
   * Items go at index count + 5, and the array must have room for them.
   */
  public static void appendMenuItem(short[] ss, int id) {
    short count = ss[0];
    ss[count + 5] = (short) id;
    ss[0] = (short) (count + 1);
  }

  public static final int countMaskedShorts(int mask, short[] values) {
    return countMaskedShorts(mask, values, 0);
  }

  public static final int indexOfNthMaskedShort(int n, short[] values, int mask) {
    int i = 0;
    int seen = 0;
    for (; i < values.length; i++) {
      if ((values[i] & mask) != 0) {
        if (seen++ == n)
          return i;
      }
    }
    return -1;
  }

  /**
   * Only the count items after the header are searched.
   */
  public static boolean containsValue(short[] ss, int value) {
    int end = ss[0] + 5;
    for (int i = 5; i < end; i++)
      if (value == ss[i])
        return true;
    return false;
  }

  /**
   * Reads an asset into a new array
   */
  private byte[] readAsset(String name) {
    // Reads through the shared 2600-byte readBuffer, which exists only while loadFonts runs. Once
    // 2600 bytes are in, the remaining count is 0, the next read returns 0 and the loop stops, so
    // longer assets are cut at 2600 bytes. Returns null when the asset cannot be opened.
    byte[] bytes = null;
    try (InputStream stream = SDKMIDlet.instance.getAssets().open(name)) {
      if (stream != null) {
        int read = stream.read(readBuffer);
        int total = 0;
        int remaining = 2600;
        for (; read > 0; read = stream.read(readBuffer, total, remaining)) {
          total += read;
          remaining -= read;
        }
        bytes = new byte[total];
        System.arraycopy(readBuffer, 0, bytes, 0, total);
      }
    } catch (IOException e) {
    }
    return bytes;
  }

  /**
   * Maps an action key to the text id of its label. 0 and unknown keys give -1, which the draw
   * methods treat as no panel.
   */
  public static final int keyToSoftKey(int key) {
    return key == 0 ? -1
        : key == 1 ? 45
        : key == 2 ? 36
        : key == 4 ? 37
        : key == 8 ? 38
        : key == 16 ? 39
        : key == 32 ? 54
        : key == 65536 ? 53
        : key == 64 ? 41
        : key == 128 ? 49
        : key == 256 ? 43
        : key == 512 ? 44
        : key == 1024 ? 35
        : key == 2048 ? 46
        : key == 4096 ? 47
        : key == 8192 ? 48
        : key == 16384 ? 1
        : key == 32768 ? 2
        : -1;
  }

  public static final int countMaskedShorts(int mask, short[] values, int from) {
    int count = 0;
    for (; from < values.length; from++) {
      if ((values[from] & mask) != 0)
        count++;
    }
    return count;
  }

  private final void logMessage(String message) {
  }

  private void setScrollState(int id, int font, int textId) {
    if (id < 2) {
      scrollTimers[id] = 0;
      scrollIds[id] = textId;
      scrollTexts[id] = null;
      if (textId != -1) {
        scrollWidths[id] = getTextWidthById(textId, font);
        scrollOffsets[id] = 0;
      }
    }
  }

  private void traceState(String message) {
  }

  /**
   * The selection is left unchanged if id is absent. The search runs to the array end, past the
   * count.
   */
  public static void selectMenuItem(short[] ss, int id) {
    for (int i = 5; i < ss.length; i++) {
      if (ss[i] == id) {
        ss[2] = (short) (i - 5);
        break;
      }
    }
  }

  public static AppEngine getInstance() {
    if (instance == null) {
      instance = new AppEngine();
    }
    return instance;
  }

  /**
   * Returns the first active region in slot order that strictly contains the point, or -1 if none
   * does.
   */
  public static int hitRegionAt(int px, int py) {
    int id;
    for (int i = 0; i < 40; i++) {
      if (isRegionActive(i) && px > hitRegions[i].x && px < hitRegions[i].x + hitRegions[i].width
          && py > hitRegions[i].y && py < hitRegions[i].y + hitRegions[i].height) {
        id = hitRegions[i].id;
        return id;
      }
    }
    id = -1;
    return id;
  }

  private final void onScrollLine(int progress, int angle) {
  }

  /**
   * Change from Menu to Game Screen and viceversa
   */
  private void changeScene(int scene, int arg) {
    // Regions are cleared first so no touch target of the old scene survives. Switching to scene 2
    // while a GameScreen is current keeps that object: it still gets onEnd, is not replaced, and
    // is restarted through onStart below. Only ids 1 and 2 create a scene.
    resetRegions();
    int recycle;
    if (getGameScreen() != null && scene == 2) {
      recycle = 1;
    } else {
      recycle = 0;
    }
    // A value of -1 makes updateTicker pick a new text on its next call.
    tickerTextId = -1;
    if (this.scene != null) {
      this.scene.onEnd();
    }
    fadeStop();
    if (recycle == 0) {
      this.scene = null;
    } else {
      logDebug("scene recycled");
    }
    setPaused(true);
    logDebug("scene GCed");
    if (recycle == 0) {
      switch (scene) {
        case 1:
          this.scene = new SceneMenu(this);
          break;
        case 2:
          this.scene = new GameScreen(this);
          break;
        default:
          checkCondition(false, "invalid scene");
          break;
      }
      logDebug("scene created");
    }
    this.scene.onStart(arg);
    logDebug("scene started");
    resetFlags();
    clearPromptFlags();
  }

  public void markMessageShown(int bit) {
    // Only bits 0..31 are usable, since Java masks an int shift to 5 bits.
    shownMessages |= 1 << bit;
  }

  public boolean isFading() {
    return fading && !isFadeDone();
  }

  public boolean isFadingIn() {
    return isFading() && fadeDirection == 1;
  }

  /**
   * Ids 0..63 use the first word and 64..127 the second; 1L << index - 64 parses as 1L << (index -
   * 64). Saved progress and this session's bits both count. Java masks a long shift to 6 bits, so
   * ids of 128 or more alias lower bits.
   */
  public boolean hasCollected(int index) {
    if (index < 64) {
      return (1L << index & (savedCollectedA | collectedA)) != 0L;
    } else {
      return (1L << index - 64 & (savedCollectedB | collectedB)) != 0L;
    }
  }

  public void markCollected(int index) {
    if (index < 64) {
      collectedA = 1L << index | collectedA;
    } else {
      collectedB = 1L << index - 64 | collectedB;
    }
  }

  public boolean isFadingOut() {
    return isFading() && fadeDirection == -1;
  }

  public boolean hasUnlocked(int index) {
    if (index < 64) {
      return (1L << index & (savedUnlockedA | unlockedA)) != 0L;
    } else {
      return (1L << index - 64 & (savedUnlockedB | unlockedB)) != 0L;
    }
  }

  public ScrollableMenu getScene() {
    return scene;
  }

  public void markUnlocked(int index) {
    // Unlocking an id marks it as collected too.
    markCollected(index);
    if (index < 64) {
      unlockedA = 1L << index | unlockedA;
    } else {
      unlockedB = 1L << index - 64 | unlockedB;
    }
  }

  public GameScreen getGameScreen() {
    return scene instanceof GameScreen ? (GameScreen) scene : null;
  }

  /**
   * tickerTextId holds a random text id from 920..955, and tickerX holds its x in 16.16 fixed
   * point, starting at the right edge (320 << 16). The text moves left by 4915 / 65536 = 0.075 px
   * per ms, so a 200 px text crosses the 320 px screen in about 6.9 s. Once it is fully off the
   * left edge, a new text is picked.
   */
  public void updateTicker(int elapsed) {
    if (tickerTextId == -1) {
      tickerTextId = randomInRange(920, 955);
      tickerX = getScreenWidth() << 16;
      tickerWidth = getTextWidthById(tickerTextId, 0);
    } else {
      tickerX -= elapsed * 4915;
      if (tickerX < -(tickerWidth << 16)) {
        tickerTextId = -1;
      }
    }
  }

  public SceneMenu getMenuScene() {
    return scene instanceof SceneMenu ? (SceneMenu) scene : null;
  }

  public void setMenuType(int menuType) {
    int leftKey = 4;
    short[] menu;
    int rightKey;
    int returnType;
    // Types 2 and 4 carry a return type (0 and 3), and the rest return to -1. Types 2 and 5
    // replace the default 4/16 key pair with their own, and type 4 has no right key.
    switch (menuType) {
      case -1:
        menu = null;
        rightKey = 16;
        returnType = -1;
        break;
      case 0:
        menu = mainMenu;
        rightKey = 16;
        returnType = -1;
        break;
      case 1:
        menu = optionsMenu;
        rightKey = 16;
        returnType = -1;
        break;
      case 2:
        getScene().setTitle(86, 85);
        menu = null;
        rightKey = 256;
        leftKey = 512;
        returnType = 0;
        break;
      case 3:
        menu = pauseMenu;
        rightKey = 16;
        returnType = -1;
        break;
      case 4:
        returnType = 3;
        menu = null;
        rightKey = 0;
        break;
      case 5:
        leftKey = 32768;
        menu = null;
        rightKey = 16384;
        returnType = -1;
        break;
      default:
        menu = null;
        rightKey = 16;
        returnType = -1;
        break;
    }

    // The selection is reset to the first item only when a menu opens from no menu (-1), so
    // returning to a list keeps its position.
    if (this.menuType == -1 && menu != null) {
      menu[2] = 0;
    }
    currentMenu = menu;
    returnMenuType = returnType;
    this.menuType = menuType;
    setSoftKeyActions(leftKey, rightKey);
  }

  public int getSceneId() {
    return pendingScene;
  }

  public void setSceneId(int newSceneId) {
    sceneState = newSceneId;
    selection = -1;
  }

  public int getRandomPercent() {
    return randomInRange(0, 99);
  }

  public void setSelection(int selection) {
    this.selection = selection;
  }

  public void vibrate() {
    if (effectsOn) {
      vibrateFor(400);
    }
  }

  public short[] getSceneData(int index) {
    return sceneData[index];
  }

  public void resetAnim() {
    animCursor = 0;
  }

  public boolean isSubtitlesOn() {
    return subtitlesOn;
  }

  public boolean isHintsOn() {
    return hintsOn;
  }

  public boolean isHelpOn() {
    return helpOn;
  }

  public int getLanguage() {
    return language;
  }

  /**
   * RMS
   */
  public void loadSettings() {
    // Settings record 0 holds int magic 86 and int version 3. Then come six booleans, four longs
    // of progress and a language byte. Last, each of 3 slots has 8 chars padded with spaces and an
    // in-use boolean. A wrong magic or version resets and rewrites the record, while any exception
    // resets without writing.
    DataInputStream stream = null;
    ByteArrayInputStream stream1 = null;
    try {
      byte[] bs = TextManager.loadRecord(0);
      stream1 = new ByteArrayInputStream(bs);
      stream = new DataInputStream(stream1);
      int magic = stream.readInt();
      int version = stream.readInt();
      if (magic == 86 && version == 3) {
        soundOn = stream.readBoolean();
        effectsOn = stream.readBoolean();
        hintsOn = stream.readBoolean();
        subtitlesOn = stream.readBoolean();
        helpOn = stream.readBoolean();
        gameWon = stream.readBoolean();
        savedCollectedA = stream.readLong();
        savedCollectedB = stream.readLong();
        savedUnlockedA = stream.readLong();
        savedUnlockedB = stream.readLong();
        language = stream.readByte();
        for (int slot = 0; slot != 3; slot++) {
          EncodedString name = saveNames[slot];
          int ended = 0;
          for (int pos = 0; pos < 8; pos++) {
            char readChar = stream.readChar();
            // A name ends at its first space and later chars are skipped, so names cannot hold
            // spaces. If the first char is a space, the name keeps its previous length, which is
            // eight spaces after the constructor.
            if (readChar == ' ') {
              ended = 1;
            } else if (ended == 0) {
              name.setLength(pos + 1);
              name.setCharAt(pos, readChar);
            }
          }
          if (ended == 0) {
            name.setLength(8);
          }
          saveUnlocked[slot] = stream.readBoolean();
        }
      } else {
        resetSettings();
        saveSettings();
      }
    } catch (Exception e) {
      resetSettings();
      traceState("game settings recordstore not found");
    }
    // If loadRecord threw, both streams are still null and this close fails silently.
    try {
      stream.close();
      stream1.close();
    } catch (Exception e) {
    }
  }

  public boolean saveSettings() {
    traceState("saveRMSAppSettings");
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream stream1 = new DataOutputStream(stream);
    // Returns true only if both the write and the closing succeed.
    int failed = 1;
    try {
      stream1.writeInt(86);
      stream1.writeInt(3);
      stream1.writeBoolean(soundOn);
      stream1.writeBoolean(effectsOn);
      stream1.writeBoolean(hintsOn);
      stream1.writeBoolean(subtitlesOn);
      stream1.writeBoolean(helpOn);
      stream1.writeBoolean(gameWon);
      stream1.writeLong(savedCollectedA);
      stream1.writeLong(savedCollectedB);
      stream1.writeLong(savedUnlockedA);
      stream1.writeLong(savedUnlockedB);
      stream1.writeByte(language);
      for (int slot = 0; slot != 3; slot++) {
        EncodedString name = saveNames[slot];
        for (int pos = 0; pos != 8; pos++) {
          char c1 = ' ';
          if (pos < name.getLength()) {
            c1 = name.charAt(pos);
          }
          stream1.writeChar(c1);
        }
        stream1.writeBoolean(saveUnlocked[slot]);
      }
      TextManager.saveRecord(0, stream.toByteArray());
      failed = 0;
    } catch (Exception e) {
    }
    try {
      stream1.close();
      stream.close();
    } catch (Exception e) {
      failed = 1;
    }
    return failed == 0;
  }

  public void resetGameData() {
    shownMessages = 0;
    clearCollected();
    simAgent.resetAll();
    house.reset();
  }

  public void loadGameRecords() {
    traceState("loadRMSGameData");
    DataInputStream stream = null;
    ByteArrayInputStream stream1 = null;
    try {
      // Record 0 holds the settings, so slot n uses record n + 1. Only the magic is checked; there
      // is no version.
      byte[] bs = TextManager.loadRecord(activeSlot + 1);
      stream1 = new ByteArrayInputStream(bs);
      stream = new DataInputStream(stream1);
      if (stream.readInt() == 86) {
        shownMessages = stream.readInt();
        simAgent.load(stream);
        house.readState(stream);
        sceneState = 0;
      } else {
        resetGameData();
        saveGameRecords();
      }
    } catch (Exception e) {
      resetGameData();
      saveGameRecords();
    }
    try {
      stream.close();
      stream1.close();
    } catch (Exception e) {
    }
  }

  public boolean saveGameRecords() {
    // Session bits are merged into the saved progress, and the settings record (record 0) is
    // written before the slot's game record (record slot + 1). The game record holds magic 86,
    // shownMessages, then the two managers' states, and loadGameRecords reads them in the same order.
    savedCollectedA |= collectedA;
    savedCollectedB |= collectedB;
    savedUnlockedA |= unlockedA;
    savedUnlockedB |= unlockedB;
    saveSettings();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream stream1 = new DataOutputStream(stream);
    int failed = 1;
    try {
      stream1.writeInt(86);
      stream1.writeInt(shownMessages);
      simAgent.save(stream1);
      house.writeState(stream1);
      byte[] bs = stream.toByteArray();
      TextManager.saveRecord(activeSlot + 1, bs);
      failed = 0;
    } catch (Exception e) {
    }
    try {
      stream1.close();
      stream.close();
    } catch (Exception e) {
      failed = 1;
    }
    return failed == 0;
  }

  public int getSaveNameLength() {
    return saveNames[activeSlot].getLength();
  }

  public void clearSaveName() {
    saveNames[activeSlot].setLength(0);
  }

  public int getActiveSlot() {
    return activeSlot;
  }

  public EncodedString getActiveSaveName() {
    return saveNames[activeSlot];
  }

  public boolean isSlotUnlocked() {
    return saveUnlocked[activeSlot];
  }

  public int getTextWidth(EncodedString text, int font) {
    TextManager.setFont2(fonts[font]);
    return TextManager.getStringSize(text);
  }

  public int drawSoftKeyPanels(Graphics g1, int x, int y, int width, int offsetY) {
    int rightKey = keyToSoftKey(getRightAction());
    int leftKey = keyToSoftKey(getLeftAction());
    int height;
    // Regions 8 and 9 registered here are the touch targets that updateSceneFromTouch turns into
    // soft-key presses. With both keys present, the right soft key panel sits at the left edge and
    // the left action at the right; with only one, it is centred. Panels are at least 85 px wide,
    // and the height is 60, or 0 when the right soft key has no label.
    if (rightKey >= 0) {
      height = 60;
    } else {
      height = 0;
    }
    if (g1 != null && rightKey >= 0) {
      EncodedString label = getStringSlot(rightKey);
      int centerY = y + offsetY + 0 - (height >> 1);
      int l = Math.max(85, getTextWidth(label, 0));
      int left;
      if (leftKey >= 0) {
        left = x + 11;
      } else {
        left = (width - (l - 4) >> 1) + x;
      }
      int midX = left + l - 4 + left >> 1;
      registerRegion(8, left - 11, y, l + 11, 60);
      if (promptAnim.isPlaying() && !useSecondPrompt) {
        SceneMenu.drawFramePanel(g1, left - 11, y + 0, l + 11, 60, false, label);
      } else {
        SceneMenu.drawFramePanel(g1, left - 11, y + 0, l + 11, 60, true, label);
      }
    }
    if (g1 != null && rightKey >= 0 && leftKey >= 0) {
      EncodedString label = getStringSlot(leftKey);
      int centerY = y + offsetY + 0 - (height >> 1);
      int l = Math.max(85, getTextWidth(label, 0));
      int left = x + width - l;
      int midX = x + width + left >> 1;
      registerRegion(9, left - 11, y, l + 11, height);
      if (promptAnim.isPlaying() && useSecondPrompt) {
        SceneMenu.drawFramePanel(g1, left - 11, y + 0, l + 11, height, false, label);
      } else {
        SceneMenu.drawFramePanel(g1, left - 11, y + 0, l + 11, height, true, label);
      }
    }
    return height;
  }

  /**
   * The old track is stopped only when a different id is requested. -1 stops the previous track
   * and sets the loop count to 1.
   */
  public void playMusic(int musicId) {
    if (currentMusic != musicId && currentMusic != -1) {
      sound.stop(currentMusic);
    }
    currentMusic = musicId;
    if (musicId == -1) {
      sound.setLoopCount(1);
    } else {
      sound.play(musicId, -1);
    }
  }

  public void setSaveChar(int pos, char c1) {
    saveNames[activeSlot].setCharAt(pos, c1);
  }

  /**
   * Called with the canvas width and height. landscape turns on when height < width, turns off when
   * height > width, and stays as it is for a square canvas. On switching on, the game is paused
   * and resumed with 20 ms sleeps between the steps, and drawGameScreen shows the splash while
   * landscape stays on; a 480 x 320 canvas therefore shows the splash.
   */
  protected void setCanvasSize(int width, int height) {
    canvasWidth = width;
    canvasHeight = height;
    if (landscape && height > width) {
      landscape = false;
    }

    if (!landscape && height < width) {
      landscape = true;
      try {
        Thread.sleep(SPLASH_PAUSE);
      } catch (Exception e) {
      }
      suspendGame();
      try {
        Thread.sleep(SPLASH_PAUSE);
      } catch (Exception e) {
      }
      resumeGame();
      try {
        Thread.sleep(SPLASH_PAUSE);
      } catch (Exception e) {
      }
    }
  }

  public void setStringSlot(int slot, int textId, int argId) {
    EncodedString text = getStringSlot(textId);
    // slot - -12 is slot + 12, so slots -12..-3 map to stringSlots[0..9] and are read back by
    // getStringSlot with the same ids.
    stringSlots[slot - -12] = text.formatWithOne(getStringSlot(argId));
  }

  public void setStringSlotArgs(int slot, int textId, int argId1, int argId2) {
    EncodedString text = getStringSlot(textId);
    EncodedString[] args = argBuffers;
    args[0] = getStringSlot(argId1);
    args[1] = getStringSlot(argId2);
    stringSlots[slot - -12] = text.formatWith(args);
  }

  public void drawTextById(int textId, int font, int x, int y, int anchor) {
    if (textId != -1) {
      EncodedString text = getStringSlot(textId);
      TextManager.setFont2(fonts[font]);
      drawStringAt(text, font, x, y, anchor);
    }
  }

  public void drawLayoutLines(int font, int x, int y, int anchor, int firstLine, int lineCount) {
    TextManager.setFont2(fonts[font]);
    TextManager.setSpaceSize(5);
    if ((anchor & 2) != 0) {
      // Centres the whole block; with line size 20, leading 4 and 3 lines, y moves up by 36.
      y -= (TextManager.getLineSize() + TextManager.getLeadingSpacing()) * lineCount >> 1;
      anchor ^= 2;
    }
    // layoutBuffer[0] holds the wrapped line count and line data starts at index 1, hence
    // firstLine + 1. No more lines than remain are drawn.
    int min = Math.min(layoutBuffer[0] - firstLine, lineCount);
    TextManager.drawWrappedString(layoutString, layoutBuffer, firstLine + 1, min, x, y, anchor);
  }

  public void drawCachedText(int slot, int textId, int font, int width, int x, int y, int anchor) {
    // Each of the 20 slots caches one wrapped text keyed by id. setLanguage resets the ids to -1
    // so every slot is wrapped again in the new language.
    if (textId != cachedIds[slot]) {
      wrapCachedText(slot, textId, font, width);
      cachedIds[slot] = (short) textId;
    }
    TextManager.setFont2(fonts[font]);
    TextManager.setSpaceSize(5);
    TextManager.drawWrappedString(cachedStrings[slot], glyphRows[slot], 1, glyphRows[slot][0], x, y, anchor);
  }

  public void setStringSlotText(int slot, int textId, EncodedString arg) {
    EncodedString text = getStringSlot(textId);
    stringSlots[slot - -12] = text.formatWithOne(arg);
  }

  public void setStringSlotPair(int slot, int textId, EncodedString arg1, EncodedString arg2) {
    EncodedString text = getStringSlot(textId);
    EncodedString[] args = argBuffers;
    args[0] = arg1;
    args[1] = arg2;
    stringSlots[slot - -12] = text.formatWith(args);
  }

  public void setStringSlotTriple(int slot, int textId, EncodedString arg1, EncodedString arg2,
                                  EncodedString arg3) {
    EncodedString text = getStringSlot(textId);
    EncodedString[] args = argBuffers;
    args[0] = arg1;
    args[1] = arg2;
    args[2] = arg3;
    stringSlots[slot - -12] = text.formatWith(args);
  }

  public void setStringSlotRef(int slot, EncodedString text) {
    stringSlots[slot - -12] = text;
  }

  public void drawScrollerText(int id, Graphics g1, int textId, int font, int x, int y, int anchor) {
    checkCondition(id >= 0 && id < 2, "invalid scroller id");
    // A new text id restarts the scroller with its timer already at the pause time, so scrolling
    // begins at once.
    if (scrollIds[id] != textId) {
      setScrollText(id, font, TextManager.getString2(textId, null));
      scrollIds[id] = textId;
      scrollTimers[id] = SCROLLER_PAUSE_TIME;
    }
    EncodedString text = scrollTexts[id];
    int width = getTextWidth(text, font);
    if ((anchor & 1) != 0) {
      x -= width >> 1;
    } else if ((anchor & 8) != 0) {
      x -= width;
    }
    // Bits 1 and 8 are the centre and right anchors resolved above. After x has been shifted they
    // are replaced by 4, so each character is drawn from its left edge.
    int flagsOut = anchor & ~9 | 4;
    EncodedString single = nextBuffer();
    single.setLength(1);
    int count = text.getLength();
    // The wave window moves at twice the scroll offset. Once it has passed the text width plus 20
    // px, the offset restarts at 0 and the pause timer is set again.
    int offset = scrollOffsets[id] << 1;
    width += 20;
    if (offset > width) {
      scrollTimers[id] = SCROLLER_PAUSE_TIME;
      scrollOffsets[id] = 0;
      offset = 0;
    }

    // Characters inside this window are lifted along a cosine wave
    int waveStart = offset - 10 - 20;
    int waveEnd = waveStart + 20;
    int pos = 0;
    for (int i = 0; i < count; i++) {
      single.setCharAt(0, text.charAt(i));
      if (pos >= waveStart && pos <= waveEnd) {
        // 1310720 is 20 << 16, so progress runs from 0 to 1.0 in 16.16 fixed point across the 20
        // px window. Subtracting 205887, half of 411775, makes the angle run from about -205887 to
        // +205887, passing 0 at the window's middle.
        int progress = FixedMath.div(pos - waveStart << 16, 1310720);
        int angle = FixedMath.mul(411775, progress) - 205887;
        onScrollLine(progress, angle);
        drawStringAt(single, font, x + pos, y - (FixedMath.cos(angle) * 6 >> 16) - 6, flagsOut);
      } else {
        drawStringAt(single, font, x + pos, y, flagsOut);
      }
      // Each character advances by its own width, so positions follow proportional spacing.
      pos = getTextWidth(single, font) + pos;
    }
    logMessage("string rendered...");
  }

  public void drawScrollerById(int id, Graphics g1, int textId, int font, int x, int y, int width, int anchor) {
    checkCondition(id >= 0 && id < 2, "invalid scroller id");
    if (scrollIds[id] != textId || scrollWidths[id] != getTextWidthById(textId, font)) {
      setScrollState(id, font, textId);
    }

    if (scrollWidths[id] <= width) {
      drawTextById(textId, font, (anchor & 1) != 0 ? (width >> 1) + x : (anchor & 8) != 0 ? x + width : x, y,
          anchor);
    } else {
      int clipX = g1.getClipX();
      int clipY = g1.getClipY();
      int clipW = g1.getClipWidth();
      int clipH = g1.getClipHeight();

      // Text wider than the box is clipped to it and drawn twice, the copy one text width plus 20
      // px further right, so the gap scrolls through without a jump. The caller's clip is restored
      // afterwards.
      g1.setClip(x, clipY, width, clipH);

      int flagsOut = anchor & ~9 | 4;
      drawTextById(textId, font, x - scrollOffsets[id], y, flagsOut);
      drawTextById(textId, font, x - scrollOffsets[id] + scrollWidths[id] + 20, y, flagsOut);

      g1.setClip(clipX, clipY, clipW, clipH);
    }
  }

  public void drawScrollerString(int id, Graphics g1, EncodedString text, int font, int x, int y, int width,
                                 int anchor) {
    checkCondition(id >= 0 && id < 2, "invalid scroller id");
    if (scrollTexts[id] != text || scrollWidths[id] != getTextWidth(text, font)) {
      setScrollText(id, font, text);
    }
    if (scrollWidths[id] <= width) {
      drawStringAt(text, font, (anchor & 1) != 0 ? (width >> 1) + x : (anchor & 8) != 0 ? x + width : x, y, anchor);
    } else {
      int clipX = g1.getClipX();
      int clipY = g1.getClipY();
      int clipW = g1.getClipWidth();
      int clipH = g1.getClipHeight();
      g1.setClip(x, clipY, width, clipH);
      int flagsOut = anchor & ~9 | 4;
      drawStringAt(text, font, x - scrollOffsets[id], y, flagsOut);
      drawStringAt(text, font, x - scrollOffsets[id] + scrollWidths[id] + 20, y, flagsOut);
      g1.setClip(clipX, clipY, clipW, clipH);
    }
  }

  /**
   * Order matters here. Queued input is applied, the scene ticks with it, and only then are the
   * released flags cleared. A tap that arrives as press plus release within one frame is therefore
   * still visible to exactly one tick.
   */
  public void updateFrame(long elapsed) {
    int pending = applyFlagEvents();
    updateScene((int) elapsed);
    clearFlags(pending);
    if (needsReset) {
      flushDisplay();
      needsReset = false;
    }
  }

  public void setSceneCursor(Sim occupant) {
    Sim cursor = getGameScreen().getPlayerSim();
    savedX = cursor.getPosX();
    savedY = cursor.getPosY();
    if (occupant != null) {
      targetX = occupant.getPosX();
      targetY = occupant.getPosY();
      savedId = occupant.getSlot();
    } else {
      savedId = -1;
    }
    sceneState = -1;
  }

  public void appendText(EncodedString text) {
    textBuffer.append(text);
  }

  public void drawStringAt(EncodedString text, int font, int x, int y, int anchor) {
    if (text != null) {
      TextManager.setFont2(fonts[font]);
      TextManager.setSpaceSize(5);
      if ((anchor & 2) != 0) {
        // Vertical centring (bit 2) is resolved here: y moves up by (line size - leading) >> 1,
        // and the bit is cleared before TextManager draws.
        y -= TextManager.getLineSize() - TextManager.getLeadingSpacing() >> 1;
        anchor &= ~2;
      }
      TextManager.drawString(text, x, y, anchor);
    }
  }

  protected void drawSplash(Graphics g1) {
    g1.setColor(-15658735);
    int width = SDKCanvas.getInstance().getWidth();
    int height = SDKCanvas.getInstance().getHeight();
    g1.fillRect(0, 0, width, height);
    g1.setColor(-1);
    short[] ss = new short[255];
    TextManager.setFont2(fonts[0]);
    TextManager.setSpaceSize(5);
    EncodedString text = getStringSlot(956);
    TextManager.wrapString(text, ss, width - 40, (short) 124);
    TextManager.drawWrappedString(text, ss, 1, ss[0], width >> 1, height >> 1, 3);
    try {
      Thread.sleep(20L);
    } catch (Exception e) {
    }
  }

  public void drawNothing(Graphics g1, int mode) {
  }

  public void drawCursor(Graphics g1, int x, int y) {
    g1.drawImage(cursorImage, x, y, 0x10 | 4);
    SceneMenu.drawLabelAt(g1, x + 10, (cursorImage.getHeight() >> 1) + y - 5, 3);
  }

  public void drawMenuItem(Graphics g1, int id, int font, int x, int y, int width, int anchor) {
    drawStringWrapped(g1, getStringSlot(id), font, x, y, width, anchor);
  }

  public void drawStringWrapped(Graphics g1, EncodedString text, int font, int x, int y, int width, int anchor) {
    if (getTextWidth(text, font) <= width) {
      drawStringAt(text, font, (anchor & 1) != 0 ? (width >> 1) + x : x, y, anchor);
    } else {
      int clipX = g1.getClipX();
      int clipY = g1.getClipY();
      int clipW = g1.getClipWidth();
      int clipH = g1.getClipHeight();
      // Overlong text is clipped short by the width of text 26, which is then drawn right-aligned
      // at the box's right edge.
      g1.setClip(x, clipY, width - getTextWidthById(26, font), clipH);
      drawStringAt(text, font, x, y, anchor & ~9 | 4);
      g1.setClip(clipX, clipY, clipW, clipH);
      drawTextById(26, font, x + width, y, anchor & ~5 | 8);
    }
  }

  public void setPaused(boolean paused) {
    // Pausing flushes at once, while unpausing defers the flush to the next updateFrame through
    // needsReset.
    if (paused) {
      flushDisplay();
      needsReset = false;
    } else {
      needsReset = true;
    }
  }

  public void updateSelectionMenu(short[] ss, int x, int y, int row) {
    if (row != -1) {
      // The pressed item index is kept in pressedIndex as the reference for drags.
      int index = row - 10 + ss[3];
      setMenuSelection(ss, index);
      pressedIndex = index;
    }
  }

  public boolean loadAnimFrames(int mask, int[] points, int[] points1, int mode) {
    ImageLoader loader = getLoader();
    int cursor = this.animCursor;
    int loaded = 0;
    // animTable holds (image id, group mask) pairs. Each call loads at most two images whose mask
    // matches, resuming at animCursor, so loading can be spread over several calls. It returns
    // true once the cursor has passed the whole table.
    for (; cursor << 1 < animTable.length && loaded < 2; cursor++) {
      if ((animTable[(cursor << 1) + 1] & mask) != 0) {
        int attempts = 1;
        while (!SpriteAnim.loadImageWithPoints(loader, animTable[cursor << 1], points, points1, mode)
            && attempts++ < 2) {
          flushDisplay();
        }
        if (attempts > 2) {
          throw new Error("OOM");
        }
        loaded++;
      }
    }
    this.animCursor = cursor;
    return cursor << 1 == animTable.length;
  }

  public void startNewGame() {
    traceState("newGame");
    // Marks the slot as in use and writes the settings before the chosen persona's dreams are
    // marked and the game record is saved.
    saveUnlocked[activeSlot] = true;
    shownMessages = 0;
    saveSettings();
    simAgent.markPersonaDreamsCollected();
    saveGameRecords();
  }

  public void beginGame() {
    traceState("beginGame");
    loadGameRecords();
    sceneState = 0;
  }

  public boolean isGameWon() {
    return gameWon;
  }

  public void markGameWon() {
    gameWon = true;
    saveSettings();
  }

  public void clearCollected() {
    collectedA = 0L;
    collectedB = 0L;
    unlockedA = 0L;
    unlockedB = 0L;
  }

  public int countCollected() {
    long l = savedCollectedA | collectedA;
    long l1 = savedCollectedB | collectedB;
    int count = 0;
    for (int i = 0; i != 64; i++) {
      // Counts set bits across both words, so bits 0 and 64 set give 2.
      count = (int) ((int) (count + (l >> i & 1L)) + (l1 >> i & 1L));
    }
    return count;
  }

  public int countUnlocked() {
    long l = savedUnlockedA | unlockedA;
    long l1 = savedUnlockedB | unlockedB;
    int count = 0;
    for (int i = 0; i != 64; i++) {
      count = (int) ((int) (count + (l >> i & 1L)) + (l1 >> i & 1L));
    }
    return count;
  }

  public int getVisibleRows() {
    return menuRows;
  }

  public int getMenuType() {
    return menuType;
  }

  public int getSceneState() {
    return sceneState;
  }

  public int getSelection() {
    return selection;
  }

  public SimAgent getSimAgent() {
    return simAgent;
  }

  public House getHouse() {
    return house;
  }

  public int getTargetX() {
    return targetX;
  }

  public int getTargetY() {
    return targetY;
  }

  public int getSavedX() {
    return savedX;
  }

  public int getSavedY() {
    return savedY;
  }

  public int getSavedId() {
    return savedId;
  }

  public int getScreenHeight() {
    return 480;
  }

  public int layoutText(int textId, int font, int width) {
    TextManager.setFont2(fonts[font]);
    short lines;
    if (textId == -1) {
      // No text: the wrapped lines of the last text are dropped too, or its box shows them again.
      lines = layoutBuffer[0] = 0;
    } else {
      layoutString = getStringSlot(textId).copy();
      // Text 89 gets the MIDlet-Version property appended. The text is copied first because its
      // pooled buffer is reused.
      if (textId == 89) {
        String version = SDKMIDlet.getProperty("MIDlet-Version");
        layoutString = layoutString.concat(new EncodedString(version));
      }
      TextManager.wrapString(layoutString, layoutBuffer, width, (short) 124);
      lines = layoutBuffer[0];
    }
    return lines;
  }

  /**
   * The soft keys of the current prompts along the bottom of the screen.
   */
  public void drawSoftKeyBar(Graphics g1) {
    int height = drawSoftKeys(null, 0, 0, getScreenWidth(), getScreenHeight());
    drawSoftKeys(g1, 0, 0, getScreenWidth(), getScreenHeight() - height);
  }

  public int drawSoftKeys(Graphics g1, int x, int y, int width, int offsetY) {
    int rightKey = keyToSoftKey(getRightAction());
    int leftKey = keyToSoftKey(getLeftAction());
    int height;
    if (rightKey >= 0) {
      height = SpriteAnim.getHeight(664, 8);
    } else {
      height = 0;
    }

    if (g1 != null && rightKey >= 0) {
      EncodedString label = getStringSlot(rightKey);
      int frameWidth = SpriteAnim.getWidth(664, 8);
      int top = y + offsetY;
      registerRegion(8, x, top, frameWidth, height);
      // Frames 9 and 11 are shown while that side's press animation plays, and 8 and 10 otherwise.
      SpriteAnim.drawFrame(g1, 664, promptAnim.isPlaying() && !useSecondPrompt ? 9 : 8, x, top);
      drawStringAt(label, 0, x + (frameWidth >> 1), top + (height >> 1), 3);
    }

    if (g1 != null && rightKey >= 0 && leftKey >= 0) {
      int leftHeight = rightKey >= 0 ? SpriteAnim.getHeight(664, 10) : 0;
      EncodedString label = getStringSlot(leftKey);
      int bottom = y + offsetY + 0;
      int frameWidth = SpriteAnim.getWidth(664, 10);
      int left = x + width - frameWidth;
      int top = y + offsetY;
      registerRegion(9, left, top, frameWidth, leftHeight);
      SpriteAnim.drawFrame(g1, 664, promptAnim.isPlaying() && useSecondPrompt ? 11 : 10, left, top);
      drawStringAt(label, 0, left + (frameWidth >> 1), top + (leftHeight >> 1), 3);
    }
    return height;
  }

  /**
   * Each accepted press is queued as a flag bit, and once the 8-entry queue is full further events
   * in the frame are dropped. Callers pair this with pushKeyRelease, so one frame holds at
   * most four tap pairs. Cheat matching sees the mapped flag, not the raw key.
   */
  public void pushKeyPress(int key) {
    int flag = keyCodeToFlag(key);
    if (flag != 0 && eventCount < eventQueue.length) {
      eventQueue[eventCount++] = flag;
      advanceCheatSequence(flag);
    }
  }

  public void insertChar(int pos, char c1) {
    EncodedString name = saveNames[activeSlot];
    int length = name.getLength();
    name.setLength(name.getLength() + 1);
    // Shifts characters right from the end down to pos before writing, so "ABD" with 'C' at 2
    // becomes "ABCD".
    for (; pos < length; length--) {
      name.setCharAt(length, name.charAt(length - 1));
    }
    name.setCharAt(pos, c1);
  }

  public void setSoftKeyActions(int leftAction, int rightAction) {
    // Only a changed action resets its cooldown, so setting the same keys again keeps the timers.
    if (leftAction != this.leftAction) {
      this.leftAction = leftAction;
      leftCooldown = 0L;
    }
    if (rightAction != this.rightAction) {
      this.rightAction = rightAction;
      rightCooldown = 0L;
    }
  }

  public void drawLayoutText(int font, int x, int y, int anchor) {
    TextManager.setFont2(fonts[font]);
    TextManager.setSpaceSize(5);
    TextManager.drawWrappedString(layoutString, layoutBuffer, 1, layoutBuffer[0], x, y, anchor);
  }

  public void loadAllAnimFrames(int mask, int[] points, int[] points1, int mode) {
    resetAnim();
    // Restarts at the table start and loops until every matching image is loaded.
    while (!loadAnimFrames(mask, points, points1, mode)) {
    }
  }

  /**
   * After the 1500 ms pause the offset grows by 20 px per 1024 ms: a timer of 2524 gives (1024 *
   * 20) >> 10 = 20 px. On reaching text width + 20, the offset wraps and the timer is rewound by
   * the same distance in time (width 100 gives span 120 and 6144 ms). The timer stays above the
   * pause, so motion continues without stopping.
   */
  public void advanceScrollTimers(long elapsed) {
    for (int i = 0; i < 2; i++) {
      if (scrollIds[i] != -1 || scrollTexts[i] != null) {
        int[] timers = this.scrollTimers;
        timers[i] = (int) (timers[i] + elapsed);
        if (this.scrollTimers[i] > SCROLLER_PAUSE_TIME) {
          long scrolled = this.scrollTimers[i] - SCROLLER_PAUSE_TIME;
          scrollOffsets[i] = (int) (scrolled * SCROLLER_SPEED >> 10);
          int span = scrollWidths[i] + 20;
          if (scrollOffsets[i] >= span) {
            scrollOffsets[i] -= span;
            this.scrollTimers[i] -= (span << 10) / SCROLLER_SPEED;
          }
        }
      }
    }
  }

  /**
   * Draw the game screen.
   */
  public void drawGameScreen(Graphics g1) {
    try {
      int width = SDKCanvas.getInstance().getWidth();
      int height = SDKCanvas.getInstance().getHeight();
      setCanvasSize(width, height);
      if (landscape) {
        g1.setClip(0, 0, width, height);
        drawSplash(g1);
      } else {
        if (scene != null && sceneReady) {
          scene.paintContent(g1);
        }
        if (isFading()) {
          // The overlay is black with alpha fadeLevel, so 128 gives 0x80000000.
          g1.setColor(fadeLevel << 24 | 0);
          g1.fillRect(0, 0, width, height);
          // fadeDone is set only after a frame has been drawn at the limit, so isFading stays true
          // for that frame.
          if (fadeDirection > 0 && fadeLevel >= 255 || fadeDirection < 0 && fadeLevel <= 0) {
            fadeDone = true;
          }
        }
      }
    } finally {
      // rendering is cleared even when painting throws.
      rendering = false;
    }
  }

  public void releaseSelectionMenu(short[] ss, int x, int y, int row) {
    if (row != -1) {
      // When the region under the pointer is row, a select tap (key 16) is queued. Otherwise, on a
      // scrolling list, the selection moves to row.
      if (hitRegionAt(x, y) == row) {
        pushKeyPress(16);
        pushKeyRelease(16);
      } else if ((ss[0] > ss[4] ? 1 : 0) != 0) {
        setMenuSelection(ss, row - 10 + ss[3]);
      }
    }
  }

  public int getScreenWidth() {
    return 320;
  }

  public int getTextWidthById(int id, int font) {
    TextManager.setFont2(fonts[font]);
    return TextManager.getStringSize(getStringSlot(id));
  }

  public void pushKeyRelease(int key) {
    int flag = keyCodeToFlag(key);
    if (flag != 0 && eventCount < eventQueue.length) {
      eventQueue[eventCount++] = -flag;
    }
  }

  public void menuPointerPressed(int x, int y, int row) {
    updateSelectionMenu(currentMenu, x, y, row);
  }

  public void drawBackdrop(Graphics g1) {
    g1.setArgb(180, 0, 0, 0);
    g1.fillRect(0, 0, getScreenWidth(), getScreenHeight());
  }

  /**
   * Row region ids start at 10, so row - 10 + top is the item index under the pointer. On a
   * scrolling list, moving to a later item than the pressed one (kept in pressedIndex) moves the
   * top up one row per item, and moving to an earlier one moves it down, staying within 0..count -
   * visible. Lists that fit move the selection instead.
   */
  public void dragSelectionMenu(short[] ss, int x, int y, int row) {
    if (row != -1) {
      int index = row - 10 + ss[3];
      if ((ss[0] > ss[4] ? 1 : 0) != 0) {
        int delta = index - pressedIndex;
        if (delta > 0) {
          for (; delta > 0; delta--) {
            if (ss[3] > 0) {
              ss[3]--;
            }
          }
        } else if (delta < 0) {
          for (; delta < 0; delta++) {
            if (ss[3] + ss[4] < ss[0]) {
              ss[3]++;
            }
          }
        }
      } else {
        setMenuSelection(ss, index);
      }
    }
  }

  public ImageLoader getLoader() {
    return imageLoader;
  }

  public void clearFlags(int mask) {
    flags &= ~mask;
  }

  /**
   * The switch itself waits for the next updateScene, but regions are cleared now so touches until
   * then hit nothing.
   */
  public void requestScene(int sceneId, int arg) {
    resetRegions();
    this.pendingScene = sceneId;
    this.pendingArg = arg;
  }

  public void menuPointerReleased(int x, int y, int row) {
    releaseSelectionMenu(currentMenu, x, y, row);
  }

  public void drawOverlay(Graphics g1) {
    drawNothing(g1, 0);
  }

  /**
   * Both ends are inclusive, so (920, 955) yields one of 36 values.
   */
  public int randomInRange(int min, int max) {
    return random.nextInt(max + 1 - min) + min;
  }

  public BaseSound getSound() {
    return sound;
  }

  public void menuPointerDragged(int x, int y, int row) {
    dragSelectionMenu(currentMenu, x, y, row);
  }

  public void drawLoadingScreen(Graphics g1) {
    g1.fillGradient(0, 0, getScreenWidth(), getScreenHeight(), 0, new int[]{-6700034, -12563072});
    g1.drawImage(titleImage, 62, 142, 0x10 | 4);
    switch (getScene().loadState) {
      // While fading only the cursor is drawn; otherwise state 0 falls through into the animation
      // of state 1.
      case 0:
        if (isFading()) {
          drawCursor(g1, getScreenWidth() - cursorImage.getWidth() >> 1,
              getScreenHeight() - cursorImage.getHeight() >> 1);
          break;
        }
      case 1: {
        int frame = this.animFrameIndex;
        Drawable image = animFrames[frame];
        g1.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, MENU_VERTICES[frame][0],
            MENU_VERTICES[frame][1], 0x10 | 4);
        // Each of the 8 frames shows for at least 300 ms at its own position from MENU_VERTICES,
        // and the index wraps after the last one.
        if (System.currentTimeMillis() - lastFrameTime > 300L) {
          this.animFrameIndex++;
          lastFrameTime = System.currentTimeMillis();
        }
        if (this.animFrameIndex >= 8) {
          this.animFrameIndex = 0;
        }
        drawCursor(g1, getScreenWidth() - cursorImage.getWidth() >> 1,
            getScreenHeight() - cursorImage.getHeight() >> 1);
        if (tickerTextId != -1) {
          int y = getScreenHeight() - 40;
          drawTextById(tickerTextId, 0, tickerX >> 16, y, 20);
        }
        break;
      }
      case 2:
      case 3:
        drawLoadingFrames(g1);
        drawCursor(g1, getScreenWidth() - cursorImage.getWidth() >> 1,
            getScreenHeight() - cursorImage.getHeight() >> 1);
        // States 2 and 3 draw every frame and reset the animation, so state 1 starts again from
        // frame 0.
        lastFrameTime = System.currentTimeMillis();
        this.animFrameIndex = 0;
        break;
      default:
        break;
    }
  }

  public boolean moveSelection(short[] ss, int keys) {
    short count = ss[0];
    short current = ss[2];
    // 0x2004 is 8192 | 4, the flags of keys 1 and 512, and moves up; 0x4100 is 16384 | 256, the
    // flags of keys 2 and 32768, and moves down. Each used bit is cleared from flags at once so it
    // does not move again on the next call. The result is clamped to 0..count - 1, and if both
    // directions are set the down step wins.
    if ((keys & 0x2004) != 0) {
      clearFlags(8196);
      int prev = current - 1;
      ss[2] = (short) (prev < 0 ? 0 : prev);
    }
    if ((keys & 0x4100) != 0) {
      clearFlags(16640);
      int next = current + 1;
      ss[2] = (short) (next >= count ? count - 1 : next);
    }
    boolean changed;
    if (ss[2] != current) {
      updateScrollOffset(ss);
      changed = true;
    } else {
      changed = false;
    }
    return changed;
  }

  public int getCenterX() {
    return getScreenWidth() >> 1;
  }

  public void setLanguage(int language) {
    this.language = language;
    TextManager.setCurrentLanguage(language);
    // Chunk 1 is loaded only while the menu scene is current.
    TextManager.loadStringsChunk(2);
    if (getMenuScene() != null) {
      TextManager.loadStringsChunk(1);
    }
    // Every cache keyed by text id is dropped, so the next draw fetches and wraps the text in the
    // new language.
    fillShorts(cachedIds, -1);
    fillObjects(cachedStrings, null);
    layoutString = null;
    fillInts(scrollIds, -1);
    fillObjects(scrollTexts, null);
  }

  public void unloadAnimFrames(int mask, int variant) {
    int[] table = this.animTable;
    for (int i = 0; i << 1 < table.length; i++) {
      if ((table[(i << 1) + 1] & mask) != 0) {
        int imageId = table[i << 1];
        // A variant of -1 unloads all four variants of each matching image.
        if (variant == -1) {
          for (int v = 0; v < 4; v++) {
            SpriteAnim.unloadImage(imageId, v);
          }
        } else {
          SpriteAnim.unloadImage(imageId, variant);
        }
      }
    }
    flushDisplay();
  }

  public void drawLoadingFrames(Graphics g1) {
    for (int i = 0; i < 8; i++) {
      Drawable image = animFrames[i];
      g1.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, MENU_VERTICES[i][0], MENU_VERTICES[i][1],
          0x10 | 4);
    }
    g1.drawImage(logoImage, 91, 172, 0x10 | 4);
  }

  public boolean moveSelectionWrapped(short[] ss, int keys) {
    short count = ss[0];
    short current = ss[2];
    if ((keys & 0x8010) != 0) {
      clearFlags(32784);
      // The selection wraps around: with 5 items, going back from 0 gives (0 + 5 - 1) % 5 = 4. The
      // count must be positive, since % by 0 throws.
      ss[2] = (short) ((current + count - 1) % count);
    }
    if ((keys & 0x10040) != 0) {
      clearFlags(65600);
      ss[2] = (short) ((current + 1) % count);
    }
    boolean changed;
    if (ss[2] != current) {
      updateScrollOffset(ss);
      resetScrollers();
      changed = true;
    } else {
      changed = false;
    }
    return changed;
  }

  public int getCenterY() {
    return getScreenHeight() >> 1;
  }

  public int getFontHeight(int font) {
    TextManager.setFont2(fonts[font]);
    return TextManager.getLineSize();
  }

  public void handleMenuKeys(int keys, int action) {
    if (currentMenu != null) {
      // Any action other than 16 without a select flag (0x1020, the flags of keys 16 and 4096)
      // only moves the selection. Otherwise the id stored at index selection + 5 is run.
      if (action != 16 && (keys & 0x1020) == 0) {
        moveSelection(currentMenu, keys);
      } else {
        clearPromptFlags();
        clearFlags(4128);
        int index = currentMenu[2] + 5;
        handleCommand(currentMenu[index]);
      }
    }
    if (menuType == 4) {
      getScene().handleScrollKey(keys);
    } else if (menuType == 2) {
      // Type 2 is a yes/no screen. Action 256 clears every slot's in-use flag, the saved progress
      // and the current game data, and writes both records before returning. Action 512 returns
      // without changes.
      if (action == 256) {
        clearPromptFlags();
        resetSaveSlots();
        clearProgress();
        saveSettings();
        resetGameData();
        saveGameRecords();
        setMenuType(returnMenuType);
        getMenuScene().initMainMenu(60);
      } else if (action == 512) {
        clearPromptFlags();
        setMenuType(returnMenuType);
      }
    }
    // Action 4 is the default back key set by setMenuType and leads to returnMenuType.
    if (action == 4) {
      clearPromptFlags();
      setMenuType(returnMenuType);
    }
  }

  public void drawSharedMenu(Graphics g1) {
    ScrollableMenu current = getScene();
    switch (menuType) {
      case -1:
        checkCondition(false, "no shared menu");
        break;
      case 0:
        current.drawMenuList(g1, mainMenu, 1);
        break;
      case 1:
        current.drawMenuList(g1, optionsMenu, 1);
        break;
      case 2:
        drawBackdrop(g1);
        current.showMainPanel(g1);
        break;
      case 3:
        current.drawMenuList(g1, pauseMenu, 1);
        break;
      case 4:
        drawBackdrop(g1);
        current.showHelp(g1);
        break;
      default:
        break;
    }
  }

  public int getLineHeight(int font) {
    TextManager.setFont2(fonts[font]);
    return TextManager.getLineSize();
  }

  public int getSpaceWidth(int font) {
    TextManager.setFont2(fonts[font]);
    return TextManager.getSpaceSize();
  }

  public void setLastPointer(int x, int y) {
    this.lastPointerX = x;
    this.lastPointerY = y;
  }

  /**
   * Callers pass region - 10 + top for any region pressed, so an index outside the items (a soft
   * key, a direction button) leaves the selection as it is.
   */
  public void setMenuSelection(short[] ss, int index) {
    if (index >= 0 && index < ss[0]) {
      ss[2] = (short) index;
    }
  }

  /**
   * Id ranges work as follows. -100 is the active save name. -49..-3 index stringSlots at id + 12,
   * and only -12..-3 fit its 10 entries. Below -50 index GameScreen.sharedStrings at id + 55.
   * Everything else is looked up as text, with ids up to 3 taken from the built-in table.
   */
  public EncodedString getStringSlot(int id) {
    EncodedString result;
    if (id == -100) {
      result = getActiveSaveName();
    } else if (id < -2 && id > -50) {
      result = stringSlots[id - -12];
    } else if (id < -50) {
      result = GameScreen.sharedStrings[id - -55];
    } else {
      // Lookups rotate through 10 pooled buffers, so a returned string is overwritten after ten
      // more lookups. wrapCachedText and layoutText copy it before keeping it.
      EncodedString buffer = stringPool[bufferIndex];
      bufferIndex = (bufferIndex + 1) % 10;
      result = id <= 3 ? TextManager.getHeaderString2(TextManager.getLanguageIndex(), id, buffer)
          : TextManager.getString2(id, buffer);
    }
    return result;
  }

  public void start() {
    buildMenus();
    requestScene(1, language == -1 ? 4 : 6);
    sceneReady = true;
    suspended = false;
  }

  public void setLastKey(int key, int arg) {
    lastKey = key;
    this.lastKeyArg = arg;
    pushKeyPress(16);
    pushKeyRelease(16);
  }

  public void resumeGame() {
    if (suspended) {
      resumeScene();
    }
  }

  public void appendTextById(int id) {
    textBuffer.append(getStringSlot(id));
  }

  public void tapLeft(int x, int y) {
    pushKeyPress(4);
    pushKeyRelease(4);
  }

  public void suspendGame() {
    pauseGame();
  }

  public void appendNumber(int value) {
    EncodedString buffer = this.textBuffer;
    int pos = buffer.getLength();
    if (value == 0) {
      buffer.setLength(pos + 1);
      buffer.setCharAt(pos, '0');
    } else {
      if (value < 0) {
        buffer.setLength(pos + 1);
        buffer.setCharAt(pos, '-');
        value = -value;
        pos++;
      }
      int started = 0;
      // Walks the divisors from 10^9 down and skips leading zeros: 4050 gives 4, 0, 5, 0. Zero is
      // handled separately above because this loop would write nothing for it.
      for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
        int digit = value / divisor;
        if (digit != 0 || started != 0) {
          started = 1;
          buffer.setLength(pos + 1);
          buffer.setCharAt(pos, (char) (digit + 48));
          pos++;
        }
        value -= digit * divisor;
      }
    }
  }

  public void tapRight(int x, int y) {
    pushKeyPress(8);
    pushKeyRelease(8);
  }

  public void exitApp() {
    sound.stopCurrent();
    sceneReady = false;
    SDKMIDlet.exit();
  }

  public void appendGroupedNumber(int value) {
    EncodedString buffer = this.textBuffer;
    int pos = buffer.getLength();
    if (value == 0) {
      buffer.setLength(pos + 1);
      int next = pos + 1;
      buffer.setCharAt(pos, '0');
    } else {
      if (value < 0) {
        buffer.setLength(pos + 1);
        buffer.setCharAt(pos, '-');
        value = -value;
        pos++;
      }
      int started = 0;
      for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
        int digit = value / divisor;
        if (digit != 0 || started != 0) {
          started = 1;
          buffer.setLength(pos + 1);
          int next = pos + 1;
          buffer.setCharAt(pos, (char) (digit + 48));
          // Text 31 follows the digit written at 10^9, 10^6 and 10^3. So 1234567 becomes 1, text
          // 31, 234, text 31, 567, and values under 1000 get no separator.
          if (divisor != 1000000000 && divisor != 1000000 && divisor != 1000) {
            pos = next;
          } else {
            // Thousands separator
            buffer.append(getStringSlot(31));
            pos = buffer.getLength();
          }
        }
        value -= digit * divisor;
      }
    }
  }

  public void tapUp(int x, int y) {
    pushKeyPress(1);
    pushKeyRelease(1);
  }

  public void pauseGame() {
    clearPromptFlags();
    resetFlags();
    if (scene != null) {
      scene.onPause();
    }
    sound.stopCurrent();
    suspended = true;
  }

  public void appendMoney(int value) {
    // appendGroupedNumber writes into the fresh digits buffer because nextBuffer made it
    // textBuffer. target and the index are restored afterwards, so the next nextBuffer call hands
    // the digits buffer out again. For -1500 the target gets "-" followed by text 30 formatted
    // with the grouped digits.
    int savedIndex = this.textBufferIndex;
    EncodedString target = this.textBuffer;
    EncodedString digits = nextBuffer();
    appendGroupedNumber(Math.abs(value));
    EncodedString formatted = getStringSlot(30).formatWithOne(digits);
    if (value < 0) {
      target.appendText("-");
    }
    target.append(formatted);
    this.textBuffer = target;
    this.textBufferIndex = savedIndex;
  }

  public void tapDown(int x, int y) {
    pushKeyPress(2);
    pushKeyRelease(2);
  }

  public void resumeScene() {
    if (scene != null) {
      scene.onResume();
    }
    clearPromptFlags();
    resetFlags();
    eventCount = 0;
    suspended = false;
    // pauseGame stopped every sound, so the remembered track is started again.
    if (currentMusic != -1) {
      playMusic(currentMusic);
    }
  }

  public void appendTime(int seconds) {
    int minutes = seconds / 60;
    int secs = seconds - minutes * 60;
    EncodedString buffer = this.textBuffer;
    int pos = buffer.getLength();
    int tens;
    // Writes mm:ss, for example 754 s gives 12:34. The minutes tens digit is only 0, 1 or 2, so
    // input is expected to stay under 1800 seconds.
    if (minutes >= 20) {
      minutes -= 20;
      tens = 50;
    } else if (minutes >= 10) {
      minutes -= 10;
      tens = 49;
    } else {
      tens = 48;
    }
    buffer.setLength(pos + 1);
    int pos1 = pos + 1;
    buffer.setCharAt(pos, (char) tens);
    buffer.setLength(pos1 + 1);
    int pos2 = pos1 + 1;
    buffer.setCharAt(pos1, (char) (minutes + 48));
    buffer.setLength(pos2 + 1);
    int pos3 = pos2 + 1;
    buffer.setCharAt(pos2, ':');
    int secTens = secs / 10;
    // Grows the buffer by both seconds digits at once.
    buffer.setLength(pos3 + 2);
    int pos4 = pos3 + 1;
    buffer.setCharAt(pos3, (char) (secTens + 48));
    int pos5 = pos4 + 1;
    buffer.setCharAt(pos4, (char) (secs - secTens * 10 + 48));
  }

  public void pointerPressed(int x, int y) {
    dragX = x;
    dragY = y;
    sceneDirty = true;
    pointerDown = false;
    touchX = x;
    touchY = y;
    startX = x;
    startY = y;
    // Exceptions from the scene's handlers are dropped here and never reach the caller.
    try {
      setStartPoint(x, y);
    } catch (Exception e) {
    }
  }

  public void resetFlags() {
    flags = 0;
  }

  public void setFadeSpeed(int fadeSpeed) {
    this.fadeSpeed = fadeSpeed;
  }

  public void pointerReleased(int x, int y) {
    lastHitX = x;
    lastHitY = y;
    dragX = x;
    dragY = y;
    sceneDirty = false;
    try {
      updateSceneFromTouch(x, y);
    } catch (Exception e) {
    }
  }

  /**
   * Drops the pending prompt and flag 524288, the flag that sets prompt 4 in applyFlagEvents.
   */
  public void clearPromptFlags() {
    activePrompt = 0;
    clearFlags(524288);
  }

  public void vibrateFor(int ms) {
    sound.vibrate(ms);
  }

  public void pointerDragged(int x, int y) {
    dragX = x;
    dragY = y;
    try {
      handleTouchDrag(x, y);
    } catch (Exception e) {
    }
  }

  public int getLeftAction() {
    return leftAction;
  }

  public boolean loadImageGroupStep(int mask) {
    return loadAnimFrames(mask, null, null, 0);
  }

  public int getRightAction() {
    return rightAction;
  }

  public void loadImageGroup(int mask) {
    loadAllAnimFrames(mask, null, null, 0);
  }

  public void setStartPoint(int x, int y) {
    // Records the pressed region, position and time that updateSceneFromTouch and handleTouchDrag
    // compare against, and clears tapHandled for the new press.
    hitRegion = hitRegionAt(x, y);
    dragOriginX = x;
    dragOriginY = y;
    int region = hitRegion;
    pressTime = System.currentTimeMillis();
    tapHandled = false;
    scene.onPointerPressed(x, y, hitRegion);
  }

  public int getLanguageCount() {
    return languageCount;
  }

  public int getToggleLabel(int id) {
    // Toggle items 79..83 show text 87 while enabled and 88 while disabled; other ids have no
    // state label.
    return id == 79 ? soundOn ? 87 : 88
        : id == 80 ? effectsOn ? 87 : 88
        : id == 81 ? hintsOn ? 87 : 88
        : id == 82 ? subtitlesOn ? 87 : 88
        : id == 83 ? helpOn ? 87 : 88
        : -1;
  }

  public void updateSceneFromTouch(int x, int y) {
    int changed;
    // hitRegion still holds the region under the press, so direction and soft-key regions fire
    // only when the release lands on that same region. Regions 8 and 9 push keys 32 and 64. These
    // map to flags 131072 and 262144, which select the right and left action in applyFlagEvents.
    if (hitRegion != hitRegionAt(x, y)) {
      changed = 1;
    } else {
      changed = 0;
    }
    keyToSoftKey(getRightAction());
    keyToSoftKey(getLeftAction());
    switch (hitRegion) {
      case 3:
        if (changed == 0) {
          touchNavigated = true;
          redrawPending = true;
          pushKeyPress(4);
          pushKeyRelease(4);
        }
        break;
      case 4:
        if (changed == 0) {
          touchNavigated = true;
          redrawPending = true;
          pushKeyPress(8);
          pushKeyRelease(8);
        }
        break;
      case 5:
        if (changed == 0) {
          touchNavigated = true;
          redrawPending = true;
          pushKeyPress(1);
          pushKeyRelease(1);
        }
        break;
      case 6:
        if (changed == 0) {
          touchNavigated = true;
          redrawPending = true;
          pushKeyPress(2);
          pushKeyRelease(2);
        }
        break;
      case 7:
        if (changed == 0) {
          touchNavigated = true;
          redrawPending = true;
          pushKeyPress(16);
          pushKeyRelease(16);
        }
        break;
      case 8:
        if (changed == 0) {
          pushKeyPress(32);
          pushKeyRelease(32);
          sound.play(com.gta.myworld.R.raw.ui_select, 1);
        }
        break;
      case 9:
        if (changed == 0) {
          pushKeyPress(64);
          pushKeyRelease(64);
          sound.play(com.gta.myworld.R.raw.ui_back, 1);
        }
        break;
      default:
        // Any other region goes to the scene as a tap, unless a long drag already handled this
        // press.
        pressTime = System.currentTimeMillis();
        if (!tapHandled) {
          scene.onPointerReleased(x, y, hitRegion);
        }
        tapHandled = false;
        break;
    }
  }

  public char getCharAt(int pos) {
    return saveNames[activeSlot].toString().toCharArray()[pos];
  }

  /**
   * Hands out the next of the 25 pooled 100-char buffers, emptied, and makes it textBuffer. The
   * append methods then write into the buffer taken last. After 25 calls the first buffer is
   * reused.
   */
  public EncodedString nextBuffer() {
    textBufferIndex++;
    if (textBufferIndex >= 25) {
      textBufferIndex = 0;
    }
    textBuffer = bufferPool[textBufferIndex];
    checkCondition(textBufferIndex <= 25, "invalid buffer id");
    textBuffer.setLength(0);
    return textBuffer;
  }

  public void handleTouchDrag(int x, int y) {
    // A press becomes a drag only after 300 ms, and tapHandled then keeps the release from
    // counting as a tap. Each 15 px of movement on region 1 or 2 emits one direction tap and moves
    // the origin, so a 45 px swipe gives three steps. Dragging left on region 1 sends key 8 and
    // right sends key 4; dragging up on region 2 sends key 2 and down sends key 1.
    if (System.currentTimeMillis() - pressTime >= 300L) {
      tapHandled = true;
      scene.onPointerDragged(x, y, hitRegionAt(x, y));
      int relX = x - this.dragOriginX;
      int relY = y - this.dragOriginY;
      int absX = Math.abs(relX);
      int absY = Math.abs(relY);
      switch (hitRegionAt(x, y)) {
        case 1:
          if (absX >= 15) {
            if (relX < 0) {
              pushKeyPress(8);
              pushKeyRelease(8);
            } else {
              pushKeyPress(4);
              pushKeyRelease(4);
            }
            this.dragOriginX = x;
          }
          break;
        case 2:
          if (absY >= 15) {
            if (relY < 0) {
              pushKeyPress(2);
              pushKeyRelease(2);
            } else {
              pushKeyPress(1);
              pushKeyRelease(1);
            }
            this.dragOriginY = y;
          }
          break;
        default:
          break;
      }
    }
  }

  public int getLayoutLength() {
    return layoutBuffer[0];
  }

  public void popChar(int pos) {
    EncodedString name = saveNames[activeSlot];
    // Always drops the last character; pos is not used.
    name.setLength(name.getLength() - 1);
  }

  public void resetScrollers() {
    for (int i = 0; i < 2; i++) {
      scrollIds[i] = -1;
      scrollTexts[i] = null;
    }
  }

  public void setActiveSlot(int slot) {
    this.activeSlot = slot;
    // Records load only for a slot in use. For an unused slot, the in-memory game data of the
    // previous slot stays.
    if (isSlotUnlocked()) {
      loadGameRecords();
    }
  }

  public EncodedString getSaveName(int slot) {
    return saveNames[slot];
  }

  public void fadeIn() {
    // Overlay alpha rises from 0 to 255 and ends on full black; fadeOut runs the other way.
    fadeLevel = 0;
    fadeDirection = 1;
    fading = true;
    fadeDone = false;
  }

  public void fadeOut() {
    fadeLevel = 255;
    fadeDirection = -1;
    fading = true;
    fadeDone = false;
  }

  public boolean isSlotUnlockedAt(int slot) {
    return saveUnlocked[slot];
  }

  public void fadeStop() {
    // Leaves the overlay transparent and marks the fade done, so isFading returns false at once.
    fadeLevel = 0;
    fadeDirection = -1;
    fading = false;
    fadeDone = true;
  }

  public void clearSaveSlot(int slot) {
    saveUnlocked[slot] = false;
  }

  public boolean isFadeDone() {
    return fadeDone;
  }

  public boolean isMessageShown(int bit) {
    return (1 << bit & shownMessages) != 0;
  }
}
