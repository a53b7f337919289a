import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The SMS purchases: every way into the offer (screen 35), the send (36) and its answer. In the
 * emulator the billing SMS is never sent, so each offer ends on the failure screen (45) with
 * nothing granted; only the paid test lets one message through (its own org.microemu.cldc.sms.Connection).
 */
public class ShopTest {
    @BeforeClass
    public static void startOnTheMainMenu() {
        Phone.start();
        Phone.waitScreen(2, 15000);
    }

    /**
     * No saved game, three lives, nothing bought, the main menu. (The JDK compiles a method called
     * by reflection more than 15 times into a class that MicroEmulator's class loader refuses, so
     * no game method is called more often than that in this class.)
     */
    @Before
    public void freshStart() {
        Phone.call("writeStore", 1, null);
        Phone.set("confirmRestart", false);
        Phone.set("GameState.skillPoints", 3);
        Phone.set("GameState.experience", 0);
        Phone.set("GameState.coins", 0);
        Phone.set("GameState.currentLevel", 0);
        Phone.set("GameState.selectedIndex", 0);
        // The game's own arrays are filled in place, so the game sees the reset without any
        // reassignment.
        Arrays.fill((boolean[]) Phone.get("GameState.purchaseFlags"), false);
        Arrays.fill((boolean[]) Phone.get("GameState.levelCleared"), false);
        Phone.set("menu", 0);
        Phone.set("menuIndex", 0);
        // menu and menuIndex are set first because getSpriteLeft(2) builds the main menu from
        // them.
        Phone.call("getSpriteLeft", 2);
        Phone.waitScreen(2, 3000);
        Phone.pause(200);
    }

    /** What a purchase can grant: lives, bought points and upgrades, coins, flags, skill points, charges. */
    static String rewards() {
        // Every grantable field goes into one string, so a before/after equality catches a change
        // to any of them.
        return "lives " + Phone.num("GameState.skillPoints") + " points bought " + Phone.num("GameState.experience")
                + " coins " + Phone.num("GameState.coins") + " upgrades " + Phone.num("GameState.currentLevel")
                + " flags " + Arrays.toString((boolean[]) Phone.get("GameState.purchaseFlags"))
                + " invincible " + Arrays.toString((boolean[]) Phone.get("GameState.levelCleared"))
                + " skill points " + Phone.num("betAmount2")
                + " charges " + Arrays.toString((short[]) Phone.get("abilityCharges"));
    }

    static void key(int code, int screen) {
        Phone.press(code);
        Phone.waitScreen(screen, 3000);
        Phone.pause(100);
    }

    /** The main menu's new game (the level start saves the game, so continue may stand before it). */
    static void newGame() {
        // Continue takes row 0 only when a save exists; DOWN then lands on new game.
        if (Phone.menuItems()[0] == 0)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level select or the restart confirm", 3000, () -> Phone.screen() == 15 || Phone.screen() == 42);
        // The restart confirm appears only over an existing save, and SOFT_LEFT accepts it.
        if (Phone.screen() == 42)
            key(Phone.SOFT_LEFT, 15);
    }

    /** New game, then the level select with levels up to the given one open, and play it. */
    static void play(int level) {
        newGame();
        // shakeTimer opens the levels up to the given one. Each RIGHT then moves currentLevel by
        // one.
        Phone.set("shakeTimer", level);
        for (int i = 0; i < level; i++)
            Phone.press(Phone.RIGHT);
        assertEquals(level, Phone.num("currentLevel"));
        enterTheLevel();
    }

