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
import com.ea.sdksdk.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu jobs, from the launch, by the keys and taps a player uses. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private static GameDriver mainList() {
        final GameDriver game = new GameDriver();
        game.until("nextState", 7);
        game.frames(50);
        return game;
    }

    /** Moves down the main list (Play, Gallery, Options, Help, Quit) and selects. */
    private static GameDriver open(final int item) {
        final GameDriver game = mainList();
        keys(game, item, KEYCODE_DPAD_DOWN);
        keys(game, 1, KEYCODE_DPAD_CENTER);
        return game;
    }

    private static void keys(final GameDriver game, final int times, final int... codes) {
        for (int i = 0; i < times; i++) {
            for (int code : codes) {
                game.key(code);
            }
            game.frames(30);
        }
    }

    @Test
    public void launchesThroughTheIntroToTheMainListWithMusic() {
        final GameDriver game = mainList();
        assertEquals(7, game.state("nextState"));
        assertEquals(com.gta.myworld.R.raw.menu, GameDriver.get(BaseSound.getInstance(), "playingId"));
    }

    /** Play, the first slot, the editor, a persona, five traits, the name "AB", then yes. */
    private static GameDriver newGame() {
        final GameDriver game = open(0);
        assertEquals(14, game.state("nextState"));
        keys(game, 4, KEYCODE_DPAD_CENTER);
        assertEquals(12, game.state("nextState"));
        keys(game, 5, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN);
        assertEquals(19, game.state("nextState"));
        keys(game, 2, KEYCODE_DPAD_CENTER);
        assertEquals(13, game.state("nextState"));
        game.tap(57, 108);
        game.tap(108, 108);
        keys(game, 1, KEYCODE_DPAD_CENTER);
        assertEquals(17, game.state("nextState"));
        keys(game, 1, KEYCODE_DPAD_CENTER);
        game.frames(100);
        return game;
    }

    @Test
    public void makesANewSimUpToTheHouse() {
        final GameDriver game = newGame();
        assertTrue(game.engine().isSlotUnlockedAt(0));
        assertTrue(game.engine().getScene() instanceof GameScreen);
    }

    /** After a new game, a restart opens the used first slot. */
    private static GameDriver usedSlot() {
        newGame();
        final GameDriver game = open(0);
        keys(game, 1, KEYCODE_DPAD_CENTER);
        assertEquals(21, game.state("nextState"));
        return game;
    }

    @Test
    public void continuesASavedGame() {
        final GameDriver game = usedSlot();
        game.tap(48, 462);
        game.frames(100);
        assertTrue(game.engine().getScene() instanceof GameScreen);
    }

    @Test
    public void deletesASavedGameForGood() {
        final GameDriver game = usedSlot();
        game.tap(272, 462);
        assertEquals(14, game.state("nextState"));
        assertFalse(game.engine().isSlotUnlockedAt(0));
        assertFalse(mainList().engine().isSlotUnlockedAt(0));
    }

    @Test
    public void showsTheGalleryOfDreams() {
        assertEquals(8, open(1).state("nextState"));
    }

    @Test
    public void keepsTheSoundOptionAfterARestart() {
        final GameDriver game = open(2);
        assertEquals(0, game.engine().getMenuType());
        keys(game, 1, KEYCODE_DPAD_CENTER);
        assertFalse(BaseSound.getInstance().isEnabled());
        assertEquals(-1, GameDriver.get(BaseSound.getInstance(), "playingId"));
        mainList();
        assertFalse(BaseSound.getInstance().isEnabled());
    }

    @Test
    public void opensTheAboutPageFromHelp() {
        final GameDriver game = open(3);
        assertEquals(3, game.engine().getMenuType());
        keys(game, 1, KEYCODE_DPAD_CENTER);
        assertEquals(4, game.engine().getMenuType());
        keys(game, 1, KEYCODE_BACK);
        assertEquals(3, game.engine().getMenuType());
    }

    @Test
    public void quitsAfterTheConfirmation() {
        final GameDriver game = open(4);
        assertEquals(18, game.state("nextState"));
        game.tap(48, 462);
        game.frames(50);
        assertTrue(game.midlet.isFinishing());
    }

    @Test
    public void togglesTheCheatStateByItsKeys() {
        final GameDriver game = mainList();
        keys(game, 1, KEYCODE_STAR, KEYCODE_STAR, KEYCODE_4, KEYCODE_6, KEYCODE_7, KEYCODE_3);
        assertTrue(game.engine().cheatActive);
    }
}
