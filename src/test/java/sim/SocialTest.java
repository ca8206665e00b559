/*
 * Plays the social side of the house through GameScreen actions on sims and checks the relation,
 * quest and trait state that SimAgent keeps in private arrays, read by reflection. act orders an
 * action and runs half-second frames, confirming boxes with the 5 key, until the player's sim is
 * idle again; menuOf and has read what a sim's menu offers. The rule tests call performInteraction
 * and addRelationScores directly with a three-int event array. Game.dice gets a seeded Random in
 * the constructor, and the quest tests replace it with one that always returns 0, so random
 * choices repeat from run to run.
 */
package sim;

import static android.view.KeyEvent.KEYCODE_5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ea.sdksdk.Game;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The social jobs H12 and H13 from a new game, then the rules they rest on. Sam (sim 1) lives in the house. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class SocialTest {

    private final Game g;
    private final SimAgent w;

    public SocialTest() throws Exception {
        g = new Game().newGame().tap(48, 462).run(1000).dreamLater();
        w = g.world();
        Game.dice(new Random(3));
    }

    private Sim sim(final int slot) {
        // Finds a sim by its tag; the result is null while that sim is not in the house, which
        // inviteAlex and the visitor test wait on.
        return g.house().findSimByTag(slot);
    }

    /** Confirms a message or popup with the 5 key (it does nothing in the idle house). */
    private void confirm() throws Exception {
        // State 18 shows a quest and 19 a notification scene; in any other state without a message
        // no key is sent.
        if ((Boolean) Game.get(g.house(), "messageOpen") || g.state() == 18 || g.state() == 19) {
            g.key(KEYCODE_5);
        }
    }

    /** The player does an action on a sim (as the menu queues it) and sees it through. */
    private void act(final int action, final int slot) throws Exception {
        g.house().broadcastAction(action, sim(slot), 0, 0);
        // At most 24 frames of 500 ms, 12 s; the idle check waits for i > 3, so a zero action id
        // in the first four rounds, two seconds, before the order is taken up, cannot end the
        // loop.
        for (int i = 0; i < 24; i++) {
            g.run(500);
            confirm();
            if (i > 3 && g.house().getPlayerSim().getActionId() == 0 && g.state() == 5) {
                break;
            }
        }
    }

    /** The actions the sim's menu offers (groups opened), the menu closed again by the back key. */
    private short[] menuOf(final int slot) throws Exception {
        g.house().setTarget(sim(slot));
        // Cloned before BACK closes the menu, so the ids are kept as they were while it was open.
        final short[] ids = ((short[]) Game.get(g.house(), "slotLevels")).clone();
        g.key(android.view.KeyEvent.KEYCODE_BACK);
        return ids;
    }

    private static boolean has(final short[] menu, final int value) {
        // menu[0] is the entry count and the ids start at index 5: with menu[0] = 3, indices 5, 6
        // and 7 are checked.
        for (int i = 5; i < 5 + menu[0]; i++) {
            if (menu[i] == value) {
                return true;
            }
        }
        return false;
    }

    private int[] scores(final int slot) {
        // One row per sim slot; scores 0 and 1 are separate, and the threshold test shows they
        // clamp to different ranges.
        return ((int[][]) Game.get(w, "relationScores"))[slot];
    }

    /** Invites Alex (sim 2) over from the computer and waits until he is in the house. */
    private Sim inviteAlex() throws Exception {
        // Action 137 on the object of type 71, with 2 as its first int; the wait is up to 40
        // frames, 20 s.
        g.house().broadcastAction(137, g.house().findObjectByType(71), 2, 0);
        for (int i = 0; i < 40 && sim(2) == null; i++) {
            g.run(500);
            confirm();
        }
        return sim(2);
    }

    @Test
    public void h12ATappedSimOffersItsInteractionsAndChatsMakeAFriend() throws Exception {
        final HouseObject sam = sim(1);
        final Object box = Game.get(sam, "hitBox");
        final House h = g.engine.getHouse();
        // Taps 5 pixels right of and below the middle of Sam's hitBox, moved by the house centre
        // into screen coordinates.
        g.tap((Integer) Game.get(box, "x") + h.getCenterX() + (Integer) Game.get(box, "width") / 2 + 5,
            (Integer) Game.get(box, "y") + h.getCenterY() + (Integer) Game.get(box, "height") / 2 + 5);
        final java.util.Vector<?> hits = (java.util.Vector<?>) Game.get(g.house(), "hitActors");
        if (hits.size() > 1) {
            // The pick list's rows are 60 px apart, centred on the screen.
            g.tap(220, 240 - 30 * (hits.size() - 1) + 60 * hits.indexOf(sam)).run(300);
        }
        assertTrue((Boolean) Game.get(g.house(), "objectMenuOpen"));
        final short[] labels = (short[]) Game.get(g.house(), "objectMenu");
        assertTrue(has(labels, 1360));
        // A group (Friendly) opened and closed keeps the menu's row count: the arrow keys move the next menu's selection.
        g.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER).key(android.view.KeyEvent.KEYCODE_BACK).key(android.view.KeyEvent.KEYCODE_BACK);
        g.house().setTarget(sam);
        g.key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, labels[2]);
        g.key(android.view.KeyEvent.KEYCODE_BACK);
        // Five chats, action 15, bring Sam to relation state 5 and put chat first in his history.
        for (int i = 0; i < 5; i++) {
            act(15, 1);
        }
        assertEquals(5, w.getRelationState(1));
        assertEquals(15, ((short[][]) Game.get(w, "relationHistory"))[1][0]);
        assertTrue(((int[][]) Game.get(w, "relationMoods"))[1][0] > 0);
    }

    @Test
    public void h12RomanceGoesToEngagedMarriedWithItsSceneAndDivorced() throws Exception {
        w.setTalkSim(1);
        w.applyCheat(11);
        g.run(500);
        confirm();
        assertTrue(has(menuOf(1), 85));
        act(85, 1);
        assertEquals(11, w.getRelationState(1));
        g.house().broadcastAction(86, sim(1), 0, 0);
        boolean scene = false;
        // && binds before ||, so the loop runs while under 30 rounds and either the state is not
        // yet 12 or state 19 has not yet been seen.
        for (int i = 0; i < 30 && w.getRelationState(1) != 12 || !scene && i < 30; i++) {
            g.run(500);
            scene |= g.state() == 19;
        }
        assertEquals(12, w.getRelationState(1));
        assertTrue(scene);
        // Eight seconds let the scene end before action 96 moves the state to 13.
        g.run(8000);
        confirm();
        act(96, 1);
        assertEquals(13, w.getRelationState(1));
    }

    @Test
    public void h12APartnerMovesInAndOut() throws Exception {
        w.setTalkSim(-1);
        w.applyCheat(12);
        final Sim alex = inviteAlex();
        assertNotNull(alex);
        w.setTalkSim(2);
        w.applyCheat(11);
        confirm();
        assertTrue(has(menuOf(2), 97));
        act(97, 2);
        // Action 97 sets relation flag 2 for sim 2 and home style 0; action 98 clears the flag
        // again.
        assertTrue(w.hasRelationFlag(2, 2));
        assertEquals(0, w.getSimHomeStyle(2));
        assertTrue(has(menuOf(2), 98));
        act(98, 2);
        assertFalse(w.hasRelationFlag(2, 2));
    }

    @Test
    public void h12ATraitIsFoundAfterThreeHits() throws Exception {
        for (int i = 0; i < 3; i++) {
            act(15, 1);
        }
        // Three chats put 3 on Sam's first trait counter, and string slot -12 then names the
        // trait.
        assertEquals(3, ((byte[][]) Game.get(w, "traitCounters"))[1][0]);
        assertTrue(g.engine.getStringSlot(-12).toString().contains("Lazy"));
    }

    @Test
    public void h12APartnerGetsJealous() throws Exception {
        w.applyCheat(12);
        final Sim alex = inviteAlex();
        boolean jealous = false;
        g.house().broadcastAction(64, sim(1), 0, 0);
        // Up to 30 frames of 500 ms for Alex to take up action 66 while the player does action 64
        // on Sam.
        for (int i = 0; i < 30 && !jealous; i++) {
            g.run(500);
            confirm();
            jealous = alex.getActionId() == 66;
        }
        assertTrue(jealous);
    }

    @Test
    public void h12AnInvitedVisitorKnocksAndLeavesAfterAWhile() throws Exception {
        w.applyCheat(12);
        g.run(500);
        confirm();
        final Sim alex = inviteAlex();
        assertNotNull(alex);
        boolean knocked = false;
        // Up to 200 frames, 100 s, while Alex is in the house; bit 0x200 of his autonomyFlags must
        // be seen set at least once before he is gone.
        for (int i = 0; i < 200 && sim(2) != null; i++) {
            g.run(500);
            knocked |= ((Integer) Game.get(alex, "autonomyFlags") & 0x200) != 0;
            confirm();
        }
        assertTrue(knocked);
        assertNull(sim(2));
    }

    @Test
    public void h12IdleSimsTalkAndUseObjects() throws Exception {
        boolean talked = false;
        boolean used = false;
        for (int i = 0; i < 120 && !(talked && used); i++) {
            g.run(500);
            confirm();
            final int a = sim(1).getActionId();
            // Sam's own action is sampled every half second: 63, 90 or 76 count as talk, and any
            // id from 109 up as using an object.
            talked |= a == 63 || a == 90 || a == 76;
            used |= a >= 109;
        }
        assertTrue(talked);
        assertTrue(used);
    }

    @Test
    public void h13AQuestIsTriggeredShownCompletedAndPaid() throws Exception {
        // Every nextInt(n) returns 0, so whether the quest comes up does not depend on the roll.
        Game.dice(new Random() {
            @Override
            public int nextInt(final int n) {
                return 0;
            }
        });
        final byte[] quests = (byte[]) Game.get(w, "questStates");
        boolean shown = false;
        for (int i = 0; i < 60 && !shown; i++) {
            // Chats until the quest shows (ordered again if one did not take, Sam busy with its own).
            if (i % 20 == 0) {
                g.house().broadcastAction(15, sim(1), 0, 0);
            }
            g.run(500);
            shown = g.state() == 18;
        }
        assertTrue(shown);
        // Quest 1 reads 1 once shown; action 30 appears on Sam's menu only after action 93, and
        // doing it pays 60 and sets the quest to -2.
        assertEquals(1, quests[1]);
        g.run(3000);
        confirm();
        assertFalse(has(menuOf(1), 30));
        act(93, 1);
        assertTrue(has(menuOf(1), 30));
        final int money = w.getMoney();
        act(30, 1);
        assertEquals(money + 60, w.getMoney());
        assertEquals(-2, quests[1]);
    }

    @Test
    public void theLastMatchingRowAnswers() throws Exception {
        final int[] ev = new int[3];
        w.performInteraction(ev, 0, 3, 61);
        w.performInteraction(ev, 0, 1, 61);
        // performInteraction writes its result into ev; ev[1] is 5, and becomes 6 once sim 3's
        // mood 2 is raised to 50 units.
        assertEquals(5, ev[1]);
        ((int[][]) Game.get(w, "relationMoods"))[3][2] = 50 << 16;
        w.performInteraction(ev, 0, 3, 61);
        assertEquals(6, ev[1]);
        // Sam has trait 5, which chat's second row asks for: 4 points where others get 3.
        final int sam = scores(1)[0];
        final int bea = scores(3)[0];
        w.performInteraction(ev, 0, 1, 15);
        w.performInteraction(ev, 0, 3, 15);
        // The differences are whole units in 16.16: 4 for Sam, 3 for sim 3.
        assertEquals(4 << 16, scores(1)[0] - sam);
        assertEquals(3 << 16, scores(3)[0] - bea);
    }

    @Test
    public void scoresAreClampedAndThresholdsMoveTheState() throws Exception {
        final int[] ev = new int[3];
        w.performInteraction(ev, 0, 4, 66);
        // Action 66 on sim 4 sets state 2; adding 100 clamps score 1 at 30 units, and then adding
        // -100 clamps score 0 at -30 and score 1 at -5.
        assertEquals(2, w.getRelationState(4));
        w.addRelationScores(4, 100, 100);
        assertEquals(30 << 16, scores(4)[1]);
        w.addRelationScores(4, -100, -100);
        assertEquals(-30 << 16, scores(4)[0]);
        assertEquals(-5 << 16, scores(4)[1]);
        settle();
        // After the settle the state drops to 3 and score 0 is back at 0; adding 10 units then
        // returns it to state 2.
        assertEquals(3, w.getRelationState(4));
        assertEquals(0, scores(4)[0]);
        w.addRelationScores(4, 10, 0);
        settle();
        assertEquals(2, w.getRelationState(4));
    }

    /** Three seconds of the simulation, past the short pause a message starts. */
    private void settle() {
        // 60 updates of 50 ms, three seconds.
        for (int t = 0; t < 3000; t += 50) {
            w.update(50);
        }
    }

    @Test
    public void questsWaitADayAndOneShotsCloseForGood() throws Exception {
        Game.dice(new Random() {
            @Override
            public int nextInt(final int n) {
                return 0;
            }
        });
        final byte[] quests = (byte[]) Game.get(w, "questStates");
        final int[] ev = new int[3];
        w.performInteraction(ev, 0, 2, 15);
        // With every roll 0, the first chat with sim 2 leaves quest 2 at -1 and the second makes
        // it 2; action 31 with item 12 then pays 70, takes the item and sets the quest to -2.
        assertEquals(-1, quests[2]);
        w.performInteraction(ev, 0, 2, 15);
        assertEquals(2, quests[2]);
        w.addItemCount(12, 1);
        final int money = w.getMoney();
        w.performInteraction(ev, 0, 2, 31);
        assertEquals(money + 70, w.getMoney());
        assertEquals(0, w.itemCount(12));
        assertEquals(-2, quests[2]);
        w.performInteraction(ev, 0, 2, 15);
        assertEquals(2, quests[3]);
        w.addItemCount(14, 1);
        w.performInteraction(ev, 0, 2, 32);
        // Quest 3 goes to -1 after action 32 and a further chat leaves it there; only after
        // applyCheat(1) does a chat bring it back to 2.
        assertEquals(-1, quests[3]);
        w.performInteraction(ev, 0, 2, 15);
        assertEquals(-1, quests[3]);
        w.applyCheat(1);
        w.performInteraction(ev, 0, 2, 15);
        assertEquals(2, quests[3]);
    }
}
