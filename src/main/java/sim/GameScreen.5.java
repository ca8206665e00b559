package sim;
import app.anim.FixedMath;
import app.anim.FrameSequencer;
import app.anim.SpriteAnim;
import app.anim.TileLayer;
import com.ea.sdksdk.EncodedString;
import com.ea.sdksdk.Graphics;
import java.util.Vector;

public final class GameScreen extends ScrollableMenu implements Runnable {
    /**
     * Indexed by a route step value (0 to 7): horizontal advance per step, in units. initRoute
     * sets a unit to the sprite width divided by rates[0], so a step with rate 2 moves one full
     * sprite width and rate 0 moves none.
     */
    private static final byte[] rates = {2, 2, 2, 0, 0, 2, 2, 1};
    /**
     * Signed vertical offset per route step, in the same units as rates; must stay the same length
     * as rates so every step value indexes both.
     */
    private static final byte[] colSteps = {0, 1, -1, -2, 2, -1, 1, 0};
    private HouseObject focusActor;
    private int scrollX;
    private int scrollY;
    private int animFrame;
    private int cameraY;
    private boolean dirty;
    private int comboTimer;
    private int state;
    private int actionDelay;
    private int ackCount;
    private int panelWidth2;
    private int panelHeight;
    private short actionCode;
    private int actionType;
    private int attackTimer;
    private int bankIndex;
    private byte dragState;
    private byte[] bankSims;
    private boolean hasPet;
    private boolean cancelled;
    private short selectedOption;
    private HouseObject hoverItem;
    private short[] headerIconIds;
    private boolean buildMode;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean paused;
    private boolean canUndo2;
    private int screenX;
    private int screenY;
    private int counter;
    private int cursorIndex;
    private int fishPull;
    private int phase3;
    private boolean canAct;
    private HouseObject currentObject;
    private Sim ownerSim;
    private boolean canUndo;
    private boolean facingLocked;
    private Vector hitActors;
    private int actionDelay2;
    private int actionType2;
    private int modeTicks;
    private HouseObject activeVillager;
    private int phase;
    private FrameSequencer[] cardSprites;
    private int[][] cardPositions;
    private int barValue;
    private int barMax;
    private int cellCount;
    private int highlightCell;
    private int itemCount2;
    private int[] itemIds;
    private HouseObject[] items;
    private int[] itemX;
    private int[] itemY;
    private SimAgent world;
    private House camera;
    private FrameSequencer bobberSprite;
    private int cursorRow;
    private int cursorCol;
    private int lastPull;
    private int radius;
    private int phase2;
    private int timerA;
    private int timerB;
    private int driftX;
    private int driftY;
    private int pickIndex;
    private short[] menuData;
    private EncodedString[] labels;
    private int menuStep;
    private int decayRate;
    private int fishPhase;
    private int fishPhaseNext;
    private int swingFrom;
    private int limit;
    private int dragDistance;
    private FrameSequencer fishSound;
    private FrameSequencer iconAlt;
    private int fishSize;
    private int fishStrength;
    private int fishType;
    private FrameSequencer tileSlot;
    private byte[][] routes;
    private byte[] routeBytes;
    private short[][] layoutTable;
    private int heat;
    private int columnCount;
    private int spawnCount;
    private int spawnTimer;
    FrameSequencer spriteA;
    FrameSequencer spriteB;
    FrameSequencer spriteC;
    FrameSequencer spriteD;
    FrameSequencer spriteE;
    FrameSequencer spriteF;
    /**
     * Shared scratch buffer. computeScreenPos and getFirePoint overwrite it, so values read from
     * it must be copied out before the next call.
     */
    private int[] tmpPos = new int[10];
    private int[] animX = new int[48];
    private int[] animY = new int[48];
    boolean dirty2 = false;
    /**
     * Copied once when the field is initialized, so this takes animFrame's value at that moment;
     * later changes to animFrame do not follow.
     */
    int fixedX = animFrame;
    int fixedY = cameraY;
    private boolean requireFlag = false;
    /**
     * Sized 4 to match the largest cooking row count (ranks 4 and 5), since initCooking indexes
     * these up to cellCount - 1.
     */
    private int[] barPos = new int[4];
    private int[] barStart = new int[4];
    private byte[] barMode = new byte[4];
    int baseSpeed = 70;
    int maxDisplay = 110;
    int counter2 = 0;

