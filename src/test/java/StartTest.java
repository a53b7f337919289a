/*
 * Starts the MIDlet and checks that the display holds the game's own canvas, a GameScreen, and
 * that gameClock advances within 300 ms, so frames keep running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTheSplashThenHandsTheDisplayToTheRunningGameScreen() {
        Phone.start();
        assertSame(Phone.game(), Phone.current());
        assertEquals("GameScreen", Phone.current().getClass().getName());
        int clock = Phone.num("gameClock");
        Phone.pause(300);
        assertTrue("the loop keeps running frames", Phone.num("gameClock") > clock);
    }
}
