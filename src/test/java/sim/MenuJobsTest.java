/*
 * Launches the app in a fresh Game for each scenario and walks the menus with key presses and
 * taps, reading the menu scene's menuState through game.scene and the engine's menu type. mainList
 * waits for menuState 7, the main list; open moves down it and selects; keys repeats a group of
 * key codes with a run after each round. Saved slots and the sound setting are checked again from
 * a second Game, so they must outlast the first one.
 */
package sim;

import static android.view.KeyEvent.KEYCODE_3;
import static android.view.KeyEvent.KEYCODE_4;
import static android.view.KeyEvent.KEYCODE_6;
import static android.view.KeyEvent.KEYCODE_7;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_STAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdksdk.BaseSound;
import com.ea.sdksdk.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu jobs, from the launch, by the keys and taps a player uses. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private static Game mainList() throws Exception {
        final Game game = new Game();
        // Blocks until the scene's menuState reaches 7, then lets the list settle for two seconds.
        game.until("menuState", 7);
        game.run(2000);
        return game;
    }

    /** Moves down the main list (Play, Gallery, Options, Help, Quit) and selects. */
    private static Game open(final int item) throws Exception {
        final Game game = mainList();
        // For example, open(2) sends DOWN twice and CENTER once, reaching Options.
        keys(game, item, KEYCODE_DPAD_DOWN);
        keys(game, 1, KEYCODE_DPAD_CENTER);
        return game;
    }

    private static void keys(final Game game, final int times, final int... codes) throws Exception {
        // Each round sends all codes in order and then runs 1200 ms; keys(game, 5, CENTER, DOWN)
        // makes five center-then-down rounds.
        for (int i = 0; i < times; i++) {
            for (int code : codes) {
                game.key(code);
            }
            game.run(1200);
        }
    }

    @Test
    public void launchesThroughTheIntroToTheMainListWithMusic() throws Exception {
        final Game game = mainList();
        assertEquals(7, game.scene("menuState"));
        assertEquals(com.gta.myworld.R.raw.menu, Game.get(BaseSound.getInstance(), "playingId"));
    }

    @Test
    public void theLoadersThreadEndsWithTheLoad() throws Exception {
        final Game game = new Game();
        game.until("menuState", 1);
        // The loader thread is read as soon as menuState is 1 and joined, for up to 3 s, once
        // state 6 is reached, so it must finish on its own.
        final Thread loader = (Thread) game.scene("thread");
        game.until("menuState", 6);
        loader.join(3000);
        assertFalse(loader.isAlive());
    }

    /** Play, the first slot, the editor, a persona, five traits, the name "AB", then yes. */
    private static Game newGame() throws Exception {
        final Game game = open(0);
        assertEquals(14, game.scene("menuState"));
        // Four centers from state 14 reach 12, five select-and-down rounds 19, two centers 13,
        // where the taps at (57, 108) and (108, 108) enter the two letters.
        keys(game, 4, KEYCODE_DPAD_CENTER);
        assertEquals(12, game.scene("menuState"));
        keys(game, 5, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN);
        assertEquals(19, game.scene("menuState"));
        keys(game, 2, KEYCODE_DPAD_CENTER);
        assertEquals(13, game.scene("menuState"));
        game.tap(57, 108);
        game.tap(108, 108);
        keys(game, 1, KEYCODE_DPAD_CENTER);
        assertEquals(17, game.scene("menuState"));
        keys(game, 1, KEYCODE_DPAD_CENTER);
        // Four seconds for the house to load before the caller checks the scene.
        game.run(4000);
        return game;
    }

    @Test
    public void makesANewSimUpToTheHouse() throws Exception {
        final Game game = newGame();
        assertTrue(game.engine.isSlotUnlockedAt(0));
        assertTrue(game.engine.getScene() instanceof GameScreen);
        // The loading screen draws its progress (states 2 and 3) from the scene's loadState, which
        // the house's load advances.
        assertTrue(game.engine.getScene().loadState >= 2);
    }

    /** After a new game, a restart opens the used first slot. */
    private static Game usedSlot() throws Exception {
        // The returned Game is dropped; only the saved first slot it leaves is used by the new
        // launch below.
        newGame();
        final Game game = open(0);
        keys(game, 1, KEYCODE_DPAD_CENTER);
        // With the slot in use, selecting it gives state 21 instead of the editor's 14.
        assertEquals(21, game.scene("menuState"));
        return game;
    }

    @Test
    public void continuesASavedGame() throws Exception {
        final Game game = usedSlot();
        // OK on the used slot continues the saved game.
        game.tap(48, 462);
        game.run(4000);
        assertTrue(game.engine.getScene() instanceof GameScreen);
    }

    @Test
    public void deletesASavedGameForGood() throws Exception {
        final Game game = usedSlot();
        // The tap at (272, 462) deletes the slot and returns the list to state 14.
        game.tap(272, 462).run(1000);
        assertEquals(14, game.scene("menuState"));
        assertFalse(game.engine.isSlotUnlockedAt(0));
        // A fresh launch still finds the slot locked, so the deletion was stored.
        assertFalse(mainList().engine.isSlotUnlockedAt(0));
    }

    @Test
    public void showsTheGalleryOfDreams() throws Exception {
        assertEquals(8, open(1).scene("menuState"));
    }

    @Test
    public void keepsTheSoundOptionAfterARestart() throws Exception {
        final Game game = open(2);
        // Options is menu type 0; one center switches sound off and stops the playing track,
        // leaving playingId at -1.
        assertEquals(0, game.engine.getMenuType());
        keys(game, 1, KEYCODE_DPAD_CENTER);
        assertFalse(BaseSound.getInstance().isEnabled());
        assertEquals(-1, Game.get(BaseSound.getInstance(), "playingId"));
        // A new launch must not turn sound back on.
        mainList();
        assertFalse(BaseSound.getInstance().isEnabled());
    }

    @Test
    public void opensTheAboutPageFromHelp() throws Exception {
        final Game game = open(3);
        // Help is menu type 3; center opens type 4 and back returns to 3.
        assertEquals(3, game.engine.getMenuType());
        keys(game, 1, KEYCODE_DPAD_CENTER);
        assertEquals(4, game.engine.getMenuType());
        keys(game, 1, KEYCODE_BACK);
        assertEquals(3, game.engine.getMenuType());
    }

    @Test
    public void quitsAfterTheConfirmation() throws Exception {
        final Game game = open(4);
        assertEquals(18, game.scene("menuState"));
        // OK confirms the quit, and the activity is then finishing.
        game.tap(48, 462);
        game.run(2000);
        assertTrue(game.midlet.isFinishing());
    }

    @Test
    public void togglesTheCheatStateByItsKeys() throws Exception {
        final Game game = mainList();
        // The six keys are sent in one round, before a single 1200 ms run.
        keys(game, 1, KEYCODE_STAR, KEYCODE_STAR, KEYCODE_4, KEYCODE_6, KEYCODE_7, KEYCODE_3);
        assertTrue(game.engine.cheatActive);
    }
}
