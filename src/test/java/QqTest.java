/*
 * Drives the QQ points pages (screen 39), the QQ number input (screen 41) and the score upload
 * through Phone, which sets, reads and calls the running game's members by name. The game starts
 * once in @BeforeClass, so every test shares its state, and each begins with openPointsPages. The
 * emulator's message listener collects the texts the phone is asked to show, which lets the first
 * test see the ranking URL without a real browser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The QQ points pages (screen 39), the QQ number input (screen 41) and the score upload. */
public class QqTest {
    /** What the emulator, as the phone, is asked to do with platformRequest's URLs. */
    static final List<String> phoneMessages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startOnTheMainMenu() {
        // The copy-on-write list lets the test thread read phoneMessages while the emulator adds
        // to it.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> phoneMessages.add(text));
        Phone.start();
        // Fifteen seconds covers the start-up before the main menu (screen 2); later waits use
        // three.
        Phone.waitScreen(2, 15000);
    }

    /**
     * Screen 39 as the code enters it: menu item 313 (which no menu table holds), run between two
     * frames on the game's own thread (through the canvas's tickTask hook).
     */
    static void openPointsPages() {
        // A one-element array, because the lambda may not assign a local variable.
        boolean[] done = {false};
        Phone.set("tickTask", (Runnable) () -> {
            // The hook clears itself first, so item 313 runs on one frame only and not on every
            // later tick.
            Phone.set("tickTask", null);
            Phone.call("executeMenuItem", 313);
            done[0] = true;
        });
        Phone.waitFor("item 313 run", 3000, () -> done[0]);
        Phone.waitScreen(39, 3000);
    }

    static String page() {
        // Joining with no separator lets a page be compared with its source text once that text's
        // newlines are removed.
        return String.join("", (String[]) Phone.get("bodyLines"));
    }

    static String typed() {
        return Phone.get("QqInputScreen.input").toString();
    }

    /** Red pixels of the typed digits inside the input box of the dialog's image. */
    static int redInBox() {
        Image buffer = (Image) Phone.get("QqInputScreen.buffer");
        // The whole 128 by 80 image is read into px with a row stride of 128.
        int[] px = new int[128 * 80];
        buffer.getRGB(px, 0, 128, 0, 0, 128, 80);
        int red = 0;
        for (int p : px)
            if ((p >> 16 & 0xff) > 0xa0 && (p >> 8 & 0xff) < 0x60)
                red++;
        return red;
    }

    @Test
    public void thePointsPagesPageLeftAndRightOpenTheRankingLinkAndGoBack() {
        openPointsPages();
        // Only a prefix is compared: the first page starts with introText minus its newlines.
        assertTrue(page(), page().startsWith(((String) Phone.get("introText")).replace("\n", "")));
        Phone.press(Phone.LEFT);
        // Paging clamps at both ends rather than wrapping; the pages are 0 to 2.
        assertEquals("the first page stays", 0, Phone.num("dialogIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("dialogIndex"));
        assertEquals(((String) Phone.get("rankHelpText")).replace("\n", ""), page());
        // Left soft key on the ranking page hands the URL to the phone while the screen stays 39.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the ranking URL handed to the phone", 3000,
                () -> phoneMessages.toString().contains("http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile"));
        assertEquals(39, Phone.screen());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("the last page stays", 2, Phone.num("dialogIndex"));
        assertEquals(((String) Phone.get("exchangeText")).replace("\n", ""), page());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 3000);

        // a page's lines break at their last space, the first line too: each word shows once
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
        // Trimming and re-joining the wrapped lines with single spaces must give back the input,
        // so no word is lost or repeated at a break.
        String[] lines = (String[]) Phone.call("wrapText", words);
        assertTrue(lines.length > 1);
        assertEquals(words, java.util.Arrays.stream(lines).map(String::trim).collect(java.util.stream.Collectors.joining(" ")));
    }

    @Test
    public void theNumberAndDirectionKeysTypeAtMostElevenDigitsAndBackDeletesThenLeaves() {
        openPointsPages();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(41, 3000);
        assertEquals("", typed());
        // Traced from the expected text: 0, 1, 3, 7, 9 type themselves, * and # type nothing, and
        // UP, LEFT, RIGHT, DOWN, FIRE type 2, 4, 6, 8, 5, giving "0137924685".
        for (int key : new int[] {'0', '1', '3', '7', '9', '*', '#', Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN, Phone.FIRE})
            Phone.press(key);
        assertEquals("0137924685", typed());
        Phone.press('2');
        Phone.press('4');
        // The '2' makes eleven digits; the following '4' is dropped.
        assertEquals("eleven digits at most", "01379246852", typed());
        // Polled, because the box is redrawn on a later frame.
        Phone.waitFor("the digits drawn in the box", 2000, () -> redInBox() > 0);

        // Right soft key deletes the last digit while there is one.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("0137924685", typed());
        for (int i = 0; i < 10; i++)
            Phone.press(Phone.SOFT_RIGHT);
        assertEquals("", typed());
        assertEquals(41, Phone.screen());
        Phone.waitFor("an empty box", 2000, () -> redInBox() == 0);
        // With the box empty the same key leaves for the points pages.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(39, 3000);
    }

    @Test
    public void anUploadIsSentAndEndsOnTheFailureScreenWhoseBackReturnsToThePoints() {
        openPointsPages();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(41, 3000);
        Phone.press('1');
        Phone.press('9');
        int lives = Phone.num("GameState.skillPoints");
        Phone.press(Phone.SOFT_LEFT);
        // Screen 36 is the sending step; the upload uses flow -1.
        Phone.waitScreen(36, 3000);
        assertEquals(-1, Phone.num("GameState.sentCount"));
        // The failure screen (45) may take up to five seconds; lastLevel 7 is its text.
        Phone.waitScreen(45, 5000);
        assertEquals("the failure message", 7, Phone.num("GameState.lastLevel"));
        assertEquals("nothing granted", lives, Phone.num("GameState.skillPoints"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(39, 3000);
    }
}
