package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.ea.sdksdk.Game;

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
        g = new Game().newGame().tap(48, 462).run(1000);
    }

    /** Opens the object's menu and picks the row that runs the command, as the select key does. */
    private void pick(final HouseObject obj, final int command) throws Exception {
        if (obj != null) {
            g.house().selectUnit(obj);
            g.house().setTarget(obj);
        }
        final short[] labels = (short[]) Game.get(g.house(), "bottomIconIds");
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
            if ((Boolean) Game.get(g.house(), "finished")) {
                g.tap(48, 462);
            }
            g.run(500);
        }
    }

    private Sim sim0() {
        return g.house().getTown();
    }

    private int state(final HouseObject obj) {
        return (Integer) Game.get(obj, "state");
    }

    /** The action as the queue sends it, run until the sim is done with it. */
    private void act(final int action, final HouseObject obj, final int arg) throws Exception {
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
}