    /**
     * Selects the object closest to the scroll point that has any bit of comboTimer set, skipping
     * the current focus. On a tie the earlier object in the array wins (strict <). If nothing
     * qualifies, the selection is left as it was.
     */
    private void selectNearestActor() {
        int[] scratch = this.tmpPos;
        int scratch3 = Integer.MAX_VALUE;
        int cx = this.scrollX;
        int cy = this.scrollY;
        HouseObject[] units = this.getObjects();
        int count = units.length;
        int stateMask = this.comboTimer;
        HouseObject best = null;
        for (int i = 0; i < count; ++i) {
            HouseObject unit = units[i];
            unit.computeScreenPos(scratch);
            int ux = scratch[0];
            int uy = scratch[1];
            if (unit == this.focusActor || !unit.hasFlag(stateMask)) continue;
            // The 16.16 difference is shifted down 8 bits before the distance is taken. Only the
            // ordering of distances is used, so the coarser scale does not change which object
            // wins.
            int dx = cx - ux >> 8;
            int dy = cy - uy >> 8;
            int dist = FixedMath.hypot(dx, dy);
            if (dist >= scratch3) continue;
            scratch3 = dist;
            best = unit;
        }
        if (best != null) {
            this.selectUnit(best);
        }
    }

    /**
     * Picks the focus point in priority order: the current object, then an offset from animFrame
     * while a pet or a selected sim is active, then the facing lock. Only the first branch moves
     * fixedY. It then clamps the point so the view stays inside the main grid.
     */
    private void updateFocusPosition() {
        House camera = this.camera;
        SimAgent world = this.world;
        if (this.currentObject != null) {
            int[] buf = this.tmpPos;
            this.currentObject.computeScreenPos(buf);
            this.fixedX = buf[0];
            this.fixedY = buf[1];
        } else if (this.hasPet || world.clockDayLength() != -1) {
            int off;
            HouseObject focus = this.hoverItem;
            // The && short-circuits, so the cast is only reached for objects with flag 16384. The
            // id is compared against world.clockDayLength(), where -1 means none.
            if (focus == null && this.focusActor != null && this.focusActor.hasFlag(16384) && ((Sim) this.focusActor).getSimId() == world.clockDayLength()) {
                focus = this.focusActor;
            }
            if (focus != null) {
                // panelWidth2 << 14 is a quarter of panelWidth2 in 16.16. For example, 240 gives
                // 3932160, which is 60 px.
                off = this.panelWidth2 << 14;
                if (focus.hasFlag(16384)) {
                    this.fixedX = this.animFrame - off;
                } else {
                    this.fixedX = this.animFrame + off;
                }
            }
        } else if (this.facingLocked) {
            this.fixedX = (this.panelWidth2 << 14) + this.animFrame;
        }
        TileLayer tb = camera.getMainGrid();
        int halfW = camera.getAreaWidth() >> 1;
        int halfH = camera.getAreaHeight() >> 1;
        // Bounds are in 16.16. Example: 20 columns of 16 px is 320 px; with an area width of 176,
        // halfW is 88 and x is held between 88 and 231 px.
        int maxX = (tb.getColumns() * tb.getTileWidth() - halfW - 1) * 65536;
        int tileHeight = tb.getTileHeight();
        int maxY = (tb.getRows() * tileHeight - halfH - 1) * 65536;
        this.fixedX = FixedMath.clamp(this.fixedX, halfW * 65536, maxX);
        this.fixedY = FixedMath.clamp(this.fixedY, halfH * 65536, maxY);
        this.screenX = this.fixedX;
        this.screenY = this.fixedY;
    }

    /**
     * Snaps the render offset straight to the clamped focus point, then allows input.
     */
    private void centerCamera() {
        this.updateFocusPosition();
        this.camera.setRenderOffsetX(this.screenX);
        this.camera.setRenderOffsetY(this.screenY);
        this.canAct = true;
    }

    private void handleExitState() {
        this.camera.setStyle(this.screen.getSceneState());
        // ackCount 96 fires once. Resetting it to 5 stops this block from running again on the
        // next call.
        if (this.ackCount == 96) {
            this.ackCount = 5;
            this.pickTarget(this.ownerSim);
            this.actionDelay2 = 120;
            this.world.markTalkDone();
            this.enterMenu3();
        }
    }