    /** Fire on the level select, then through its story and intro until the level plays. */
    static void enterTheLevel() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level to start", 15000, () -> {
            // Fire is pressed on every poll while the story (20) or intro (5) shows, because their
            // page count is not fixed; the wait ends on screen 3.
            if (Phone.screen() == 20 || Phone.screen() == 5)
                Phone.press(Phone.FIRE);
            return Phone.screen() == 3;
        });
        Phone.pause(300);
    }

    /** The offer of the given flow, with its text and title, its backgrounds and both soft keys. */
    static void assertOffer(int flow, int text) {
        Phone.waitScreen(35, 3000);
        assertEquals(flow, Phone.num("GameState.sentCount"));
        assertEquals(text, Phone.num("GameState.lastLevel"));
        // These two flags are the soft keys: adEnabled for confirm, showBottomText for back.
        assertTrue("confirm is offered", (Boolean) Phone.get("adEnabled"));
        assertTrue("back is offered", (Boolean) Phone.get("showBottomText"));
        assertNotNull("/l0.png", Phone.get("menuBackground"));
        assertNotNull("/l1.png", Phone.get("frameImage"));
    }

    /** Confirms the offer: the sending screen, then the failure screen, with nothing granted. */
    static void confirmUnpaid() {
        String before = rewards();
        key(Phone.SOFT_LEFT, 36);
        Phone.waitScreen(45, 3000);
        assertEquals("the failure text", 7, Phone.num("GameState.lastLevel"));
        assertFalse("only back on the failure screen", (Boolean) Phone.get("adEnabled"));
        assertEquals(before, rewards());
    }

    @Test
    public void theShopInThePauseMenuOffersItsRowsAndReturnsThere() {
        play(0);
        key(Phone.SOFT_RIGHT, 2);
        assertEquals(4, Phone.num("menu"));
        assertEquals(312, Phone.menuItems()[0]);
        key(Phone.FIRE, 38);
        // Shop row 1 leads to flow 4 and row 2 to flow 5.
        assertEquals(1, Phone.num("difficulty4"));
        key(Phone.SOFT_LEFT, 35);
        assertOffer(4, 4);
        key(Phone.SOFT_RIGHT, 38);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.num("difficulty4"));
        key(Phone.SOFT_LEFT, 35);
        assertOffer(5, 5);
        confirmUnpaid();
        key(Phone.SOFT_RIGHT, 38);
        key(Phone.SOFT_RIGHT, 2);
        assertEquals(4, Phone.num("menu"));

        // two upgrades bought: the shop refuses a third
        Phone.set("GameState.currentLevel", 2);
        key(Phone.FIRE, 38);
        Phone.press(Phone.SOFT_LEFT);
        Phone.pause(300);
        assertEquals(38, Phone.screen());
        Phone.set("GameState.currentLevel", 0);
    }

    @Test
    public void theLevelSelectAsksForTheOpenLevelPurchaseAndForARevive() {
        newGame();
        Phone.set("shakeTimer", 2);
        Phone.press(Phone.RIGHT);
        key(Phone.FIRE, 35);
        assertOffer(2, 0);
        confirmUnpaid();
        key(Phone.SOFT_RIGHT, 15);
        assertEquals(1, Phone.num("currentLevel"));

        // no lives left: any level but the first asks for a revive, and back stays on the level select
        Phone.set("GameState.skillPoints", -1);
        Phone.press(Phone.RIGHT);
        key(Phone.FIRE, 35);
        assertOffer(1, 1);
        key(Phone.SOFT_RIGHT, 15);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        key(Phone.FIRE, 20);
    }

    /** Plays level 2 on its last life, leaves it once through the pause menu, plays it again and loses it. */
    static void loseTheLastLife() {
        // Zero lives means that losing this one drops the count to -1, which brings up the revive
        // offer.
        Phone.set("GameState.skillPoints", 0);
        play(2);
        key(Phone.SOFT_RIGHT, 2);
        Phone.choose(11);
        Phone.waitScreen(15, 3000);
        enterTheLevel();
        // Health 1 lets the single applyDamage call end the life.
        Phone.set("playerHealth", 1);
        Phone.call("applyDamage", 7, -1, 3);
        assertOffer(1, 1);
        assertEquals(-1, Phone.num("GameState.skillPoints"));
    }

    @Test
    public void losingTheLastLifeOffersARevive() {
        loseTheLastLife();
        key(Phone.SOFT_RIGHT, 46);
        assertEquals(0, Phone.num("menuRow"));
        key(Phone.SOFT_LEFT, 35);
        assertOffer(1, 1);
        confirmUnpaid();
        key(Phone.SOFT_RIGHT, 15);
    }

    @Test
    public void theTipScreenRestartsFromTheFirstLevelOrGoesToTheMenu() {
        loseTheLastLife();
        key(Phone.SOFT_RIGHT, 46);
        Phone.press(Phone.UP);
        assertEquals("up from the first row wraps", 2, Phone.num("menuRow"));
        key(Phone.SOFT_LEFT, 2);

        loseTheLastLife();
        key(Phone.SOFT_RIGHT, 46);
        Phone.press(Phone.DOWN);
        assertEquals("the tip screen keeps its row; down from the last wraps", 0, Phone.num("menuRow"));
        Phone.press(Phone.DOWN);
        // the same key press that restarts also passes the intro of level 0: the level loads
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level 0 to start", 15000, () -> Phone.screen() == 3);
        assertEquals(0, Phone.num("currentLevel"));
        assertEquals(0, Phone.num("shakeTimer"));
        assertNotNull("progress saved", Phone.call("readStore", 1));
    }

    @Test
    public void theRestartConfirmStartsANewGameOrGoesBack() {
        Phone.set("shakeTimer", 5);
        Phone.set("currentLevel", 3);
        // confirmRestart brings up screen 42 even without a save, and SOFT_RIGHT returns to the
        // main menu without resetting anything.
        Phone.set("confirmRestart", true);
        key(Phone.FIRE, 42);
        key(Phone.SOFT_RIGHT, 2);
        Phone.set("confirmRestart", true);
        key(Phone.FIRE, 42);
        key(Phone.SOFT_LEFT, 15);
        assertEquals(0, Phone.num("shakeTimer"));
        assertEquals(0, Phone.num("currentLevel"));
    }

    @Test
    public void aWeaponPickupOffersTheExtremeGearOnce() {
        play(3);
        // level 3 holds the weapon that opens the offer just behind the start
        Phone.hold(Phone.LEFT, 300);
        assertOffer(5, 5);
        assertEquals(12, Phone.num("GameState.selectedIndex"));
        confirmUnpaid();
        Phone.press(Phone.SOFT_RIGHT);
        // Once the offer is refused, the weapon is still picked up (currentWeapon 2) while
        // purchase flag 2 stays false.
        Phone.waitFor("the pickup taken as a plain weapon", 3000, () -> Phone.num("currentWeapon") == 2);
        assertFalse(((boolean[]) Phone.get("GameState.purchaseFlags"))[2]);
    }

    @Test
    public void aPaidReviveFromTheLevelSelectGrantsExactlyItsRewardKeepsItAndReturnsThere() {
        loseTheLastLife();
        key(Phone.SOFT_RIGHT, 46);
        // Row 2 of the tip screen leads to the main menu.
        while (Phone.num("menuRow") != 2)
            Phone.press(Phone.DOWN);
        key(Phone.SOFT_LEFT, 2);
        assertEquals("the main menu, not the pause menu", 0, Phone.num("menu"));
        assertEquals("continue", 0, Phone.menuItems()[0]);
        key(Phone.FIRE, 15);
        assertEquals(2, Phone.num("currentLevel"));
        key(Phone.FIRE, 35);
        assertOffer(1, 1);

        int points = Phone.num("betAmount2");
        // Only lives, points bought and skill points (plus 3) may change, and every other field
        // must stay as it was.
        String expected = rewards().replace("lives -1", "lives 65535").replace("points bought 0", "points bought 3")
                .replace("skill points " + points, "skill points " + (points + 3));
        // Exactly one billing SMS goes through: this one.
        Connection.acceptNext();
        key(Phone.SOFT_LEFT, 36);
        Phone.waitScreen(37, 3000);
        // The last entry is the address, a space and the text.
        assertEquals("the revive's billing codes", "sms://10086 王小明0204", Connection.sent.get(Connection.sent.size() - 1));
        assertEquals("the success text", 2, Phone.num("GameState.lastLevel"));
        assertEquals(expected, rewards());
        key(Phone.SOFT_RIGHT, 15);

        Phone.restart();
        Phone.waitScreen(2, 15000);
        // the menu's first frame reads the saved progress and, with it, record store 3
        Phone.waitFor("the lives kept in record store 3", 3000, () -> Phone.num("GameState.skillPoints") == 65535);
        assertEquals(3, Phone.num("GameState.experience"));
    }
}
