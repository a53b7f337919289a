import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player's moves on level 0, which holds the objects they use (src/packs/levels/level00.txt),
 * and the tools of level 4, with the guards left out and the hints off. The player moves by the
 * deltas of its animations.
 */
public class MovesTest {
    /**
     * COLUMNS is the row length used to index mapTileFlags in flags().
     */
    static final int FLOOR = 11, COLUMNS = 40;

    @BeforeClass
    public static void startTheGame() {
        Phone.start();
        Phone.waitScreen(2, 15000);
    }

    /**
     * Runs an action on the game's thread between two frames (TileGameCanvas.tickTask, which the
     * game loop runs after each update) and waits for it.
     */
    static void onGameThread(Runnable action) {
        // The latch lets the test thread wait for the frame, and the array carries a throw out of
        // the lambda.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Throwable[] failed = new Throwable[1];
        Phone.set("tickTask", (Runnable) () -> {
            // The task clears itself first, so the action runs in exactly one frame.
            Phone.set("tickTask", null);
            try {
                action.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
            done.countDown();
        });
        try {
            // No frame within 5 s means the game loop has stopped running.
            assertTrue("a frame of the game", done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A failure on the game thread is rethrown here so that JUnit reports it against the test.
        if (failed[0] != null)
            throw new AssertionError(failed[0]);
    }

    /** Starts a level as the intro screen does (startLevel) and waits for its loading to end. */
    static void startLevel(int level) {
        // Loading starts between frames rather than in the middle of one.
        onGameThread(() -> Phone.call("startLevel", level));
        Phone.waitFor("level " + level + " loaded", 10000, () -> Phone.screen() == 3 && Phone.num("screenStep") == 15);
    }

    /** Level 0 afresh, its guards never spawned, no hints. */
    static void load() {
        startLevel(0);
        onGameThread(() -> {
            // The guards are cleared in the same step as the loading ends, before any frame can
            // spawn them.
            Phone.set("levelActorCount", 0);
            Phone.set("hintsEnabled", false);
        });
    }

    /** Puts the standing player on a tile, in the middle of it. */
    static void place(int col, int row) {
        // standing: action 2, or 6 or 10 with a weapon drawn (setAction adds combatState)
        Phone.waitFor("the player standing in play", 3000,
                () -> Phone.screen() == 3 && (Phone.num("actionId") + 2) % 4 == 0 && Phone.num("actionId") <= 10);
        // Both coordinates are set in one step between frames, so no frame sees the new x with the
        // old y. Tile (18, 11) gives x 407 and y 263.
        onGameThread(() -> {
            Phone.set("playerY", (row * 22 + 21) << 8);
            Phone.set("playerX", (col * 22 + 11) << 8);
        });
    }

    static int x() {
        return Phone.num("playerX") >> 8;
    }

    static int y() {
        return Phone.num("playerY") >> 8;
    }

    static int bottom(int row) {
        // Tiles are 22 px, and this is the lowest pixel row of a tile row: row 11 gives 263.
        return row * 22 + 21;
    }

    static int state() {
        return Phone.num("playerState");
    }

    static void flags(int col, int row, int flags) {
        // Row-major index: column 20 of row 11 is 11 * 40 + 20 = 460.
        onGameThread(() -> ((int[]) Phone.get("mapTileFlags"))[row * COLUMNS + col] = flags);
    }

    /** Holds a key, and gives the highest point (smallest y) the player reached meanwhile. */
    static int hold(int key, int millis) {
        return holdUntil(key, millis, () -> false);
    }

    /** Holds a key until the check holds or the time is up; gives the highest point reached. */
    static int holdUntil(int key, int millis, Phone.Check check) {
        // The key is pressed directly rather than through Phone.hold, so that y can be sampled
        // every 20 ms while it is down.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        int top = y();
        try {
            // t counts only the sleeps, so the real hold runs somewhat longer than millis.
            for (int t = 0; t < millis && !check.ok(); t += 20) {
                Phone.pause(20);
                top = Math.min(top, y());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // The final sample comes after the release has taken effect.
        Phone.pause(100);
        return Math.min(top, y());
    }

    @Test
    public void aWallStopsTheWalkABlockOfOneOrTwoTilesIsClimbedAndAnEdgeIsDroppedOrHungFrom() {
        load();
        // flag 2, a wall: the player stops in front of it
        flags(20, FLOOR, 2);
        place(18, FLOOR);
        hold(Phone.RIGHT, 800);
        // Stopped in front of the wall tile means 396 < x < 440, with x the player's centre.
        assertTrue("stopped before the wall: " + x(), x() > 18 * 22 && x() < 20 * 22);
        assertEquals(bottom(FLOOR), y());

        // flag 1: a block of one tile is climbed, and the drop behind it walked down
        flags(20, FLOOR, 1);
        place(18, FLOOR);
        // The highest point reached is the bottom of row 10, 241, the top of the block.
        assertEquals("on the block", bottom(FLOOR - 1), hold(Phone.RIGHT, 1400));
        assertTrue("and past it", x() > 21 * 22);
        Phone.waitFor("the floor behind it", 1000, () -> y() == bottom(FLOOR));

        // a block of two tiles
        flags(20, FLOOR - 1, 1);
        place(18, FLOOR);
        assertEquals("on the block", bottom(FLOOR - 2), hold(Phone.RIGHT, 800));

        // off the platform's edge with three tiles below: the player turns and hangs from it
        place(6, 7);
        hold(Phone.LEFT, 800);
        assertEquals(7, state());
        assertTrue("facing the platform", (Boolean) Phone.get("facingRight"));
        assertEquals(bottom(7), y());
    }

    @Test
    public void laddersBarsCrawlingAndStairsMoveThePlayerAsTheirAnimationsDo() {
        load();
        // up the ladder: held up at its top, the player stays there; off it with a jump to the roof
        // (over the key card, whose door the game then shows)
        place(23, FLOOR);
        hold(Phone.UP, 3000);
        assertEquals("on the ladder", 9, state());
        // 5 * 22 = 110 is the top edge of row 5, one pixel below bottom(4).
        assertEquals("at its top", 5 * 22, y());
        Phone.press(Phone.RIGHT);
        Phone.waitFor("on the roof", 2000, () -> state() == 0 && y() == bottom(5) && x() > 24 * 22);

        // a jump up from the jump spot to the bar; along the bar while right is held, to its end
        place(9, 7);
        Phone.press(Phone.UP);

        Phone.waitFor("on the bar", 1000, () -> state() == 8);
        holdUntil(Phone.RIGHT, 2000, () -> state() != 8 && state() != 10);
        assertTrue("past the bar's end: " + x(), x() > 11 * 22 + 11);

        // crouched, each press of the side faced is a crawl step
        place(3, FLOOR);
        Phone.press(Phone.DOWN);
        Phone.waitFor("crouched", 1000, () -> state() == 5);
        int x = x();
        Phone.press(Phone.RIGHT);
        Phone.pause(500);
        Phone.press(Phone.RIGHT);
        // Each crawl step moves one tile, 22 px, so two steps give 44.
        Phone.waitFor("two crawl steps", 1000, () -> x() == x + 44);
        Phone.press(Phone.UP);
        Phone.waitFor("up again", 1000, () -> state() == 0);

        // along the floor under the stairs, then up them to the platform and down again
        place(13, FLOOR);
        holdUntil(Phone.RIGHT, 1500, () -> x() > 18 * 22);
        assertEquals("past the bottom step", bottom(FLOOR), y());
        holdUntil(Phone.LEFT, 3000, () -> y() == bottom(7) && state() == 1);
        assertTrue("on the platform", x() < 13 * 22);
        holdUntil(Phone.RIGHT, 3000, () -> y() == bottom(FLOOR) && x() > 17 * 22);
        assertEquals("back on the floor", bottom(FLOOR), y());
    }

    @Test
    public void aDeadlyFallOntoTheStairsBottomStepHeadingLeftEndsTheLife() {
        load();
        // off the ladder's top to the left, low on health: the player lands on the bottom step
        place(23, FLOOR);
        hold(Phone.UP, 3000);
        onGameThread(() -> Phone.set("playerHealth", 10));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // A positive endTimer is the death wipe; screen 11 follows it.
        Phone.waitFor("the death wipe", 4000, () -> Phone.num("endTimer") > 0);
        Phone.waitScreen(11, 4000);
    }

    @Test
    public void hidingPlacesDoorsTheElevatorTheGrappleAndASwitchedOffLaserTakeThePlayer() {
        load();
        // up hides in a hiding place; a side key comes out
        place(6, FLOOR);
        Phone.press(Phone.UP);
        Phone.waitFor("hidden", 1000, () -> state() == 12);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("out", 1000, () -> state() == 0);

        // the elevator takes the player up to the platform, where up opens the door and hides
        place(10, FLOOR);
        Phone.press(Phone.UP);
        Phone.waitFor("the ride up", 5000, () -> state() == 0 && y() == bottom(7));
        place(7, 7);
        Phone.press(Phone.UP);
        Phone.waitFor("in the open door", 1000, () -> state() == 12 && (at("doorFlags", 1) & 1) == 1);
        Phone.press(Phone.RIGHT);

        // the grapple swings the player from the roof over the gap (key card on the way)
        place(24, 5);
        // The walk to x 583 picks up the key card on the way; place() then recentres the player on
        // column 26.
        holdUntil(Phone.RIGHT, 1000, () -> x() >= 26 * 22 + 11);
        place(26, 5);
        Phone.press('#');
        Phone.waitFor("the swing", 1000, () -> state() == 15);
        Phone.waitFor("over the gap", 3000, () -> state() == 0 && y() == bottom(5) && x() > 31 * 22);
        assertEquals("the key card", 1, at("abilityCharges", 6));

        // fire at the switch turns the laser off; past it, the key card opens the door
        place(32, 5);
        int health = Phone.num("playerHealth");
        Phone.press(Phone.FIRE);
        // The laser counts as off once bit 0x8000000 of beamFlags[0] clears.
        Phone.waitFor("the laser off", 3000, () -> Phone.screen() == 3 && (at("beamFlags", 0) & 0x8000000) == 0);
        holdUntil(Phone.RIGHT, 1000, () -> x() >= 35 * 22);
        // Walking through the laser's place costs no health once it is off.
        assertEquals("unhurt", health, Phone.num("playerHealth"));
        Phone.press(Phone.UP);
        Phone.waitFor("in the door", 1000, () -> state() == 12 && (at("doorFlags", 0) & 1) == 1);
    }

    @Test
    public void afterEachOfLevel4sToolsTheViewFollowsItsObjectAndPlayGoesOn() {
        // the drop, push and blow-up tools; screen 18 follows the object and holds 2 s after it
        // lands, stops or blows up, then play goes on
        startLevel(4);
        onGameThread(() -> Phone.set("levelActorCount", 0));
        // Each tool opens screen 18; the 6 s wait covers the flight plus the 2 s hold.
        for (int tool : new int[] {10, 20, 29}) {
            place(tool, FLOOR);
            Phone.press('#');
            Phone.waitScreen(18, 2000);
            Phone.waitScreen(3, 6000);
        }
        assertTrue("the dropped object landed", at("toolTargetSprite", 0) < 0);
        assertTrue("the crate was pushed", at("toolTargetX", 1) > 22 * 22);
    }

    static int at(String array, int i) {
        Object a = Phone.get(array);
        // Game arrays come as either short[] or int[], and both are read as int.
        return a instanceof short[] ? ((short[]) a)[i] : ((int[]) a)[i];
    }
}