    private void refreshAllSims() {
        this.camera.buildHouse(this.screen.getSelection());
        Sim[] objs = this.getTowns();
        int i = 0;
        while (i < objs.length) {
            Sim sim = objs[i];
            // Sims with id 0 are skipped and do not get flag 32.
            if (sim.getSimId() != 0) {
                sim.setFlag(32);
            }
            ++i;
        }
    }

    private void endInteraction() {
        boolean b = false;
        // ackCount 99 is consumed here, and only then does initLayout receive true.
        if (this.ackCount == 99) {
            this.ackCount = 5;
            b = true;
        }
        this.camera.initLayout(b);
        this.ownerSim.setMode(1);
    }

    private void clearFacingLock() {
        this.facingLocked = false;
    }

    private void resetSelection2() {
        this.hasPet = false;
        this.cancelled = false;
        this.selectedOption = -1;
        this.hoverItem = null;
        // The viewport is applied after the selection fields are cleared and before the focus
        // actor is reselected.
        this.applyViewport();
        this.selectUnit(this.focusActor);
    }

    /**
     * Converts a tap at screen (sx, sy) to a world position and hit-tests it. Does nothing unless
     * b is set. Example: scrollX 100 px, render offset 60 px, panelWidth2 176 gives ox = 128; a
     * tap at sx 150 with animFrame at 100 px gives wx = 122.
     */
    private void drawAt(int sx, int sy, boolean b) {
        int ox = (this.scrollX >> 16) - (this.camera.getRenderOffsetX() >> 16) + (this.panelWidth2 >> 1);
        int oy = (this.scrollY >> 16) - (this.camera.getRenderOffsetY() >> 16) + (this.panelHeight >> 1);
        if (b) {
            int wx = sx - ox + (this.animFrame >> 16);
            int wy = sy - oy + (this.cameraY >> 16);
            // Stored in whole pixels; any fractional part of the old position is dropped.
            this.animFrame = wx << 16;
            this.cameraY = wy << 16;
            this.scrollX = this.animFrame;
            this.scrollY = this.cameraY;
            HouseObject[] units = this.getObjects();
            if (this.hitActors == null) {
                this.hitActors = new Vector<>();
            }
            this.hitActors.clear();
            int i = 0;
            while (i < units.length) {
                if (units[i].isPointInHitBox(sx, sy)) {
                    // With requireFlag set, only objects with flag 4 count as hits.
                    if (this.requireFlag && units[i].hasFlag(4)) {
                        this.hitActors.add(units[i]);
                    } else if (!this.requireFlag) {
                        this.hitActors.add(units[i]);
                    }
                }
                ++i;
            }
            // One hit selects it directly, several hits go to rebuildPathMap, and none falls back
            // to a plain touch.
            if (this.hitActors.size() == 1) {
                this.handleListSelect(0);
            } else if (this.hitActors.size() > 1) {
                this.rebuildPathMap();
            } else {
                this.dirty = true;
                this.handleTouch();
            }
        }
    }

    private void queueAction(int actionId, HouseObject interactable, int renderX, int renderY) {
        this.resetHold();
        // Action 106 removes its own queued entries first. If one of them is at the head of the
        // queue, the running action is interrupted.
        if (actionId == 106) {
            int count = this.itemCount2;
            int idx = 0;
            while (idx < count) {
                if (this.itemIds[idx] == actionId) {
                    if (this.itemIds[0] == actionId) {
                        this.getTown().interrupt();
                    }
                    this.itemIds[idx] = -1;
                    --this.itemCount2;
                }
                ++idx;
            }
        }
        // When the town is idle the action is sent at once and is not queued.
        if (this.getTown().isIdleState()) {
            this.broadcastTarget(actionId, interactable, renderX, renderY);
        } else {
            // Queue holds at most three entries; the last slot is overwritten when full
            int n = this.itemCount2 >= 3 ? 2 : this.itemCount2++;
            this.itemIds[n] = actionId;
            this.items[n] = interactable;
            this.itemX[n] = renderX;
            this.itemY[n] = renderY;
        }
    }

