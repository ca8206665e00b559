package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        if ((Boolean) Game.get(g.house(), "messageOpen")) {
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
        // Every game event completes its dream through fulfillDream: the slot is freed, the gallery marks it.
        g.world().fulfillDream(dream);
        g.run(500);
        g.shot("h14-3");
        assertEquals(-1, g.world().getActiveDreamSlot(0));
        assertTrue(g.engine.hasUnlocked(dream));
        assertTrue((Boolean) Game.get(g.house(), "messageOpen"));
    }

    @Test
    public void dreamsAreOfferedAfterFiveSecondsWithdrawnAfterFourMinutesAndCompletedByEvents() throws Exception {
        final SimAgent w = g.world();
        w.resetAll();
        w.setPersonaIdx(0);
        w.update(3000);
        w.update(4000);
        assertEquals(-1, w.getActiveDream());
        w.update(1500);
        final int dream = w.getActiveDream();
        assertNotEquals(-1, dream);
        w.update(239000);
        assertEquals(dream, w.getActiveDream());
        w.update(2000);
        assertEquals(-1, w.getActiveDream());
        assertTrue((Boolean) Game.get(g.house(), "messageOpen"));
        // Placing a bath (category 3) completes dream 6;.
        w.onObjectPlaced(70);
        assertTrue(g.engine.hasUnlocked(6));
        // The persona's two dreams (data: bath and stove) done: the completion bonus once.
        assertFalse(w.claimCompletionBonus());
        w.onObjectPlaced(64);
        assertTrue(w.claimCompletionBonus());
        assertFalse(w.claimCompletionBonus());
    }

    @Test
    public void h15LowHygieneStartsTheSmellCloud() throws Exception {
        final Sim sim = g.house().getPlayerSim();
        g.world().addToNeed(3, -90 << 16);
        g.run(4000);
        g.shot("h15-smell");
        assertNotEquals(-1, g.world().indexOfBuff(9));
        assertTrue(sim.hasStateFlag(1024));
    }

    @Test
    public void buffsFollowTheirNeeds() throws Exception {
        final SimAgent w = g.world();
        // Energy under 15: buff 6, the slow walk.
        w.addToNeed(1, -90 << 16);
        for (int i = 0; i < 8; i++) {
            w.update(3000);
        }
        assertNotEquals(-1, w.indexOfBuff(6));
        assertTrue(g.house().getPlayerSim().hasStateFlag(2048));
        // Bladder empty: buff 10 (the accident at its end) runs, so its forerunner 2 cannot start.
        w.addToNeed(2, -90 << 16);
        for (int i = 0; i < 8; i++) {
            w.update(3000);
        }
        assertNotEquals(-1, w.indexOfBuff(10));
        assertEquals(-1, w.indexOfBuff(2));
    }

    @Test
    public void h19ThePersonaBonusIsANotificationScene() throws Exception {
        g.world().onObjectPlaced(70);
        g.world().onObjectPlaced(64);
        for (int i = 0; i < 20 && g.state() != 19; i++) {
            okMessages(500);
        }
        g.shot("h19-bonus");
        assertEquals(19, g.state());
        assertEquals(8, Game.get(g.house(), "actionModeKind"));
    }
}
