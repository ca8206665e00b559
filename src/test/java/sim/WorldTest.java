package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.ea.sdksdk.Game;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Gardening, object wear and the town map (H16-H18) from a new game, then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class WorldTest {

    private final Game g;

    public WorldTest() throws Exception {
        g = new Game().newGame().tap(48, 462).run(1000).dreamLater();
    }

    /** Opens the object's menu and picks the row that runs the command, as the select key does. */
    private void pick(final HouseObject obj, final int command) throws Exception {
        free();
        if (obj != null) {
            g.house().selectUnit(obj);
            g.house().setTarget(obj);
        }
        final short[] labels = (short[]) Game.get(g.house(), "objectMenu");
        final short[] commands = (short[]) Game.get(g.house(), "commandArgs");
        for (int i = 0; i < labels[0]; i++) {
            if (commands[i + 5] == command || labels[i + 5] == command) {
                labels[2] = (short) i;
                g.key(KeyEvent.KEYCODE_DPAD_CENTER);
                return;
            }
        }
        throw new AssertionError("no row " + command + " in " + java.util.Arrays.toString(commands));
    }

    /** Runs the house for ms, closing the message boxes that pop up on the way as a player would. */
    private void live(final int ms) throws Exception {
        for (int t = 0; t < ms; t += 500) {
            if ((Boolean) Game.get(g.house(), "messageOpen")) {
                g.tap(48, 462);
            }
            g.run(500);
        }
    }

    /** Waits, as a player would, for the sim to be done with what it does (a chat with Sam, say). */
    private void free() throws Exception {
        for (int i = 0; i < 40 && (Integer) Game.get(g.house(), "queueCount") != 0; i++) {
            live(500);
        }
    }

    private interface Order {
        void run() throws Exception;
    }

    /** Gives the order again, as a player would, while a chat with Sam took the sim off it (three times at most). */
    private void until(final java.util.function.BooleanSupplier done, final Order order) throws Exception {
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
            order.run();
        }
    }

    private Sim sim0() {
        return g.house().getPlayerSim();
    }

    private int state(final HouseObject obj) {
        return (Integer) Game.get(obj, "state");
    }

    /** The action as the queue sends it, run until the sim is done with it. */
    private void act(final int action, final HouseObject obj, final int arg) throws Exception {
        free();
        g.house().broadcastAction(action, obj, arg, 0);
        live(8000);
    }

    @Test
    public void h16SeedsFromTheMenuGrowByTendingAndGiveAHarvest() throws Exception {
        final SimAgent w = g.world();
        final HouseObject plot = g.house().findObjectByType(17);
        w.addItemCount(5, 2);
        live(3000);
        pick(plot, 145);
        pick(null, 1065);
        live(12000);
        assertEquals(18, plot.getType());
        assertEquals(1, w.itemCount(5));
        pick(plot, 146);
        live(8000);
        pick(plot, 146);
        live(8000);
        assertEquals(1, state(plot));
        pick(plot, 141);
        live(8000);
        g.shot("h16-harvest");
        assertEquals(8, w.itemCount(11));
        assertEquals(3, state(plot));
    }

    private boolean menuHas(final HouseObject obj, final int action) throws Exception {
        g.house().setTarget(obj);
        final short[] commands = (short[]) Game.get(g.house(), "commandArgs");
        g.key(KeyEvent.KEYCODE_BACK);
        for (int i = 5; i < 5 + commands[0]; i++) {
            if (commands[i] == action) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void plantsGrowInStagesAndTreesAndFertiliserChangeTheYield() throws Exception {
        final SimAgent w = g.world();
        final HouseObject plot = g.house().findObjectByType(17);
        w.addItemCount(5, 1);
        w.addItemCount(6, 1);
        live(3000);
        // No seed of that kind: nothing is planted.
        act(145, plot, 7);
        assertEquals(17, plot.getType());
        // A fruit tree is ripe after one tending; its 5 fruits (7 with fertiliser) take it off its plot.
        act(145, plot, 6);
        assertEquals(21, plot.getType());
        act(146, plot, 0);
        assertEquals(1, state(plot));
        act(112, plot, 0);
        act(141, plot, 0);
        assertEquals(7, w.itemCount(12));
        assertEquals(17, plot.getType());
        // Other plants take two tendings, stage 3 then ripe, give 8 and grow back from stage 3.
        act(145, plot, 5);
        assertEquals(2, state(plot));
        assertFalse(menuHas(plot, 141));
        act(146, plot, 0);
        assertEquals(3, state(plot));
        act(146, plot, 0);
        assertEquals(1, state(plot));
        assertFalse(menuHas(plot, 146));
        act(141, plot, 0);
        assertEquals(8, w.itemCount(11));
        assertEquals(3, state(plot));
    }

    @Test
    public void h17AWornStoveBurnsItsRepairStartsWithTheToolkitAndALostOneMayFindAnItem() throws Exception {
        final SimAgent w = g.world();
        final HouseObject stove = g.house().findObjectByType(64);
        live(3000);
        assertFalse(menuHas(stove, 110));
        // Worn to its limit, the next 4 s of game time set it burning, with the repair hint.
        java.lang.reflect.Field age = HouseObject.class.getDeclaredField("ageCounter");
        age.setAccessible(true);
        age.setShort(stove, (short) 300);
        g.run(4100);
        assertTrue(stove.hasStateFlag(256));
        assertTrue((Boolean) Game.get(g.house(), "messageOpen"));
        g.shot("h17-burning");
        live(1000);
        w.addItemCount(1, 1);
        until(() -> g.state() == 16, () -> {
            pick(stove, 110);
            live(6000);
        });
        // The repair minigame (H9) starts on the stove.
        assertEquals(16, g.state());
        assertEquals(2, Game.get(g.house(), "minigameKind"));
        // Lost (no plug sent, a leak reaches the end), a repair finds an item by a roll of 5 in 100: this seed's
        // first seven rolls are below 5. The item's scene (H19: state 19, mode 0) ends in the main menu.
        for (int i = 0; i < 150 && g.state() != 19; i++) {
            Game.dice(new Random(36246405));
            live(500);
        }
        g.shot("h19-item");
        assertEquals(0, Game.get(g.house(), "actionModeKind"));
        for (int i = 0; i < 10 && g.house() != null; i++) {
            g.tap(272, 462).run(500);
        }
        assertTrue(g.engine.getScene() instanceof SceneMenu);
    }

    @Test
    public void h17AnOverflowingToiletAndAPuddleAreMoppedUp() throws Exception {
        final SimAgent w = g.world();
        final HouseObject toilet = g.house().findObjectByType(61);
        final Sim sim = g.house().getPlayerSim();
        live(3000);
        java.lang.reflect.Field age = HouseObject.class.getDeclaredField("ageCounter");
        age.setAccessible(true);
        age.setShort(toilet, (short) 300);
        g.run(4100);
        assertTrue(toilet.hasStateFlag(512));
        live(1000);
        assertFalse(menuHas(toilet, 110));
        // The bladder accident leaves a puddle where the sim stands; mopping it removes it.
        until(() -> g.house().findObjectByType(9) != null, () -> act(4, null, 0));
        final HouseObject puddle = g.house().findObjectByType(9);
        assertTrue(puddle != null);
        g.shot("h17-puddle");
        until(() -> g.house().findObjectByType(9) == null, () -> {
            pick(puddle, 149);
            live(8000);
        });
        assertEquals(null, g.house().findObjectByType(9));
        w.addItemCount(2, 1);
        until(() -> g.state() == 16, () -> {
            pick(toilet, 109);
            live(6000);
        });
        assertEquals(16, g.state());
        assertEquals(3, Game.get(g.house(), "minigameKind"));
    }

    @Test
    public void objectsAgeByTimeAndUseAndStopAgeingWhileBroken() throws Exception {
        final HouseObject tv = g.house().findObjectByType(66);
        final HouseObject shower = g.house().findObjectByType(62);
        live(3000);
        java.lang.reflect.Field age = HouseObject.class.getDeclaredField("ageCounter");
        age.setAccessible(true);
        age.setShort(tv, (short) 100);
        g.run(8050);
        assertEquals(102, age.getShort(tv), 1);
        // Each switch on or off is 15; past 300 the TV burns (and goes off), the count starts again.
        age.setShort(tv, (short) 275);
        until(() -> tv.hasStateFlag(64), () -> act(127, tv, 0));
        // 15 for the switch, and a point for each 4 s that the orders took.
        assertEquals(290, age.getShort(tv), 6);
        assertFalse(tv.hasStateFlag(256));
        until(() -> tv.hasStateFlag(256), () -> act(128, tv, 0));
        assertTrue(tv.hasStateFlag(256));
        assertFalse(tv.hasStateFlag(64));
        final int burnt = age.getShort(tv);
        g.run(8050);
        assertEquals(burnt, age.getShort(tv));
        // A shower overflows instead of burning.
        age.setShort(shower, (short) 300);
        g.run(4100);
        assertTrue(shower.hasStateFlag(512));
        assertFalse(shower.hasStateFlag(256));
    }

    /** Waits for the next place to load (the loading screen, then the live view). */
    private void arrive() throws Exception {
        for (int i = 0; i < 100 && g.state() != 3; i++) {
            g.run(200);
        }
        // Asked to save first: yes.
        g.tap(48, 462);
        for (int i = 0; i < 100 && g.state() != 1; i++) {
            g.run(200);
        }
        for (int i = 0; i < 300 && g.state() != 5; i++) {
            g.run(200);
        }
        live(2000);
    }

    private int mode() {
        return ((Number) Game.get(g.house(), "mode")).intValue();
    }

    private int grid(final int x) {
        return x >> 19;
    }

    /** The game menu (bottom left) and its row, as a player taps them. */
    private void menu(final int row) throws Exception {
        free();
        g.tap(48, 462).run(500).tap(160, 94 + 60 * row);
    }

    @Test
    public void h18OutToTheTownMapOnToAnotherHouseAndHome() throws Exception {
        final House h = g.engine.getHouse();
        live(3000);
        menu(0);
        arrive();
        // The town map, the player by the home's marker.
        assertEquals(2, mode());
        HouseObject home = g.house().findObjectByType(99);
        assertEquals(grid(home.getPosX()), grid(g.house().getPlayerSim().getPosX()), 1);
        assertEquals(grid(home.getPosY()), grid(g.house().getPlayerSim().getPosY()), 1);
        g.shot("h18-town");
        final HouseObject other = g.house().findObjectByType(100);
        pick(other, 155);
        arrive();
        assertEquals(0, mode());
        assertEquals(3, h.getStyleId());
        g.shot("h18-visit");
        // The fridge there is in reach: its row takes the sim to it.
        pick(g.house().findObjectByType(65), 124);
        live(3000);
        assertEquals(124, sim0().getActionId());
        // Out again: the player comes out by the house just visited.
        menu(0);
        arrive();
        assertEquals(2, mode());
        assertEquals(grid(other.getPosX()), grid(g.house().getPlayerSim().getPosX()), 1);
        assertEquals(grid(other.getPosY()), grid(g.house().getPlayerSim().getPosY()), 1);
        home = g.house().findObjectByType(99);
        pick(home, 155);
        arrive();
        assertEquals(0, mode());
        assertEquals(0, h.getStyleId());
        assertTrue(g.house().findObjectByType(17) != null);
        g.shot("h18-home");
    }

    @Test
    public void anOrderQueuedOutsideAVisitedHouseIsCarriedOutAfterTheKnock() throws Exception {
        final House h = g.engine.getHouse();
        live(3000);
        menu(0);
        arrive();
        pick(g.house().findObjectByType(100), 155);
        arrive();
        Game.dice(new Random(3));
        final HouseObject tv = g.house().findObjectByType(66);
        // Out of the door, the welcome's chat over; then a pause, with the TV queued behind it.
        g.house().broadcastAction(106, null, h.toWorldX(8), h.toWorldY(0));
        live(6000);
        g.world().endConversation();
        sim0().interactWith(5, null);
        sim0().queueInteraction(127, tv, 0, 0);
        live(12000);
        // The way back in knocks at the door first (action 153), then the TV is switched on.
        assertEquals(1, state(g.house().findObjectByTag(10)));
        assertTrue(tv.hasStateFlag(64));
    }

    @Test
    public void fromAnotherHouseGoHomeTakesHalfAnHour() throws Exception {
        final House h = g.engine.getHouse();
        live(3000);
        menu(0);
        arrive();
        pick(g.house().findObjectByType(101), 155);
        arrive();
        assertEquals(4, h.getStyleId());
        final int minutes = g.world().currentMinutes();
        // Away from home the menu offers "go home" instead of build mode.
        menu(1);
        arrive();
        assertEquals(0, mode());
        assertEquals(0, h.getStyleId());
        assertTrue(g.world().currentMinutes() >= minutes + 30);
    }
}