    private void loadSimIntoBank(Sim target) {
        if (!this.isInMode2()) {
            // At most one sim load may be pending per frame unless state is 1.
            AppEngine.checkCondition(this.bankIndex == -1 || this.state == 1, "trying to load too many sims mid-frame");
            ++this.dragState;
            int b = this.checkAssets();
            AppEngine.checkCondition(b != -1, "no banks available to load sim");
            // Only the low 8 bits of the sim id are stored.
            this.bankSims[b] = (byte) target.getSimId();
        }
    }

    private final void logMessage(String s) {
    }

    /**
     * Assumes cardSprites and cardPositions hold at least 24 entries. All positions are reset to
     * -1.
     */
    private void clearSlots() {
        int i = 0;
        while (i < 24) {
            this.cardSprites[i].setPlaying(false);
            AppEngine.fillArray(this.cardPositions[i], -1);
            ++i;
        }
    }

    private void initCooking() {
        int rows;
        int pan;
        int flame;
        this.phase = 0;
        switch (this.world.needScore(0)) {
            // If checkCondition returns on an unknown rank, control falls into case 0 and the
            // rank-0 values are used. The same holds for the other minigame switches.
            default: {
                AppEngine.checkCondition(false, "invalid skill rank");
            }
            case 0: {
                // decayRate is in 16.16: 655 is about 0.01 and 1310 about 0.02.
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
            // Start positions lie between 25.0 and 75.0 in 16.16.
            int pos = engine.randomInRange(1638400, 4915200);
            this.barPos[i] = pos;
            this.barStart[i] = pos;
            // Row sprites use slots cellCount to 2*cellCount - 1, which keeps the first cellCount
            // slots clear.
            int slot = this.cellCount + i;
            this.cardSprites[slot].setSequence(619, 20);
            this.barMode[i] = (byte) engine.randomInRange(0, 3);
            ++i;
        }
    }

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
        this.activeVillager.markDirty();
        int rank = this.world.needScore(2);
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
        switch (this.fishType) {
            default: {
                AppEngine.checkCondition(false, "invalid fish type");
            }
            case 30: {
                len = 32;
                // Strength in 16.16, from 0.5 for the smallest fish down to 0.2 for the two
                // largest. It is the smallest swing pickFishSwing will choose.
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
        // The phase runs from 0 to 2.0 in 16.16. It starts in the middle, and the first target is
        // random across the full range.
        this.fishPhase = 65536;
        this.fishPhaseNext = engine.randomInRange(0, 131071);
        this.fishSound = this.cardSprites[0];
        this.fishSound.setSequence(624, 20);
        this.iconAlt = this.cardSprites[1];
        this.iconAlt.setSequence(627, 20);
        this.pickFishSwing();
    }

    private boolean isFishComplete() {
        // Requires dragDistance to land exactly on 1.0, so whatever advances it must clamp to
        // 65536.
        return this.dragDistance == 65536;
    }

    private boolean isFishNearTarget() {
        // Near means within 0.4 (26214) in 16.16.
        return Math.abs(this.fishPhase - this.fishPhaseNext) < 26214;
    }

    /**
     * Picks the next swing from the current target. max is the larger distance to either edge and
     * is always at least 0x10000, which is above every fishStrength, so the random range is never
     * inverted. The swing goes left when going right would pass 0x20000, right when going left
     * would pass 0, and otherwise by chance. Because amt <= max, at least one side always fits, so
     * limit stays within 0 to 0x20000. Example: anchor 0x18000 and amt 0x10000 force a left swing
     * to 0x8000.
     */
    private void pickFishSwing() {
        int anchor = this.fishPhaseNext;
        int ceil = 0x20000;
        int max = Math.max(anchor, ceil - anchor);
        int amt = this.screen.randomInRange(this.fishStrength, max);
        boolean left = anchor > ceil - amt ? true : (anchor < amt ? false : this.screen.getRandomTick() < 50);
        this.swingFrom = anchor;
        this.limit = anchor + (left ? -amt : amt);
    }

    private void initRoute() {
        this.screen.randomInRange(0, 4);
        this.loadSimData(62);
        this.phase = 3;
        // 1.0 plus a quarter of the bonus, in 16.16. With a bonus of 65536, timeBonus is 81920 and
        // spawnCount is 12 (819200 >> 16); with no bonus it is 10.
        int timeBonus = 65536 + (this.world.needBonus(3) >> 2);
        this.tileSlot = this.cardSprites[0];
        this.columnCount = this.world.needScore(3) < 3 ? 3 : 4;
        this.spawnCount = timeBonus * 10 >> 16;
        this.barMax = this.spawnCount;
        this.heat = 65536;
        // Per column: start x, start y, end x, end y, and the x after the last step of value 1 or
        // 2 (0 if the route has none). routes must have at least columnCount entries.
        this.layoutTable = new short[this.columnCount][5];
        int unit = SpriteAnim.getWidth(637, 0) / rates[0];
        int base = unit << 2;
        int col = 0;
        while (col < this.columnCount) {
            byte[] route = this.routes[col];
            short[] layout = this.layoutTable[col];
            int steps = route.length;
            int x = 0;
            // Columns start 4 units apart vertically.
            int y = col * base;
            layout[0] = 0;
            layout[1] = (short) y;
            int i = 0;
            while (i < steps) {
                int step = route[i];
                x += rates[step] * unit;
                y += colSteps[step] * unit;
                if (step == 1 || step == 2) {
                    layout[4] = (short) x;
                }
                ++i;
            }
            layout[2] = (short) x;
            layout[3] = (short) y;
            ++col;
        }
        this.spawnTimer = 1;
        this.tileSlot.setSequence(631, 20);
    }

    private void advanceRoute() {
        // Splits heat's 0 to 2.0 range into equal lanes. Math.min keeps heat == 0x20000 and the
        // division remainder in the last lane.
        int stepH = 0x20000 / this.columnCount;
        int lane = Math.min(this.heat / stepH, this.columnCount - 1);
        // Snaps heat to the centre of its lane. Example: 4 columns give stepH 0x8000; heat 0x13000
        // is lane 2 and becomes 0x14000.
        this.heat = (stepH >> 1) + lane * stepH;
        this.tileSlot.setSequence(632, 16);
    }

    private void startRouteStep() {
        int stepH = 0x20000 / this.columnCount;
        int lane = Math.min(this.heat / stepH, this.columnCount - 1);
        this.setSlotMark(AppEngine.indexOf(lane, this.routeBytes), true);
    }

    private void initRepairing() {
        int rh;
        int rw;
        AppEngine engine = this.screen;
        this.phase = 1;
        switch (this.world.needScore(1)) {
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
        this.phase2 = rh;
        this.radius = rw;
        // Slots 0 and 1 are also taken by the other minigames' init methods, which overwrite their
        // sequences.
        this.bobberSprite = this.cardSprites[1];
        this.bobberSprite.setSequence(612, 20);
        int lineW = SpriteAnim.getWidth(610, 0);
        int starW = SpriteAnim.getWidth(613, 0);
        int starH = SpriteAnim.getHeight(613, 0);
        // Stars are placed at random inside a square four line-widths wide, kept at least one star
        // size from the top-left and fully inside on the right and bottom. They use slots 2 to 6.
        int maxXOff = lineW * 4 - starW;
        int maxYOff = lineW * 4 - starH;
        int si = 0;
        while (si < 5) {
            int[] p = this.cardPositions[si + 2];
            int offX = engine.randomInRange(starW, maxXOff);
            int offY = engine.randomInRange(starH, maxYOff);
            p[0] = offX;
            p[1] = offY;
            p[2] = 0;
            ++si;
        }
        this.clearDirection();
        // The cursor starts at 4.0 on both axes in 16.16.
        this.cursorRow = 262144;
        this.cursorCol = 262144;
        this.lastPull = -1;
        this.timerA = FixedMath.mul(1966, this.phase2);
        this.timerB = FixedMath.mul(1638, this.phase2);
        this.driftX = 0;
        this.driftY = 0;
        this.barValue = 0;
    }

    private void openSelectedMenu() {
        this.openPanel(this.camera.getCostByShopItem(this.pickIndex), 49, 0);
    }

    private void buildMenuLabels() {
        AppEngine eng = this.screen;
        // Room for 35 entries; at most 25 are used (16 fixed, plus 9 when a sim is selected). Each
        // appendMenuItem is followed by its label, so the label order matches the entry order.
        int max = 35;
        short[] items = new short[max];
        EncodedString[] lbl = new EncodedString[max];
        int idx = 0;
        AppEngine.initMenu(items, 123, eng.getHeaderValue());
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
        lbl[idx++] = AppEngine.newStringBuffer("< Cooking: " + this.world.needScore(0) + " >");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("< Cleaning: " + this.world.needScore(1) + " >");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("< Fishing: " + this.world.needScore(2) + " >");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("< Repairing: " + this.world.needScore(3) + " >");
        AppEngine.appendMenuItem(items, 0);
        lbl[idx++] = AppEngine.newStringBuffer("< Gardening: " + this.world.needScore(4) + " >");
        int selectedAge = this.world.clockDayLength();
        // Relationship entries are added only when world.clockDayLength() is not -1.
        if (selectedAge != -1) {
            String npcName = eng.getStringSlot(this.world.nameIdOf(selectedAge)).toString();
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
        this.menuData = items;
        this.labels = lbl;
        this.menuData[2] = 0;
    }

    private void drawSlotsFrom(Graphics g, int start) {
        this.drawSlots(g, start, 0, 0);
    }

    /**
     * Positions here are whole pixels. Slots before start are skipped, and only playing sprites
     * are drawn.
     */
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

    private void drawCursor(Graphics g, int x, int y) {
        AppEngine eng = this.screen;
        SpriteAnim.drawFrame(g, 666, 0, x, y);
        int[] buf = this.tmpPos;
        SpriteAnim.getFirePoint(buf, 666, 0, 0);
        EncodedString str = eng.nextBuffer();
        // Shown one-based.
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
     * Returns the first idle slot, or -1 when all 24 are playing; callers must check for -1. The
     * third position entry is reset to -1.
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
        eng.drawMenuFull(g);
        int[] buf = this.tmpPos;
        int lw = eng.getWidth2() >> 1;
        int lh = eng.getHeight2();
        SpriteAnim.getFirePoint(buf, 644, 0, 0);
        int _x = lw + buf[0];
        int _y = lh + buf[1];
    }

    // Scrolls two sine-offset columns of alternating sprites
    private void drawWaves(Graphics g, int spriteA, int spriteB) {
        AppEngine eng = this.screen;
        int startY = eng.getHeight2() - 0;
        int screenW = eng.getWidth2();
        // Columns sit at one sixth of the width from each edge. Example: width 240 gives columns
        // at 40 and 200, with a sway amplitude of 36 px.
        int quarterW = screenW / 3 >> 1;
        int threeQuarterW = screenW - quarterW;
        int waveAmp = screenW * 15 / 100;
        int endY = startY + Math.max(SpriteAnim.getHeight(spriteA, 0), SpriteAnim.getHeight(spriteB, 0));
        // Scroll offset in 16.16, within (-90, 0] px. Past -45 px it is moved up one 45 px row and
        // the starting sprite is swapped, so the alternating pattern stays continuous.
        int waveOffset1 = -(this.modeTicks * 850 % 5898240);
        int spriteId;
        if (waveOffset1 < -2949120) {
            waveOffset1 += 2949120;
            spriteId = spriteB;
        } else {
            spriteId = spriteA;
        }
        // The sine phase goes back by the fraction of a row already scrolled, so each row keeps
        // its sway while it moves.
        int waveOffset2 = this.modeTicks * 125 % 411775 - FixedMath.div(FixedMath.mul(164709, -waveOffset1), 2949120);
        int y = waveOffset1 >> 16;
        while (y < endY) {
            int offL = FixedMath.mul(waveAmp, FixedMath.sin(waveOffset2));
            if (spriteId == spriteB && this.actionType2 == 7) {
                SpriteAnim.drawFrame(g, 90, 0, quarterW + offL, y - 15);
            }
            SpriteAnim.drawFrame(g, spriteId, 0, offL + quarterW, y);
            // The right column is offset by half a row, both in phase (82354 is half of 164709)
            // and in height (22 px).
            int offR = FixedMath.mul(waveAmp, FixedMath.sin(82354 + waveOffset2));
            int yR = y + 22;
            if (spriteId == spriteB && this.actionType2 == 7) {
                SpriteAnim.drawFrame(g, 90, 0, threeQuarterW + offR, yR - 15);
            }
            SpriteAnim.drawFrame(g, spriteId, 0, offR + threeQuarterW, yR);
            y += 45;
            waveOffset2 += 164709;
            spriteId = spriteId == spriteA ? spriteB : spriteA;
        }
    }
}
