/*
 * Drives the main menu tree of the running game through Phone: menuSelect opens a menu, choose
 * picks an item by its id, and the right soft key goes back one level or, from the main menu,
 * opens the exit confirm. One test walks help, settings, a MIDlet pause and resume, exit, and a
 * restart that must keep the changed hint setting. The other checks the hidden continue item, the
 * cursor wrap and where the cursor lands after leaving a submenu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the menus under it, in the running game. */
public class MenuTest {
    @BeforeClass
    public static void startOnTheMainMenu() {
        Phone.start();
        Phone.waitScreen(2, 15000);
    }

    @Test
    public void helpSettingsAndExitWorkAndTheSettingsAreKeptAfterARestart() {
        Phone.call("menuSelect", 0, 0);
        // help and about, menu 3: help's text page (screen 7), and back
        Phone.choose(9);
        assertEquals(3, Phone.num("menu"));
        Phone.choose(26);
        Phone.waitScreen(7, 3000);
        String page = java.util.Arrays.toString((String[]) Phone.get("lines"));
        assertTrue(page, page.contains("游戏控制"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 3000);
        assertEquals(3, Phone.num("menu"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.num("menu"));

        // settings, menu 2: the hint option changes and back saves it
        Phone.choose(8);
        assertEquals(2, Phone.num("menu"));
        boolean hints = (Boolean) Phone.get("hintsEnabled");
        // Item 14 flips hintsEnabled, and the value is checked again after the restart below.
        Phone.choose(14);
        assertEquals(!hints, Phone.get("hintsEnabled"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.num("menu"));

        // the phone pauses and resumes the MIDlet: the game stays on its screen and runs on
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        // startApp declares a checked exception, so any exception fails the test.
        try {
            org.microemu.MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        int clock = Phone.num("gameClock");
        Phone.waitFor("frames after the resume", 3000, () -> Phone.num("gameClock") > clock);
        assertEquals(2, Phone.screen());

        // exit asks first; going back returns to the menu
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(10, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 3000);

        // A fresh game must read back the hint setting stored when settings was left.
        Phone.restart();
        Phone.waitScreen(2, 15000);
        assertEquals(!hints, Phone.get("hintsEnabled"));

        Object midlet = Phone.midlet();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(10, 3000);
        Phone.press(Phone.FIRE);
        // Quitting counts when either the MIDlet instance changes or exitRequested is set,
        // whichever the check sees first.
        Phone.waitFor("the MIDlet to quit", 5000, () -> Phone.midlet() != midlet || (Boolean) Phone.get("exitRequested"));
    }

    @Test
    public void theContinueItemIsHiddenWithoutASaveTheCursorWrapsAndBackReturnsToTheParentMenu() {
        Phone.call("menuSelect", 0, 0);
        assertEquals("no saved progress: continue (item 0) is hidden", 5, Phone.menuItems()[0]);
        Phone.press(Phone.UP);
        Phone.pause(200);
        assertEquals("up from the first item wraps to the last", Phone.menuItems().length - 1, Phone.num("menuIndex"));

        // encodeProgress makes saved progress exist and initMenu rebuilds the lists, so continue
        // (0) now leads the main menu.
        Phone.call("encodeProgress");
        Phone.call("initMenu");
        Phone.call("menuSelect", 0, 0);
        assertArrayEquals(new short[] {0, 5, 1, 8, 9, 11}, Phone.menuItems());

        Phone.choose(8);
        Phone.choose(14);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.num("menu"));
        assertEquals("back to the item that opened the settings", 8, Phone.menuItems()[Phone.num("menuIndex")]);
        Phone.call("writeStore", 1, null);
    }
}
