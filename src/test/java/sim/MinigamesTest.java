/*
 * Plays each minigame through GameScreen as a player would: an object's action starts it, message
 * boxes are closed with OK, and keys or taps are aimed from the minigame's own fields, read by
 * reflection. Each of the four play tests first loses or quits a game, then wins one. State 16 is
 * the minigame and 5 the house, and a game counts as in play when minigameStep is 1 and no message
 * is open. The last test calls SimAgent's crafting and skill methods and startMinigame directly to
 * check the difficulty fields each skill level gives.
 */
package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.anim.SpriteAnim;

import com.ea.sdksdk.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** H9: the four minigames from their objects' actions, played by keys and taps, then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class MinigamesTest {

    private final Game g;
    private final SimAgent w;

    public MinigamesTest() throws Exception {
        g = new Game().newGame().tap(48, 462).run(1000).dreamLater();
        w = g.world();
    }

    private Object f(final String name) {
        // Reads a house field by name; i casts it to Integer, so it fails on a field that is not
        // an int.
        return Game.get(g.house(), name);
    }

    private int i(final String name) {
        return (Integer) f(name);
    }

    /** Closes message boxes (OK) until the minigame is in play or the house is back. */
    private void start(final int action, final HouseObject object) throws Exception {
        g.house().broadcastAction(action, object, 0, 0);
        // At most 400 frames of 50 ms, 20 s; if time runs out it returns anyway and the caller's
        // assertions catch it.
        for (int t = 0; t < 400 && !(g.state() == 16 && i("minigameStep") == 1 && !(Boolean) f("messageOpen")); t++) {
            if ((Boolean) f("messageOpen")) {
                g.tap(48, 462);
            }
            g.run(50);
        }
    }

    private void press(final int key) throws Exception {
        // Press and release fall in separate 50 ms runs, so the game sees each of them.
        g.engine.pushKeyPress(key);
        g.run(50);
        g.engine.pushKeyRelease(key);
        g.run(50);
    }

    private void idleUntilHouse() throws Exception {
        // Up to 1200 frames of 50 ms, 60 s, for as long as the minigame scene lasts.
        for (int t = 0; t < 1200 && g.state() == 16; t++) {
            g.run(50);
        }
    }

    @Test
    public void cookingTakesTheIngredientsAndIsWonByKeepingEachPanInHeat() throws Exception {
        final HouseObject stove = g.house().findObjectByType(64);
        // One of item 20 and two each of 11 and 13: each start takes one 11 and one 13, which is
        // enough for two games and none for a third.
        w.addItemCount(20, 1);
        w.addItemCount(11, 2);
        w.addItemCount(13, 2);
        start(126, stove);
        assertEquals(0, i("minigameKind"));
        assertEquals(1, w.itemCount(11));
        assertEquals(1, w.itemCount(13));
        final int[] heat = (int[]) f("barPos");
        for (int t = 0; g.state() == 16; t++) {
            assertTrue("the minigame ends", t < 1200);
            for (int c = 0; c < i("cellCount") && i("minigameStep") == 1; c++) {
                // Each pan over 60 units of heat gets the cursor moved onto it, with key 8 while
                // highlightCell is below its index and 4 while above, at most 24 presses, then key
                // 16.
                if (heat[c] > 60 << 16) {
                    for (int k = 0; i("highlightCell") != c; k++) {
                        assertTrue("the cursor reaches pan " + c, k < 24);
                        press(i("highlightCell") < c ? 8 : 4);
                    }
                    press(16);
                }
            }
            g.run(100);
        }
        // Winning raised cooking, skill 0.
        assertTrue(w.getSkillLevel(0) > 0);
        g.run(3000);
        start(126, stove);
        // The second game is left alone until it ends, back in the house with a message box.
        idleUntilHouse();
        assertEquals(5, g.state());
        assertTrue((Boolean) f("messageOpen"));
        g.tap(48, 462).run(3000);
        // With 11 and 13 used up, the third order starts no game: state stays 5 and item 20 is
        // still 1.
        g.house().broadcastAction(126, stove, 0, 0);
        g.run(8000);
        assertEquals(5, g.state());
        assertEquals(1, w.itemCount(20));
    }

    @Test
    public void fishingIsLostWhenTheLineGoesSlackAndWonByFollowingTheFish() throws Exception {
        final HouseObject spot = g.house().findObjectByType(5);
        w.addItemCount(0, 1);
        start(135, spot);
        assertEquals(1, i("minigameKind"));
        // The bar held at the left edge lets the line go slack.
        g.engine.pushKeyPress(4);
        idleUntilHouse();
        g.engine.pushKeyRelease(4);
        assertEquals(5, g.state());
        g.tap(48, 462).run(3000);
        start(135, spot);
        int held = 0;
        // Up to 2400 frames, 120 s.
        for (int t = 0; t < 2400 && g.state() == 16; t++) {
            final int off = i("fishPhaseNext") - i("fishPhase");
            // The wanted key follows the gap between fishPhaseNext and fishPhase: 8 for a gap over
            // 8000, 4 for one under -8000, none inside that band or outside step 1.
            final int want = i("minigameStep") != 1 ? 0 : off > 8000 ? 8 : off < -8000 ? 4 : 0;
            // The key changes only when the wanted one differs, and the held one is released
            // first, so at most one of the two is down.
            if (want != held) {
                if (held != 0) {
                    g.engine.pushKeyRelease(held);
                }
                if (want != 0) {
                    g.engine.pushKeyPress(want);
                }
                held = want;
            }
            // Key 16 is pressed only with no direction held, a gap under 20000 and dragDistance
            // from 58982 up to, but not including, 1 << 16.
            if (i("dragDistance") >= 58982 && i("dragDistance") < 65536 && Math.abs(off) < 20000 && held == 0) {
                press(16);
            }
            g.run(50);
        }
        int fish = 0;
        // The catch is one of items 30 to 34, and exactly one must have been added over both
        // games.
        for (int k = 30; k <= 34; k++) {
            fish += w.itemCount(k);
        }
        assertEquals(1, fish);
        assertTrue(w.getSkillLevel(2) > 0);
    }

    @Test
    public void repairingIsLostToALeakAndWonByPluggingEachOne() throws Exception {
        final HouseObject stove = g.house().findObjectByType(64);
        w.addItemCount(1, 1);
        // Flag 256 on the stove stays set after the lost game and is cleared only by the won one.
        stove.triggerBurn();
        start(110, stove);
        assertEquals(2, i("minigameKind"));
        idleUntilHouse();
        assertTrue(stove.hasStateFlag(256));
        g.tap(48, 462).run(3000);
        start(110, stove);
        final int[][] pieces = (int[][]) f("cardPositions");
        final byte[] ends = (byte[]) f("routeBytes");
        for (int t = 0; g.state() == 16; t++) {
            assertTrue("the minigame ends", t < 1200);
            for (int p = 1; p < 24; p++) {
                // pieces[p][2] holds a track index, and a plug for that track is a piece whose
                // value is the track with bit 0x10000 set.
                final int track = pieces[p][2];
                boolean plugged = false;
                for (int q = 1; q < 24; q++) {
                    plugged |= pieces[q][2] == (track | 0x10000);
                }
                final app.anim.FrameSequencer launcher = (app.anim.FrameSequencer) f("tileSlot");
                // A tap is sent only for a track from 0 to 0xFFFF with no plug yet, while tileSlot
                // loops and the game is in step 1.
                if (track >= 0 && track < 0x10000 && !plugged && launcher.isLooping() && i("minigameStep") == 1) {
                    final int size = SpriteAnim.getWidth(637, 0) / 2 * 4 * i("columnCount");
                    // The shift binds after the addition, so this is (boardTop + boardBottom -
                    // size) / 2, the top of a board size pixels high centred between the two.
                    final int top = i("boardTop") + i("boardBottom") - size >> 1;
                    // ends[track] is the lane and the tap hits its centre: with columnCount 4 and
                    // size 400, lane 0 is at top + 50 and lane 1 at top + 150.
                    g.tap(160, top + (2 * ends[track] + 1) * size / (2 * i("columnCount")));
                }
            }
            g.run(100);
        }
        assertFalse(stove.hasStateFlag(256));
        assertTrue(w.getSkillLevel(3) > 0);
    }

    @Test
    public void cleaningIsQuitFromThePauseMenuAndWonByTappingEachStain() throws Exception {
        final HouseObject toilet = g.house().findObjectByType(61);
        w.addItemCount(2, 1);
        toilet.triggerOverflow();
        start(109, toilet);
        assertEquals(3, i("minigameKind"));
        // BACK opens the pause menu and CENTER quits, back to the house with flag 512 still set.
        g.key(KeyEvent.KEYCODE_BACK).key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(5, g.state());
        assertTrue(toilet.hasStateFlag(512));
        g.tap(48, 462).run(3000);
        start(109, toilet);
        final int[][] pieces = (int[][]) f("cardPositions");
        final int size = SpriteAnim.getWidth(610, 0) * 4;
        for (int t = 0; g.state() == 16; t++) {
            assertTrue("the minigame ends", t < 1200);
            // Pieces from index 2 whose third value is not -1 are the stains left; each is tapped
            // at its offset within the board, which is centred across viewWidth and between
            // boardTop and boardBottom, with 400 ms after each tap.
            for (int p = 2; p < 24 && i("minigameStep") == 1; p++) {
                if (pieces[p][2] != -1) {
                    g.tap(i("viewX") + (i("viewWidth") >> 1) - (size >> 1) + pieces[p][0],
                        (i("boardTop") + i("boardBottom") - size >> 1) + pieces[p][1]).run(400);
                }
            }
            g.run(100);
        }
        assertFalse(toilet.hasStateFlag(512));
        assertTrue(w.getSkillLevel(1) > 0);
    }

    @Test
    public void recipesSkillsAndDifficulty() throws Exception {
        // A recipe takes one of each ingredient, and only when all are there.
        w.addItemCount(11, 1);
        // With item 11 but no 13, recipe 0 fails and keeps the 11.
        assertFalse(w.tryCraft(0));
        assertEquals(1, w.itemCount(11));
        w.addItemCount(13, 1);
        assertTrue(w.tryCraft(0));
        assertEquals(0, w.itemCount(11) + w.itemCount(13));
        assertEquals(0, w.getCraftedRecipe());
        // A win adds the rank's bonus, never past the next whole score, and training stops at 5.
        w.trainSkill(0);
        // One win gives 0.5 (1 << 15); after three the level is 1.4, that is 1 << 16 plus 0.4 of a
        // unit.
        assertEquals(1 << 15, w.getSkillLevel(0));
        w.trainSkill(0);
        w.trainSkill(0);
        assertEquals(1 << 16, w.getSkillLevel(0) - (int) (0.4 * 65536));
        for (int k = 0; k < 40; k++) {
            // Forty wins each go far past the cap, so skill 3 reads exactly 5 units.
            w.trainSkill(3);
            w.trainSkill(1);
        }
        assertEquals(5 << 16, w.getSkillLevel(3));
        // Difficulty: more pans and lanes, a faster sway and a longer limit at higher skill.
        final HouseObject stove = g.house().findObjectByType(64);
        // At cooking skill 1.4 the stove game has two pans, the repair game at skill 5 four lanes,
        // and the cleaning game at skill 5 a bar limit of 40000 and a sway of 26214.
        g.house().startMinigame(0, stove);
        assertEquals(2, i("cellCount"));
        g.house().startMinigame(2, stove);
        assertEquals(4, i("columnCount"));
        g.house().startMinigame(3, stove);
        assertEquals(40000, i("barMax"));
        assertEquals(26214, i("wobbleAmount"));
        w.trainSkill(0);
        w.trainSkill(0);
        w.trainSkill(0);
        g.house().startMinigame(0, stove);
        // Three more cooking wins raise the pan count to three.
        assertEquals(3, i("cellCount"));
    }
}
