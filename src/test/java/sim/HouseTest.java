/*
 * Plays the house from a new game through the Game harness, then checks the rules underneath by
 * calling SimAgent, House and the engine directly. Private fields and methods are reached by
 * reflection, through Game.get and getDeclaredMethod, and screen input is given as taps at fixed
 * pixels on the 320 by 480 layout set in Config. Need values and positions are 16.16 fixed point
 * wherever they are shifted by 16. JUnit builds a new instance for each test, so each test starts
 * from its own new game.
 */
package sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;

import com.ea.sdksdk.Game;
import com.ea.sdksdk.TextManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The in-house jobs H1-H5 from a new game, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class HouseTest {

    private final Game g;

    public HouseTest() throws Exception {
        // A new game, the first box closed with OK, one second run, then dreamLater, as in the
        // other house tests.
        g = new Game().newGame().tap(48, 462).run(1000).dreamLater();
    }

    private HouseObject object(final int type) {
        return g.house().findObjectByType(type);
    }

    private int grid(final int x) {
        // Turns a 16.16 position into a grid cell: shifting by 19 drops the 16 fraction bits and
        // divides by 8, so a position of 40 << 16 is cell 5.
        return x >> 19;
    }

    @Test
    public void h1TheHouseLivesWithItsSimsFurnitureAndClock() throws Exception {
        assertEquals(5, g.state());
        assertEquals(2, g.house().getSims().length);
        assertTrue(g.house().getObjects().length > 15);
        assertEquals(700, g.world().getMoney());
        // The floor redrawn into its buffer, as after loading, shows in that same frame.
        final int floor = g.pixel(100, 270);
        g.house().getCatalog().getMainGrid().invalidate();
        assertEquals(floor, g.run(50).pixel(100, 270));
        final int minute = g.world().currentMinutes();
        final int hunger = g.world().getNeedValue(0);
        g.runOk(10000);
        // 1 s is 1 game minute; a hint box that pops up stops the clock while it is shown.
        assertTrue(g.world().currentMinutes() > minute + 3 && g.world().currentMinutes() <= minute + 10);
        // Hunger, need 0, only fell over the run, since no action was ordered for it.
        assertTrue(g.world().getNeedValue(0) < hunger);
    }

    @Test
    public void h2AnObjectsActionWalksTheSimThereAndChangesItsNeed() throws Exception {
        final Sim sim = g.house().getPlayerSim();
        final HouseObject toilet = object(61);
        // Bladder, need 2, is lowered by 40 units first, so the check below can ask for a rise of
        // more than those 40 units.
        g.world().addToNeed(2, -40 << 16);
        final int bladder = g.world().getNeedValue(2);
        g.house().broadcastAction(119, toilet, 0, 0);
        g.runOk(8000);
        // The sim ends one cell right of the toilet's cell, on the same row.
        assertEquals(grid(toilet.getPosX()) + 1, grid(sim.getPosX()));
        assertEquals(grid(toilet.getPosY()), grid(sim.getPosY()));
        assertTrue(g.world().getNeedValue(2) > bladder + (40 << 16));
    }

    @Test
    public void h2ATapOnTheFloorWalksThereAndOneOnObjectsOffersAPickList() throws Exception {
        final Sim sim = g.house().getPlayerSim();
        g.tap(100, 380).run(1500);
        // Action 106 is the walk a floor tap starts; the queue tests below queue the same id with
        // a null object as a walk.
        assertEquals(106, sim.getActionId());
        assertNotEquals(0, grid(sim.getPosX()));
        // The 6 s with OK lets the walk finish before the tap at (128, 140); more than one hit
        // actor means the pick list opened rather than one object's menu.
        g.runOk(6000).tap(128, 140).run(500);
        assertTrue((Boolean) Game.get(g.house(), "hitListOpen"));
        assertTrue(((java.util.Vector<?>) Game.get(g.house(), "hitActors")).size() > 1);
    }

    @Test
    public void h3TheQueueHoldsThreeActionsAndOneCanBeCancelled() throws Exception {
        // queueAction is private on GameScreen and is called by reflection with an action id, a
        // target object and two ints, 0 for objects and a walk's target for 106.
        final Method queue = GameScreen.class.getDeclaredMethod("queueAction", int.class, HouseObject.class, int.class, int.class);
        queue.setAccessible(true);
        final int[] types = {60, 61, 65, 66};
        final int[] actions = {121, 119, 124, 127};
        // Four pairs of object type and action are queued in one frame, one more than the queue
        // holds, so the count stays at three.
        for (int i = 0; i < 4; i++) {
            queue.invoke(g.house(), actions[i], object(types[i]), 0, 0);
        }
        g.run(100);
        assertEquals(3, Game.get(g.house(), "queueCount"));
        // The object in the third queue entry, read from the queuedObjects field, is removed,
        // leaving two.
        g.house().removeQueuedAction(((HouseObject[]) Game.get(g.house(), "queuedObjects"))[2]);
        assertEquals(2, Game.get(g.house(), "queueCount"));
    }

    @Test
    public void h3AWalkReplacesTheQueuedWalksAndKeepsTheActionsAfterThem() throws Exception {
        final Method queue = GameScreen.class.getDeclaredMethod("queueAction", int.class, HouseObject.class, int.class, int.class);
        queue.setAccessible(true);
        final Sim sim = g.house().getPlayerSim();
        // A walk at the head is interrupted for the new one; the toilet after it still comes.
        queue.invoke(g.house(), 106, null, -3, -2);
        g.run(100);
        queue.invoke(g.house(), 119, object(61), 0, 0);
        queue.invoke(g.house(), 106, null, -4, -1);
        // Waits up to 40 rounds of 250 ms, 10 s, for the toilet to become current, which shows the
        // second walk took the first one's place without dropping the toilet.
        for (int i = 0; i < 40 && sim.getActionId() != 119; i++) {
            g.run(250);
        }
        assertEquals(119, sim.getActionId());
        // A queued walk ahead of the bed makes way for the new walk, behind the bed.
        queue.invoke(g.house(), 106, null, -3, -2);
        queue.invoke(g.house(), 121, object(60), 0, 0);
        queue.invoke(g.house(), 106, null, -4, -1);
        // The walk to (-3, -2) is gone: the queue holds the running toilet, the bed, then the walk
        // to (-4, -1).
        assertEquals(3, Game.get(g.house(), "queueCount"));
        assertArrayEquals(new int[] {119, 121, 106}, (int[]) Game.get(g.house(), "queuedActions"));
    }

    @Test
    public void h4PauseResumesAndSaveAndQuitGoesToTheMenu() throws Exception {
        // (270, 462) opens the pause overlay and (160, 94) closes it again.
        g.tap(270, 462).run(1500);
        assertTrue((Boolean) Game.get(g.house(), "hasOverlay"));
        g.tap(160, 94).run(1500);
        assertFalse((Boolean) Game.get(g.house(), "hasOverlay"));
        // The pause menu is opened again, tapped twice at (160, 334) and confirmed with OK, after
        // which the engine's scene is the menu.
        g.tap(270, 462).run(500).tap(160, 334).run(300).tap(160, 334).run(300).tap(48, 462).run(3000);
        assertTrue(g.engine.getScene() instanceof SceneMenu);
    }

    @Test
    public void h5ContinueGivesBackTheSavedHouse() throws Exception {
        g.world().addMoney(123);
        g.runOk(3000);
        final int minute = g.world().currentMinutes();
        final int fun = g.world().getNeedValue(5);
        final int objects = g.house().getObjects().length;
        // The save and quit taps of h4 write the game; resetGameData then clears it in memory, so
        // continueGame has to read it back.
        g.tap(270, 462).run(500).tap(160, 334).run(300).tap(160, 334).run(300).tap(48, 462).run(3000);
        g.engine.resetGameData();
        g.continueGame();
        // 700 start money plus 123 is 823; the minute may differ by 4 and fun, need 5, by 2 units
        // across the save.
        assertEquals(823, g.world().getMoney());
        assertEquals(minute, g.world().currentMinutes(), 4);
        assertEquals(fun, g.world().getNeedValue(5), 2 << 16);
        assertEquals(objects, g.house().getObjects().length);
    }

    @Test
    public void anImageFoundOnTheRetryAfterTheFlushLoadsWithoutAnOutOfMemoryError() throws Exception {
        final int[] table = (int[]) Game.get(g.engine, "animTable");
        // The frames of table[1] are unloaded first so that loadAllAnimFrames below opens their
        // images again.
        g.engine.unloadAnimFrames(table[1], 0);
        final Field midlet = TextManager.class.getDeclaredField("midlet");
        midlet.setAccessible(true);
        // The real Activity in TextManager's static midlet field is kept and put back in finally,
        // since the field is static and the swap must not outlive this test.
        final Activity real = (Activity) midlet.get(null);
        final boolean[] failed = {false};
        // The first open of an image runs out of memory; the retry finds it.
        midlet.set(null, new Activity() {
            @Override
            public AssetManager getAssets() {
                if (!failed[0]) {
                    failed[0] = true;
                    throw new OutOfMemoryError();
                }
                return real.getAssets();
            }
        });
        try {
            g.engine.loadAllAnimFrames(table[1], null, null, 0);
        } finally {
            midlet.set(null, real);
        }
        // Reaching this line with failed set shows the out-of-memory path ran and the load still
        // finished.
        assertTrue(failed[0]);
    }

    @Test
    public void needsDecayByTheirRateAndActionsOffsetThem() throws Exception {
        final SimAgent w = g.world();
        // One step before reading, so the decay measured comes from a second, full step of four
        // need updates.
        step(w);
        final int hunger = w.getNeedValue(0);
        step(w);
        // One step lowers hunger by 1 << 15, half a unit, within 1 << 13.
        assertEquals(hunger - (1 << 15), w.getNeedValue(0), 1 << 13);
        w.setNeedOffset(0, 7 << 16);
        final int fed = w.getNeedValue(0);
        step(w);
        // With an offset of 7 units the need rises by (27 << 15) / 2, 6.75 units per step, within
        // 3.5 units.
        assertEquals(fed + (27 << 15) / 2, w.getNeedValue(0), 7 << 15);
    }

    /** Two seconds in frames of 50 ms: four need steps of half a second each. */
    private static void step(final SimAgent w) {
        // 40 updates of 50 ms make 2000 ms.
        for (int t = 0; t < 2000; t += 50) {
            w.update(50);
        }
    }

    @Test
    public void pathsGoAroundObjectsAndWallsOnly() throws Exception {
        final House h = g.engine.getHouse();
        final HouseObject bed = object(60);
        // The bed's own cell is blocked, while cell (0, 0) is open.
        assertFalse(h.isPassable(grid(bed.getPosX()), grid(bed.getPosY())));
        assertTrue(h.isPassable(0, 0));
        // findPath returns x, y pairs in world coordinates, so at least 18 ints means at least
        // nine points; each pair is turned back into a cell that must be passable.
        final int[] path = h.findPath(0, 0, h.toWorldX(-5), h.toWorldY(-4), 0);
        assertTrue(path.length >= 2 * 9);
        for (int i = 0; i < path.length; i += 2) {
            assertTrue(h.isPassable(grid(path[i]), grid(path[i + 1])));
        }
        // A goal on a blocked cell gives an empty array, not null.
        assertEquals(0, h.findPath(0, 0, bed.getPosX(), bed.getPosY(), 0).length);
    }

    @Test
    public void theSaveRecordSurvivesALoad() throws Exception {
        final SimAgent w = g.world();
        w.addMoney(55);
        // The need is pushed 100 units down, then 12 up; a loaded value of exactly 12 units shows
        // the first change stopped at zero.
        w.addToNeed(3, -100 << 16);
        w.addToNeed(3, 12 << 16);
        assertTrue(g.engine.saveGameRecords());
        // The record is stored under the active slot plus one, and its leading big-endian int must
        // read 86.
        final byte[] record = com.ea.sdksdk.TextManager.loadRecord(g.engine.getActiveSlot() + 1);
        assertEquals(86, java.nio.ByteBuffer.wrap(record).getInt());
        g.engine.resetGameData();
        // After the reset, money is back to the new game's 700, so the 755 read after loading
        // comes from the record.
        assertEquals(700, w.getMoney());
        g.engine.loadGameRecords();
        assertEquals(755, w.getMoney());
        assertEquals(12 << 16, w.getNeedValue(3));
    }

    @Test
    public void aLoadedBuffKeepsItsNeedRates() throws Exception {
        final SimAgent w = g.world();
        // activateBuff is private and is started by reflection, as if the buff had come on in
        // play.
        final Method start = SimAgent.class.getDeclaredMethod("activateBuff", int.class);
        start.setAccessible(true);
        // Buff 4 slows need 1's decay while it runs.
        start.invoke(w, 4);
        // Cloned so the comparison is against the rates before the reset and load, not the live
        // array.
        final int[] buffed = ((int[]) Game.get(w, "needRates")).clone();
        assertTrue(g.engine.saveGameRecords());
        g.engine.resetGameData();
        g.engine.loadGameRecords();
        assertTrue(w.indexOfBuff(4) != -1);
        assertArrayEquals(buffed, (int[]) Game.get(w, "needRates"));
    }
}
