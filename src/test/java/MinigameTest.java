import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The lock-pick and bomb-defuse minigame (screen 12), in the running game. */
public class MinigameTest {
    /** The keys of the prompts, in updateSpin's order: prompt value 2k asks for KEYS[k]. */
    static final int[] KEYS = {Phone.FIRE, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};

    @BeforeClass
    public static void startOnTheMainMenu() {
        Phone.start();
        Phone.waitScreen(2, 15000);
        Phone.pause(1000);
    }

    static void load(int level) {
        Phone.set("currentLevel", level);
        Phone.call("startLevel", level);
        Phone.waitScreen(3, 20000);
        Phone.pause(300);
    }

    static int x() {
        // playerX holds pixels with 8 fraction bits, so the shift gives whole pixels: 275 << 8 =
        // 70400 reads back as 275.
        return Phone.num("playerX") >> 8;
    }

    static int[] prompts() {
        return (int[]) Phone.get("chipKeys");
    }

    static int chip() {
        return Phone.num("chipIndex");
    }

    /** Closes the hints that walking past things opens. */
    static void skipDialogs() {
        for (int i = 0; i < 10 && Phone.screen() == 16; i++) {
            Phone.press(Phone.FIRE);
            Phone.pause(300);
        }
    }

    /** Waits until the player stands (action 2), the state in which play takes the keys of objects. */
    static void standStill() {
        Phone.waitFor("the player to stand", 3000, () -> Phone.num("actionId") == 2 && Phone.num("playerState") == 0);
    }

    static org.microemu.DisplayAccess keypad() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits for a prompt that has just come up and not been answered, and returns its slot. */
    static int freshPrompt(int after) {
        // The slot must differ from the one just played and have the low bit clear (unanswered).
        // It must not be -1, which marks a killed prompt. More than 700 of countdown leaves time
        // to press before the prompt runs out.
        Phone.waitFor("a new prompt", 5000, () -> chip() >= 0 && chip() != after && (prompts()[chip()] & 1) == 0
                && prompts()[chip()] >= 0 && Phone.num("chipCountdown") > 700);
        return chip();
    }

    /** Answers every prompt with its key until the round ends. */
    static void playToTheEnd() {
        int last = -1;
        for (long end = System.currentTimeMillis() + 30000; Phone.screen() == 12 && System.currentTimeMillis() < end;) {
            // Negative chipIndex values are the count-in, -1 is a killed prompt, and an odd value
            // is answered. A slot already pressed is skipped so that each prompt gets exactly one
            // press.
            if (chip() < 0 || prompts()[chip()] < 0 || (prompts()[chip()] & 1) != 0 || chip() == last) {
                Phone.pause(20);
                continue;
            }
            last = chip();
            // The value halved gives the key's index: prompt value 6 asks for KEYS[3], DOWN.
            Phone.press(KEYS[prompts()[last] >> 1]);
        }
        // The loop ends when screen 12 closes or after 30 s, and this then requires play to be
        // back.
        Phone.waitScreen(3, 5000);
    }

    @Test
    public void walkingUpToTheLockedDoorAndPressingFireStartsTheRoundAndWinningItOpensTheDoor() {
        load(2);
        // level 2: the door of kind 1 (lock) stands in column 12, x 264..285
        for (int i = 0; i < 80 && x() < 266; i++) {
            // Long holds while far off and short steps near the door, so the walk stops inside
            // 264..285 rather than past it.
            Phone.hold(Phone.RIGHT, x() < 230 ? 250 : 60);
            skipDialogs();
        }
        assertTrue("at the door: " + x(), x() >= 264 && x() < 286);
        assertEquals("a closed door of kind 1", 8, ((short[]) Phone.get("doorFlags"))[1]);
        int picks = ((short[]) Phone.get("tallyCounts"))[8], hardness = Phone.num("minigameDifficulty");

        standStill();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(12, 2000);
        assertEquals("the caption of the door lock", 293, Phone.num("minigameCaptionId"));
        // the bar slides in, then 3, 2, 1 (chipIndex -4..-2) run on their own while the time stands
        Phone.waitFor("the count", 3000, () -> chip() == -3);
        int time = Phone.num("minigameTimeLeft");
        // The round's time falls 3000 ms per difficulty step: difficulty 2 gives 24000.
        assertEquals(30000 - 3000 * hardness, time);
        Phone.waitFor("the last count", 3000, () -> chip() == -2);
        // The clock stands still through the count, so the time is the same as at -3.
        assertEquals(time, Phone.num("minigameTimeLeft"));
        playToTheEnd();

        assertEquals(100, Phone.num("score"));
        Phone.waitFor("the door to open", 3000, () -> (((short[]) Phone.get("doorFlags"))[1] & 1) != 0);
        assertEquals("a lock picked", picks + 1, ((short[]) Phone.get("tallyCounts"))[8]);
        assertEquals("the next lock is harder", hardness + 1, Phone.num("minigameDifficulty"));
    }

