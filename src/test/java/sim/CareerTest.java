package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdksdk.Game;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** H10 careers and H11 sleep from a new game, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class CareerTest {

    /** The game's dice: while tick is set every roll gives min(tick, top), so a test picks what chance gives. */
    private static final class Dice extends Random {
        int tick = -1;

        @Override
        public int nextInt(final int bound) {
            return tick < 0 ? super.nextInt(bound) : Math.min(tick, bound - 1);
        }
    }

    private final Dice dice = new Dice();
    private final Game g;

    public CareerTest() throws Exception {
        g = new Game().newGame().tap(48, 462).run(1000).dreamLater();
        Game.dice(dice);
    }

    private static void set(final Object o, final String name, final Object value) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
                continue;
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Closes a message box (its OK is the left soft key) when one is up. */
    private void dismiss() throws Exception {
        if ((Boolean) Game.get(g.house(), "messageOpen")) {
            g.tap(48, 462).run(500);
        }
    }

    /** Runs until the game screen is in the state, for 60 s of game time at most. */
    private Game until(final int state) throws Exception {
        for (int i = 0; i < 600 && g.state() != state; i++) {
            g.run(100);
            // A notification scene on the way is closed, as a player would.
            if (state != 19 && g.state() == 19) {
                g.tap(48, 462);
            }
        }
        return g;
    }

    /** The first item of the actions menu (the left soft key), then the load of the town. */
    private void firstAction() throws Exception {
        g.tap(48, 462).run(1000).tap(160, 94).run(300).tap(48, 462).run(3000);
        for (int i = 0; i < 300 && g.state() != 5; i++) {
            g.run(100);
        }
        g.run(1500);
    }

    private short[] actionsMenu() throws Exception {
        g.tap(48, 462).run(500);
        final short[] items = ((short[]) Game.get(g.house(), "actionsMenu")).clone();
        g.key(android.view.KeyEvent.KEYCODE_BACK);
        return items;
    }

    private static boolean has(final short[] menu, final int item) {
        for (int i = 5; i < 5 + menu[0]; i++) {
            if (menu[i] == item) {
                return true;
            }
        }
        return false;
    }

    /** Town map, the diner's "Look for a job", yes: job 0 at rank 0. */
    private void takeDinerJob() throws Exception {
        firstAction();
        assertEquals(13, g.engine.getHouse().getStyleId());
        g.tap(48, 462).run(500);
        g.house().broadcastAction(133, g.house().findObjectByType(111), 0, 0);
        until(10).tap(48, 462).run(1000);
        g.tap(48, 462).run(1000);
    }

    /** Moves the clock (as time passing) to the minute of day on the given day. */
    private void clockTo(final int day, final int minute) throws Exception {
        g.world().advanceClock((day * 1440 + minute - g.world().clock()) * 1000 + 1);
        g.run(200);
    }

    /** Tomorrow (day 1) 08:45, "Go to work", the shift, its pay screen. */
    private void workFirstShift() throws Exception {
        clockTo(1, 525);
        // Past 5 the day's end is the pay screen, not a story from work.
        dice.tick = 50;
        firstAction();
        until(11);
        dice.tick = -1;
    }

    @Test
    public void h10AJobFromTheWorkplaceOrThePaper() throws Exception {
        final HouseObject paper = g.house().findObjectByType(77);
        set(g.world(), "jobOffer", (byte) 2);
        assertEquals(2, g.world().jobIndexFor(paper));
        g.house().broadcastAction(133, paper, 0, 0);
        until(10);
        assertEquals(2, Game.get(g.house(), "focusCol"));
        g.tap(272, 462).run(500);
        assertEquals(-1, g.world().jobOf(0));
        takeDinerJob();
        assertEquals(0, g.world().jobOf(0));
        assertEquals(0, g.world().rankOf(0));
        // The new job's day is its day off; the schedule tab reads the same job.
        assertEquals(8, g.world().workStatusOf(0) & 8);
        assertEquals(1110, g.world().getJobNameId(g.world().jobOf(0)));
    }

    @Test
    public void h10AShiftInTheWindowPaysAndMovesTheClock() throws Exception {
        takeDinerJob();
        clockTo(1, 400);
        assertFalse(has(actionsMenu(), 327));
        clockTo(1, 525);
        assertTrue(has(actionsMenu(), 327));
        final int hygiene = g.world().getNeedValue(3);
        workFirstShift();
        assertEquals(1440 + 17 * 60, g.world().clock(), 1);
        assertEquals(760, g.world().getMoney());
        assertTrue(g.world().getNeedValue(3) < hygiene);
        // A roll of 15 or more after the pay screen gives no chance card.
        dice.tick = 50;
        g.tap(48, 462).run(1000);
        assertEquals(5, g.state());
        assertEquals(760, g.world().getMoney());
    }

    @Test
    public void h10ThreeMissedShiftsFireTheSim() throws Exception {
        takeDinerJob();
        clockTo(1, 720);
        assertEquals(1, (short) Game.get(g.world(), "shiftsSkipped"));
        assertEquals(0, g.world().jobOf(0));
        g.tap(48, 462).run(500);
        clockTo(3, 720);
        assertEquals(0, g.world().jobOf(0));
        g.tap(48, 462).run(500);
        clockTo(4, 720);
        assertEquals(-1, g.world().jobOf(0));
    }

    @Test
    public void h10PromotionAfterTenShiftsWithTheRanksSkill() throws Exception {
        takeDinerJob();
        // Rank 1 of the diner needs 10 shifts at rank 0 and cooking 2.
        set(g.world(), "shiftsWorked", (short) 9);
        g.world().applyCheat(14);
        g.world().applyCheat(14);
        workFirstShift();
        g.tap(48, 462).run(1000);
        assertEquals(10, g.state());
        g.tap(48, 462).run(1000);
        assertEquals(1, g.world().rankOf(0));
        assertTrue((Boolean) Game.get(g.house(), "messageOpen"));
    }

    @Test
    public void h10AChanceCardAfterAShiftAppliesTheRolledOutcome() throws Exception {
        takeDinerJob();
        workFirstShift();
        dice.tick = 10;
        g.tap(48, 462).run(1000);
        // A notification scene that came up on the way is closed first.
        for (int i = 0; i < 3 && g.state() == 19; i++) {
            g.tap(48, 462).run(1000);
        }
        assertEquals(18, g.state());
        // Card 3 at a roll of 10: the left answer gives outcome 0 (a job item), the right one
        // outcome 2 (fired).
        final int item = g.world().itemCount(21);
        g.tap(48, 462).run(500);
        assertEquals(item + 1, g.world().itemCount(21));
        g.tap(48, 462).run(500);
        assertEquals(5, g.state());
    }

    @Test
    public void h11SleepInBedSkipsToTheWakeTime() throws Exception {
        g.world().addToNeed(1, -70 << 16);
        g.run(3000);
        dismiss();
        final int wake = g.world().getWakeTime(0);
        // Ordered again if a chat with Sam takes the sim off the bed.
        for (int i = 0; i < 3 && g.world().clock() < wake - 15; i++) {
            g.house().broadcastAction(121, g.house().findObjectByType(60), 0, 0);
            g.runOk(20000);
        }
        assertTrue(g.world().clock() >= wake - 15);
        // Rested to full at the wake time, less what the minutes since have taken.
        assertEquals(100 << 16, g.world().getNeedValue(1), 5 << 16);
    }

    @Test
    public void shiftWindowFlagsAroundTheShift() throws Exception {
        final SimAgent w = g.world();
        assertEquals(8, w.workStatusAt(0, 1440 + 540) & 15);
        w.setJob(0, 0);
        final int day1 = 1440;
        assertEquals(8 | 0x10, w.workStatusAt(0, day1 + 300));
        assertEquals(0x10, w.workStatusAt(0, day1 + 470) & 0x10);
        assertEquals(1, w.workStatusAt(0, day1 + 515));
        assertEquals(2, w.workStatusAt(0, day1 + 540));
        assertEquals(4, w.workStatusAt(0, day1 + 700));
        assertEquals(8, w.workStatusAt(0, day1 + 1020));
        // Day 5 is not in the rank's day mask.
        assertEquals(8, w.workStatusAt(0, 5 * 1440 + 700) & 15);
    }

    @Test
    public void payForgivesASkipEveryThirdShiftAndThreeSkipsFire() throws Exception {
        final SimAgent w = g.world();
        w.setJob(0, 0);
        w.skipWork();
        w.skipWork();
        assertEquals(60, w.doWorkShift());
        assertEquals(2, (short) Game.get(w, "shiftsSkipped"));
        w.doWorkShift();
        assertEquals(1, (short) Game.get(w, "shiftsSkipped"));
        w.doWorkShift();
        assertEquals(880, w.getMoney());
        w.skipWork();
        assertEquals(0, w.jobOf(0));
        w.skipWork();
        assertEquals(-1, w.jobOf(0));
    }

    @Test
    public void promotionNeedsTenShiftsAndTheGate() throws Exception {
        final SimAgent w = g.world();
        w.setJob(1, 0);
        for (int i = 0; i < 10; i++) {
            w.doWorkShift();
        }
        assertFalse(w.canPromote());
        w.applyCheat(18);
        w.applyCheat(18);
        assertTrue(w.canPromote());
        w.setJob(1, 2);
        assertFalse(w.canPromote());
    }

    @Test
    public void wakeTimeFollowsEnergyAndComesBeforeTheShift() throws Exception {
        final SimAgent w = g.world();
        w.addToNeed(1, -100 << 16);
        assertEquals(w.clock() + 600, w.getWakeTime(0));
        w.addToNeed(1, 50 << 16);
        assertEquals(w.clock() + 300, w.getWakeTime(0));
        w.addToNeed(1, -50 << 16);
        w.setJob(1, 0);
        w.advanceClock((1440 + 22 * 60 - w.clock()) * 1000 + 1);
        // The next shift is day 2 at 08:00: the sim wakes an hour before it, not after 600 min.
        assertEquals(2 * 1440 + 7 * 60, w.getWakeTime(0));
    }
}
