/*
 * Drives whole games through Phone's key presses and field writes to check what happens when a
 * level ends. play() walks from the main menu to a started level. The three tests then win level 0
 * by moving the player onto its exit, drain health to lose lives, and force a fatal alarm. Each
 * test checks the screens that follow, the result data and the bytes written to the record store,
 * all in one game started once before the tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** What follows a level: the won level's dialogue, tally and saved unlock; lives, the death wipe and the failed result. */
public class LevelEndTest {
    @BeforeClass
    public static void startOnTheMainMenu() {
        Phone.start();
        Phone.waitScreen(2, 15000);
    }

    /** A new game from the main menu (through the restart confirm when a save exists), then the given level started and played. */
    static void play(int level) {
        Phone.set("menu", 0);
        Phone.set("menuIndex", 0);
        Phone.call("getSpriteLeft", 2);
        Phone.waitScreen(2, 3000);
        Phone.pause(100);
        // Without a save the first item is not continue (0), so the cursor already sits on new
        // game; with a save, one press down passes continue.
        if (Phone.menuItems()[0] == 0)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // With a save, new game first asks for confirmation on screen 42, which the left soft key
        // accepts.
        if (Phone.screen() != 15) {
            Phone.waitScreen(42, 3000);
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitScreen(15, 3000);
        // shakeTimer is set to the level before the select screen, the same value a win of the
        // preceding level leaves in it, as the check of 1 after level 0 below shows.
        Phone.set("shakeTimer", level);
        for (int i = 0; i < level; i++)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Screen 20 may come before the intro, screen 5, and is passed with fire.
        Phone.waitFor("the level intro", 3000, () -> Phone.screen() == 5 || Phone.screen() == 20);
        if (Phone.screen() == 20)
            Phone.press(Phone.FIRE);
        Phone.waitScreen(5, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(3, 15000);
        assertEquals(level, Phone.num("currentLevel"));
    }

    /** On level 0, steps onto its exit tile (column 37 of levels/level00.txt, 22-pixel tiles): the level is won. */
    static void reachTheExit() {
        // With 8 fraction bits, the centre of tile 37 is 37*22+11 = 825 pixels, written as 211200.
        Phone.set("playerX", (37 * 22 + 11) << 8);
        Phone.waitScreen(16, 3000);
        // Dialogue pages are turned with fire, at most 20 presses, with a pause to let each page
        // change.
        for (int i = 0; i < 20 && Phone.screen() == 16; i++) {
            Phone.press(Phone.FIRE);
            Phone.pause(300);
        }
        Phone.waitScreen(11, 3000);
    }

    @Test
    public void aWonLevelShowsItsDialogueAndTallyUnlocksTheNextLevelAndSavesIt() {
        play(0);
        Object difficulty = Phone.get("difficultySetting");
        Phone.set("difficultySetting", 2);
        reachTheExit();
        long start = System.currentTimeMillis();
        assertTrue("a win", (Boolean) Phone.get("roundWon"));
        StringBuilder shown = new StringBuilder();
        // drawResults runs on a Graphics subclass that only collects the characters drawn, so the
        // result text can be searched while difficulty is 2.
        Phone.call("drawResults", new javax.microedition.lcdui.Graphics() {
            public void drawChar(char c, int x, int y, int anchor) {
                shown.append(c);
            }
        });
        assertTrue(shown.toString(), shown.toString().contains(" X 4"));
        Phone.set("difficultySetting", difficulty);
        assertEquals(1, Phone.num("shakeTimer"));
        // Store record 1 holds the level in byte 2, the unlocked level in byte 3 and level 0's
        // best score in bytes 4 and 5, high byte first, read unsigned: bytes 1 and 44 give 300.
        byte[] saved = (byte[]) Phone.call("readStore", 1);
        assertEquals("saved level", 1, saved[2]);
        assertEquals("saved unlocked level", 1, saved[3]);
        assertEquals("saved best score of level 0", ((short[]) Phone.get("levelBestScores"))[0], (saved[4] & 255) << 8 | saved[5] & 255);
        assertTrue(((short[]) Phone.get("levelBestScores"))[0] > 0);

        Phone.press(Phone.FIRE);
        // Fire does not leave screen 11 while the tally runs; only after screenStep reaches 4, at
        // least 2.9 s after the win, does fire lead to screen 14.
        assertEquals("the tally has not finished", 11, Phone.screen());
        Phone.waitFor("the tally's last step", 6000, () -> Phone.num("screenStep") == 4);
        assertTrue("three one-second steps", System.currentTimeMillis() - start >= 2900);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(14, 3000);
        assertArrayEquals(new String[] {"等级", "经验", "生命"}, (String[]) Phone.get("statLabels"));
    }

    @Test
    public void atZeroHealthALifeIsLostAndPlayGoesOnUntilNoLivesAreLeft() {
        play(2);
        // Lives are kept in GameState.skillPoints. Zero health costs one, play goes on at 100
        // health, and the new count appears in byte 3 of store record 3.
        int lives = Phone.num("GameState.skillPoints");
        Phone.set("playerHealth", 0);
        Phone.waitFor("a lost life", 3000, () -> Phone.num("GameState.skillPoints") == lives - 1);
        Phone.pause(300);
        assertEquals("play goes on", 3, Phone.screen());
        assertEquals("with full health", 100, Phone.num("playerHealth"));
        assertEquals(lives - 1, ((byte[]) Phone.call("readStore", 3))[3]);

        // With no lives left, zero health leads to screen 35 with lastLevel 1; skillPoints is then
        // put back to 3.
        Phone.set("GameState.skillPoints", 0);
        Phone.set("playerHealth", 0);
        Phone.waitScreen(35, 3000);
        assertEquals("the revive offer", 1, Phone.num("GameState.lastLevel"));
        Phone.set("GameState.skillPoints", 3);
    }

    @Test
    public void theAlarmPlaysTheDeathWipeAndTheFailedResultThenTheLevelIntroWithTheSavedProgress() {
        play(2);
        int lives = Phone.num("GameState.skillPoints");
        ((short[]) Phone.get("abilityCharges"))[5] = 99;
        // A fatal alarm with little time left ends play: endTimer starts the wipe, and one life is
        // taken.
        Phone.set("alarmFatal", true);
        Phone.set("alarmTimer", 50);
        Phone.set("alarmDuration", 2000);
        Phone.set("alarmActive", true);
        Phone.waitFor("the death wipe", 3000, () -> Phone.num("endTimer") > 0);
        assertEquals(lives - 1, Phone.num("GameState.skillPoints"));
        // the wipe's wave heights come from sine at angles from -232 to 404 degrees
        assertEquals(256, (Integer) Phone.call("sine", 90), 1);
        assertEquals(Phone.call("sine", 128), Phone.call("sine", -232));
        Phone.waitScreen(11, 4000);
        Phone.waitFor("the prompt", 3000, () -> Phone.num("screenStep") == 4);
        assertFalse("a loss", (Boolean) Phone.get("roundWon"));
        assertEquals("the level's gains are dropped", 0, ((short[]) Phone.get("abilityCharges"))[5]);
        // Fire after the failed result leads back to the intro of the same level.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(5, 3000);
        assertEquals(2, Phone.num("currentLevel"));
    }
}