    @Test
    public void aLostRoundLeavesTheBombAndAWonRoundDefusesIt() {
        load(1);
        // level 1: one bomb in column 30; the player is put in front of it
        Phone.set("playerX", (30 * 22 + 11) << 8);
        Phone.pause(300);
        skipDialogs();
        standStill();
        // mapTileFlags is row-major, so row 11 of the bomb is 11 * width + 30.
        int tile = 11 * Phone.num("mapWidthTiles") + 30;
        assertEquals(1, ((short[]) Phone.get("abilityCharges"))[11]);

        Phone.press(Phone.UP);
        Phone.waitScreen(12, 2000);
        assertEquals(294, Phone.num("minigameCaptionId"));
        Phone.waitFor("the wait for fire", 3000, () -> Phone.num("minigamePhase") == 1);
        Phone.press(Phone.FIRE);
        // In phase 1, fire goes straight to the first prompt, slot 0, without the 3, 2, 1.
        assertEquals("fire skips the count", 0, chip());
        // With 800 ms left, the round runs out within the 5 s wait and counts as a loss.
        Phone.set("minigameTimeLeft", 800); // instead of waiting the round's 30 s
        Phone.waitScreen(3, 5000);
        assertEquals("time ran out", 0, Phone.num("minigameResult"));
        assertEquals("the bomb is still to defuse", 1, ((short[]) Phone.get("abilityCharges"))[11]);
        assertArrayEquals(new short[] {671}, (short[]) Phone.get("bombX"));
        assertTrue((((int[]) Phone.get("mapTileFlags"))[tile] & 0x800000) != 0);
        assertEquals("no harder after a loss", 0, Phone.num("minigameDifficulty"));

        standStill();
        Phone.press(Phone.UP);
        Phone.waitScreen(12, 2000);
        playToTheEnd();
        assertEquals("the bomb count falls", 0, ((short[]) Phone.get("abilityCharges"))[11]);
        assertArrayEquals(new short[] {-128}, (short[]) Phone.get("bombX"));
        assertEquals(0, ((int[]) Phone.get("mapTileFlags"))[tile] & 0x800000);
    }

    @Test
    public void aRightKeyAddsTenAWrongKeyKillsThePromptAMissTakesFiveAndTheRightSoftKeyPauses() {
        load(2);
        Phone.set("playerX", 275 << 8);
        Phone.pause(300);
        skipDialogs();
        standStill();
        Phone.press(Phone.UP);
        Phone.waitScreen(12, 2000);

        int slot = freshPrompt(-1);
        int key = KEYS[prompts()[slot] >> 1];
        Phone.press(key);
        assertEquals(10, Phone.num("score"));
        // A second press sent straight to the keypad lands on the prompt already hit, and the
        // score must not change.
        keypad().keyPressed(key);
        Phone.pause(40);
        keypad().keyReleased(key);
        Phone.pause(40);
        assertEquals("a prompt is hit once", 10, Phone.num("score"));

        slot = freshPrompt(slot);
        int killed = slot;
        // '0' is none of KEYS, so it is a wrong key and marks the slot -1.
        keypad().keyPressed('0');
        Phone.waitFor("a wrong key to kill the prompt", 1000, () -> prompts()[killed] == -1);
        keypad().keyReleased('0');
        assertEquals(10, Phone.num("score"));
        Phone.waitFor("the next prompt", 3000, () -> chip() != killed);
        // The 5 is taken when the next prompt comes up, not at the moment of the kill.
        assertEquals("a killed prompt takes 5", 5, Phone.num("score"));

        slot = freshPrompt(killed);
        int missed = slot;
        Phone.waitFor("the next prompt", 3000, () -> chip() != missed);
        // The prompt is left to run out without a press, taking the score from 5 to 0.
        assertEquals("a missed prompt takes 5", 0, Phone.num("score"));

        // the right soft key opens the pause menu; resume goes back to the round as it was
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 2000);
        assertEquals(4, Phone.num("menu"));
        Phone.choose(67);
        Phone.waitScreen(12, 2000);
        // The score of the round is kept across the pause and resume.
        assertEquals(0, Phone.num("score"));
    }
}
