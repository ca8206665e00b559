/*
 * Drives a Robolectric game through build mode, the info tabs and the shop counter, then checks
 * House's price, stack and placement rules directly. JUnit makes a new instance per test, so each
 * test gets a fresh Game from the constructor: a new game, a tap at (48, 462), one second of play
 * and a later dream. Private GameScreen fields are read by name through Game.get, and private
 * methods are invoked by reflection. Renaming buildPhase, infoTab, messageOpen, runAction or
 * setShopAmount therefore breaks these tests. Every money assertion starts from 700.
 */
package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdksdk.Game;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The jobs H6-H8 from a new game (build and buy, the info tabs, the shop counter), then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class BuildTest {

    private final Game g;

    public BuildTest() throws Exception {
        g = new Game().newGame().tap(48, 462).run(1000).dreamLater();
    }

    private int get(final String field) {
        // The cast to Integer means only int-valued screen fields can be read here.
        return (Integer) Game.get(g.house(), field);
    }

    private void call(final String name, final Object arg) throws Exception {
        // Only methods with one int parameter are found; Method.invoke unboxes the Integer
        // argument.
        final Method m = GameScreen.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(g.house(), arg);
    }

    /** Closes a message the game put up (a dream fulfilled, a milestone) with its OK key. */
    private void dismiss() throws Exception {
        // At most three taps with 500 ms each, so a chain of messages is closed and a message that
        // stays up cannot loop forever.
        for (int i = 0; i < 3 && (Boolean) Game.get(g.house(), "messageOpen"); i++) {
            g.tap(48, 462).run(500);
        }
    }

    private HouseObject object(final int type) {
        return g.house().findObjectByType(type);
    }

    /** The computer's "Buy furniture" (action 104) opens the catalogue, as a tap on it does. */
    private void catalogue() throws Exception {
        g.house().broadcastAction(104, object(71), 0, 0);
        // The long run lets the action finish before state 7 and build phase 2 are checked.
        g.run(8000);
        assertEquals(7, g.state());
        assertEquals(2, get("buildPhase"));
    }

    @Test
    public void h6BuyPlaceRotateAndSellInBuildMode() throws Exception {
        catalogue();
        // The second row is the bed (300): a tap on it buys it, then the first marker is the spot.
        g.tap(160, 117).run(1500);
        // Build phase 4 follows the buy; the first type-10 object is then selected, and OK is
        // tapped twice to place the bed on it.
        assertEquals(4, get("buildPhase"));
        final HouseObject spot = g.house().findObjectByType(10);
        g.house().selectUnit(spot);
        g.tap(48, 462).run(800).tap(48, 462).run(3000);
        // 700 less the bed's price of 300 leaves 400.
        assertEquals(400, g.world().getMoney());
        dismiss();
        assertEquals(1, get("buildPhase"));
        HouseObject bed = null;
        for (HouseObject o : g.house().getObjects()) {
            // Keeps the last type-60 object at the marker's exact position, the newly placed bed;
            // it stays null if none matches.
            bed = o.getType() == 60 && o.getPosX() == spot.getPosX() && o.getPosY() == spot.getPosY() ? o : bed;
        }
        // Rotate (326), then sell (324, confirmed): the sell price comes back.
        g.house().selectUnit(bed);
        final int facing = bed.getDirection();
        call("runAction", 326);
        assertNotEquals(facing, bed.getDirection());
        g.house().selectUnit(bed);
        call("runAction", 324);
        g.tap(48, 462).run(500);
        // 400 plus the sell price of 150 gives 550.
        assertEquals(550, g.world().getMoney());
    }

    @Test
    public void h6TheUpgradeTakesItsCostOnceTheMilestoneAllows() throws Exception {
        g.world().addMoney(1000);
        // The cost reads 0 until flag 16 is added; after that it is 1000, as the rules test shows.
        assertEquals(0, g.engine.getHouse().getUpgradeCost());
        g.world().addFlag(16);
        dismiss();
        g.house().broadcastAction(108, object(71), 0, 0);
        // Polls every 500 ms for 16 rounds at most, closing messages, until build phase 10 comes
        // up.
        for (int t = 0; t < 16 && get("buildPhase") != 10; t++) {
            g.run(500);
            dismiss();
        }
        assertEquals(10, get("buildPhase"));
        g.tap(48, 462).run(500);
        // 700 plus the 1000 added, less the 1000 cost, leaves 700.
        assertEquals(700, g.world().getMoney());
        assertEquals(1, g.engine.getHouse().getUpgradeLevel());
        // The house loads again at its new stage.
        for (int t = 0; t < 40 && g.state() != 5; t++) {
            g.run(500);
        }
        // Up to 20 s are allowed for the reload to reach state 5.
        assertEquals(5, g.state());
    }

    @Test
    public void h7EachTabShowsItsList() throws Exception {
        g.world().addItemCount(11, 3);
        g.world().applyCheat(12);
        final int[] actions = {116, 115, 117, 118, 119, 120, 122};
        final int[] tabs = {0, 1, 2, 3, 4, 5, 6};
        // -1 skips the row check for that tab; the people tab must list every known sim.
        final int[] rows = {g.world().getKnownSimCount(), -1, -1, 4, 6, -1, 1};
        for (int i = 0; i < actions.length; i++) {
            dismiss();
            call("runAction", actions[i]);
            g.run(300);
            assertEquals(8, g.state());
            assertEquals(tabs[i], get("infoTab"));
            if (rows[i] >= 0) {
                assertEquals(rows[i], g.house().getItemCount());
            }
            // Back from each tab must return to state 5 before the next action runs.
            g.key(android.view.KeyEvent.KEYCODE_BACK).run(500);
            assertEquals(5, g.state());
        }
        // The people tab's select opens the chosen sim; back returns to the list.
        dismiss();
        call("runAction", 116);
        // DPAD_CENTER on the people tab opens the first sim as tab 9, with known sim 0 selected.
        g.run(300).key(android.view.KeyEvent.KEYCODE_DPAD_CENTER).run(300);
        assertEquals(9, get("infoTab"));
        assertEquals(g.world().getKnownSim(0), g.house().getSelectedSlotId());
        g.key(android.view.KeyEvent.KEYCODE_BACK).run(500);
        assertEquals(0, get("infoTab"));
    }

    @Test
    public void h8TheShopCounterBuysAndSellsByQuantity() throws Exception {
        // Starting the action of a new type-112 actor must bring up the shop screen, state 17.
        g.house().startObjectAction(g.house().createActor(112, 0, 0, 0, -1));
        g.run(300);
        assertEquals(17, g.state());
        final int item = g.engine.getHouse().getShopItem(112, 0);
        // The amount is signed: 3 buys three of the counter's first item, then -2 sells two and
        // leaves 1.
        call("setShopAmount", 3);
        g.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER).run(300);
        assertEquals(3, g.world().itemCount(item));
        dismiss();
        // Only the buy has run so far, so the money is 700 less three times the item's buy price.
        assertEquals(700 - 3 * g.engine.getHouse().getItemBuyPrice(item), g.world().getMoney());
        call("setShopAmount", -2);
        g.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER).run(300);
        assertEquals(1, g.world().itemCount(item));
    }

    @Test
    public void catalogueMessagesForMoneyAndStage() throws Exception {
        // Leaves 50, below the bed's 300, so tapping the bed gives build phase 7 rather than a
        // purchase, and OK returns to phase 2.
        g.world().addMoney(-650);
        catalogue();
        g.tap(160, 117).run(800);
        assertEquals(7, get("buildPhase"));
        assertEquals(50, g.world().getMoney());
        g.tap(48, 462).run(500);
        assertEquals(2, get("buildPhase"));
    }

    @Test
    public void placementAndRotationFollowTheFloorAndWalls() throws Exception {
        final House h = g.engine.getHouse();
        final HouseObject bed = object(60);
        final int col = h.toGridColumn(bed.getPosX());
        final int row = h.toGridRow(bed.getPosY());
        // The bed's own tiles are taken; lifted off them, its spot allows at least one facing.
        assertEquals(0, h.getRotationMask(60, col, row));
        bed.setFootprintOccupancy(false);
        assertNotEquals(0, h.getRotationMask(60, col, row));
        bed.setFootprintOccupancy(true);
        // The markers in the home give the 1x1 furniture its spots; one lies in the bed's way.
        assertEquals(3, h.placeStandMarkers(60));
        g.house().updateObjects();
    }

    @Test
    public void pricesRefundsUpgradeCostsAndStacks() throws Exception {
        final House h = g.engine.getHouse();
        assertEquals(300, h.getObjectPrice(60));
        // For the 300 bed the sell price is 150.
        assertEquals(150, h.getObjectSellPrice(60));
        assertEquals(0, h.getUpgradeCost());
        g.world().addFlag(16);
        assertEquals(1000, h.getUpgradeCost());
        // Adding 5 of item 0 is capped at its max stack, which is 1.
        g.world().addItemCount(0, 5);
        assertEquals(h.getItemMaxStack(0), g.world().itemCount(0));
        assertEquals(1, h.getItemMaxStack(0));
        assertFalse(h.isMaxUpgrade());
        assertTrue(h.isAllowedAtStage(60));
    }
}
