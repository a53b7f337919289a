/*
 * Checks that progress in record store 1 and lives in store 3 survive Phone.restart, read back
 * through continue, and that a new game over an existing save first asks on screen 42. The first
 * test clears level 0, gives it 40 charges and two lives, spends one skill point, then restarts.
 * The second writes a save with shakeTimer 5, declines and then confirms the new game, and shows
 * that byte 3 of the store changes only once the level is entered.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Progress in record store "1" (and lives in store 3) across a restart of the MIDlet; a new game and its restart confirm. */
public class SaveTest {
    @BeforeClass
    public static void startOnTheMainMenu() {
        Phone.start();
        Phone.waitScreen(2, 15000);
    }

    static byte[] saved() {
        // Byte 3 holds shakeTimer: after shakeTimer 5 and encodeProgress it reads 5.
        return (byte[]) Phone.call("readStore", 1);
    }

    @Test
    public void continueAfterARestartShowsTheSameLevelsBestScoresSkillsItemsAndLives() {
        Phone.set("GameState.skillPoints", 2);
        LevelEndTest.play(0);
        ((short[]) Phone.get("abilityCharges"))[5] = 40;
        LevelEndTest.reachTheExit();
        Phone.waitFor("the prompt", 5000, () -> Phone.num("screenStep") == 4);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(14, 3000);
        // Four experience points give one skill point; DOWN, RIGHT and the left soft key then
        // spend it on skill 1, giving levels {0, 1, 0, 0}.
        Phone.set("experiencePoints", 4);
        Phone.waitFor("a skill point", 3000, () -> Phone.num("betAmount2") == 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(15, 3000);
        short best = ((short[]) Phone.get("levelBestScores"))[0];

        Phone.restart();
        // Continue as item 0 of the main menu shows that a save was found.
        Phone.waitFor("continue in the main menu", 15000, () -> Phone.screen() == 2 && Phone.menuItems()[0] == 0);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(15, 3000);
        assertEquals(1, Phone.num("currentLevel"));
        assertEquals("unlocked", 1, Phone.num("shakeTimer"));
        assertEquals(best, ((short[]) Phone.get("levelBestScores"))[0]);
        assertArrayEquals(new byte[] {0, 1, 0, 0}, (byte[]) Phone.get("skillLevels"));
        assertEquals(1, Phone.num("characterLevel"));
        assertEquals("ammunition", 40, ((short[]) Phone.get("abilityCharges"))[5]);
        assertEquals("lives", 2, Phone.num("GameState.skillPoints"));
    }

    @Test
    public void aNewGameAsksFirstWhenASaveExistsAndItsConfirmStartsFromTheDefaultsWrittenAtTheLevelIntro() {
        Phone.set("shakeTimer", 5);
        Phone.call("encodeProgress");
        Phone.set("menu", 0);
        Phone.set("menuIndex", 1);
        // Rebuilds the main menu on screen 2 with menuIndex 1, where new game stands.
        Phone.call("getSpriteLeft", 2);
        Phone.waitScreen(2, 3000);
        assertEquals("new game", 5, Phone.menuItems()[Phone.num("menuIndex")]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(42, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 3000);
        assertEquals("the save is kept", 5, saved()[3]);

        Phone.press(Phone.FIRE);
        Phone.waitScreen(42, 3000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(15, 3000);
        assertEquals(0, Phone.num("shakeTimer"));
        assertEquals("written only when a level starts", 5, saved()[3]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(20, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(5, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the new progress", 3000, () -> saved()[3] == 0);
        // Bytes 4 to 31 of the new save are all zero.
        assertArrayEquals(new byte[28], java.util.Arrays.copyOfRange(saved(), 4, 32));
    }
}
