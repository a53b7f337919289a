import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Choosing a level, the way into it, and playing it, in the running game. */
public class PlayTest {
    @BeforeClass
    public static void startOnTheMainMenu() {
        Phone.start();
        Phone.waitScreen(2, 15000);
    }

    /** Closes a hint (screen 16): fire turns its page. */
    static void toPlay() {
        // At most 5 pages are turned, then play must be on screen.
        for (int i = 0; i < 5 && Phone.screen() == 16; i++)
            Phone.press(Phone.FIRE);
        Phone.waitScreen(3, 3000);
    }

    /** From play (pause menu, its item 11) or the level select, back to the main menu. */
    static void toMainMenu() {
        if (Phone.screen() == 16)
            toPlay();
        // Item 11 of the pause menu leads to the level select, screen 15, whose right soft key
        // leaves for the main menu.
        if (Phone.screen() == 3) {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitScreen(2, 3000);
            assertEquals("the pause menu", 4, Phone.num("menu"));
            Phone.choose(11);
            Phone.waitScreen(15, 3000);
        }
        if (Phone.screen() == 15) {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitScreen(2, 3000);
        }
        assertEquals(0, Phone.num("menu"));
    }

    static int x() {
        return Phone.num("playerX") >> 8;
    }

    static int y() {
        return Phone.num("playerY") >> 8;
    }

    @Test
    public void aNewGameEntersLevelZeroThroughStoryIntroAndLoadingAndThePlayerWalksAndJumps() throws Exception {
        toMainMenu();
        // Item 5 leads to the level select, or first to the restart confirm, screen 42, when a
        // save exists.
        Phone.choose(5);
        Phone.waitScreen(15, 3000);
        assertEquals(0, Phone.num("currentLevel"));
        // Each fire moves one screen on, 15 to 20 to 5, and the last press starts the loading.
        for (int screen : new int[] {20, 5}) {
            Phone.press(Phone.FIRE);
            Phone.waitScreen(screen, 3000);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level loaded", 10000, () -> Phone.screen() == 3 && Phone.num("screenStep") == 15);
        int x = x(), floor = y();

        Phone.hold(Phone.RIGHT, 300);
        assertTrue("walked right: " + x + " -> " + x(), x() > x + 10);
        assertEquals(floor, y());

        // key 3 jumps up and to the right, over the first hint's tile (the hint shows as the jump goes
        // on) to the ledge of the platform ahead
        x = x();
        Phone.press('3');
        int top = y();
        // 30 samples 25 ms apart cover 750 ms of the jump to find its highest point.
        for (int t = 0; t < 30; t++) {
            top = Math.min(top, y());
            Phone.pause(25);
        }
        assertTrue("rose in the jump: " + top, top < floor - 10);
        // More than 22 px is more than a whole tile to the right.
        assertTrue("jumped to the right: " + x + " -> " + x(), x() > x + 22);
        assertEquals("the hint", 16, Phone.screen());
        toPlay();

        // the HUD hangs below the scene's clip, at the screen's bottom edge
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        // paint is declared on the superclass of the game screen's class, so it is looked up
        // there.
        java.lang.reflect.Method paint = Phone.game().getClass().getSuperclass().getDeclaredMethod("paint",
                javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(Phone.game(), screen.getGraphics());
        int[] pixel = new int[1];
        // The pixel at (120, 312), 8 px above the bottom edge of the 240×320 image, lies in the
        // HUD.
        screen.getRGB(pixel, 0, 1, 120, 312, 1, 1);
        assertEquals("HUD sheet 1038, frame 2", 0x204020, pixel[0] & 0xffffff);

        // the right soft key pauses, and resume returns to play
        Phone.waitFor("the ledge", 2000, () -> Phone.num("playerState") == 7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 3000);
        Phone.choose(67);
        Phone.waitScreen(3, 3000);
        int hanging = x();
        Phone.press(Phone.UP);
        Phone.waitFor("the climb onto the platform after the pause", 2000, () -> x() > hanging && Phone.num("playerState") == 0);
    }

    @Test
    public void theLevelSelectStepsUpToTheHighestUnlockedLevelAndBackLeavesForTheMenu() {
        toMainMenu();
        Phone.choose(5);
        Phone.pause(300);
        if (Phone.screen() == 42) // a save exists: the restart confirm
            Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(15, 3000);
        Phone.set("shakeTimer", 2); // levels 0-2 unlocked
        for (int key : new int[] {Phone.RIGHT, Phone.DOWN, Phone.RIGHT})
            Phone.press(key);
        // RIGHT, DOWN, RIGHT would reach level 3 without the cap at level 2.
        assertEquals("no further than the highest unlocked level", 2, Phone.num("currentLevel"));
        for (int key : new int[] {Phone.LEFT, Phone.UP, Phone.UP})
            Phone.press(key);
        // LEFT, UP, UP from level 2 stops at 0 rather than going below it.
        assertEquals(0, Phone.num("currentLevel"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("currentLevel"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 3000);
        assertEquals(0, Phone.num("menu"));
    }
}
