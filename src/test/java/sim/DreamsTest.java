package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdksdk.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Dreams, buffs and notification scenes (H14, H15, H19) from a new game, then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class DreamsTest {

    private final Game g;

    public DreamsTest() throws Exception {
        g = new Game().newGame().tap(48, 462).run(1000);
    }

    /** Runs, closing message boxes with OK as a player would. */
    private void okMessages(final int ms) throws Exception {
        g.run(ms);
        if ((Boolean) Game.get(g.house(), "finished")) {
            g.tap(48, 462);
        }
    }

    @Test
    public void h14ADreamIsOfferedAcceptedAndCompleted() throws Exception {
        for (int i = 0; i < 40 && g.state() != 14; i++) {
            okMessages(500);
        }
        g.shot("h14-1");
        final int dream = g.world().getActiveDream();
        assertNotEquals(-1, dream);
        assertEquals(14, g.state());
        g.tap(48, 462).run(500);
        g.shot("h14-2");
        assertEquals(dream, g.world().getActiveDreamSlot(0));
        assertEquals(5, g.state());
    }
}
