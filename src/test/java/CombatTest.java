import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fighting in a level of the running game: the gun, the guards, hand to hand and the finisher. */
public class CombatTest {
    @BeforeClass
    public static void startOnTheMainMenu() {
        Phone.start();
        Phone.waitScreen(2, 15000);
    }

    static short[] shorts(String field) {
        return (short[]) Phone.get(field);
    }

    static byte[] bytes(String field) {
        return (byte[]) Phone.get(field);
    }

    /** The first actor of the level that has the given kind. */
    static int actorOfKind(int kind) {
        // Only the first levelActorCount entries are searched.
        byte[] kinds = bytes("actorKind");
        for (int i = 0; i < Phone.num("levelActorCount"); i++)
            if (kinds[i] == kind)
                return i;
        throw new AssertionError("no actor of kind " + kind);
    }

    /** Starts a level as the level intro does and pauses it (the pause menu stops the frames). */
    static void startPaused(int level) {
        // the call comes from outside the game's thread: repeat it until the loading screen shows
        Phone.waitFor("the loading of level " + level, 5000, () -> {
            Phone.call("startLevel", level);
            Phone.pause(100);
            // Both checks are needed, since screen 19 alone could still be the loading of another
            // level.
            return Phone.screen() == 19 && Phone.num("currentLevel") == level;
        });
        Phone.waitScreen(3, 15000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 3000);
    }

    static void resume() {
        // Waiting for screen 3 makes sure frames run again before the test goes on.
        Phone.call("executeMenuItem", 67);
        Phone.waitScreen(3, 3000);
    }

    /** Puts an actor in play at the player's height, x pixels from the player, facing right or left. */
    static void place(int actor, int x, boolean right) {
        // Bit 0x8000 marks an actor already in play, so placing it again does not spawn it twice.
        if ((((int[]) Phone.get("actorFlags"))[actor] & 0x8000) == 0)
            Phone.call("spawnUnit", actor);
        ((int[]) Phone.get("actorX"))[actor] = Phone.num("playerX") + (x << 8);
        ((int[]) Phone.get("actorY"))[actor] = Phone.num("playerY");
        int[] flags = (int[]) Phone.get("actorFlags");
        // Bit 0 is facing right.
        flags[actor] = right ? flags[actor] | 1 : flags[actor] & ~1;
    }

    @Test
    public void aGuardInReachIsShotWithTheGunAndEveryShotCostsAmmo() {
        if (Phone.screen() == 3) // a level of another test: its pause menu, then the main menu
            Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 3000);
        Phone.call("menuSelect", 0, 0);
        Phone.press(Phone.FIRE); // new game
        Phone.waitScreen(15, 5000);
        Phone.set("shakeTimer", 1); // level 0 cleared, and the two coins level 1 asks for
        Phone.set("GameState.coins", 2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(5, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(3, 15000);
        assertEquals(1, Phone.num("currentLevel"));

        // walk to the ammo on the floor, then shoot the guard ahead (auto-target)
        short[] ammo = shorts("abilityCharges");
        // The loop keeps reading this same array, so it relies on the game updating it in place.
        assertEquals(0, ammo[5]);
        Phone.waitFor("the ammo pickup", 10000, () -> {
            Phone.hold(Phone.RIGHT, 200);
            return ammo[5] == 10;
        });
        Phone.pause(300);
        for (int i = 0; i < 10 && Phone.screen() == 16; i++) // the pickup's hint, paged with fire
            Phone.press(Phone.FIRE);
        Phone.waitScreen(3, 3000);
        int guard = actorOfKind(0);
        int full = shorts("actorHealth")[guard];
        int shots = 0;
        // At most six shots. The pause lets a shot land before health is read again.
        while (shorts("actorHealth")[guard] == full && shots < 6) {
            Phone.press(Phone.FIRE);
            shots++;
            Phone.pause(500);
        }
        assertTrue("the guard's health falls", shorts("actorHealth")[guard] < full);
        assertEquals("one round per shot", 10 - shots, ammo[5]);
        assertEquals("the gun is drawn", 8, Phone.num("combatState"));
    }

    @Test
    public void damageComesFromTheKindTables() {
        startPaused(3);
        int agent = actorOfKind(3);
        place(agent, 30, false);
        short[] health = shorts("actorHealth");
        short[] defenceLevel = shorts("actorDefenseLevels");
        short[] defenceType = shorts("defenseTypes");
        assertEquals("full health of kind 3 (table 9224)", shorts("kindMaxHealth")[3], health[agent]);

        // a punch: the melee skill against the kind's defence level and type (tables 9220, 9221)
        byte melee = bytes("skillLevels")[1];
        // Melee 2 and defence level 1 give (15 + 3) * (128 - 11) >> 7 = 2106 >> 7 = 16.
        int punch = (15 + (melee * 3 >> 1)) * (128 - (6 + defenceLevel[3] * 5)) >> 7;
        assertEquals("defence type 1, the one this formula is for", 1, defenceType[3]);
        int before = health[agent];
        Phone.call("attack", 10, agent, false);
        assertEquals(before - punch, health[agent]);

        // a pistol shot misses, hits, or hits three times as hard against a defence type other than 0
        byte aim = bytes("skillLevels")[0];
        // Aim 3 and defence level 1 give attack 20 and factor 98: shot 1960 >> 7 = 15, strong 5880
        // >> 7 = 45.
        int attack = 17 + aim, factor = 128 - (25 + 5 * defenceLevel[3]);
        int shot = attack * factor >> 7, strong = attack * 3 * factor >> 7;
        before = health[agent];
        Phone.set("currentWeapon", 1);
        Phone.call("attack", 0, agent, false);
        int hit = before - health[agent];
        // Which of the three outcomes happens varies, so any of them passes.
        assertTrue("shot " + hit, hit == 0 || hit == shot || hit == strong);

        // a takedown kills kinds 0-2 outright and takes 50 from agents and bosses
        before = health[agent];
        Phone.call("attack", 5, agent, true);
        assertEquals(before - 50, health[agent]);

        // the agent's blow: its melee level (table 9222) against the player's defence skill,
        // then the difficulty setting
        byte defence = bytes("skillLevels")[2];
        int blow = (15 + (shorts("actorMeleeLevels")[3] * 3 >> 1)) * (128 - (32 + defence * 3)) >> 7;
        int setting = Phone.num("difficultySetting");
        // Setting 2 adds half and setting 0 takes half away: a blow of 20 becomes 30 or 10.
        blow += setting == 2 ? blow >> 1 : setting == 0 ? -(blow >> 1) : 0;
        int life = Phone.num("playerHealth");
        Phone.call("applyDamage", 8, agent, -1);
        assertEquals(life - blow, Phone.num("playerHealth"));
        resume();
    }

    @Test
    public void aGuardSeesOnlyAheadRaisesTheAlarmWithItsNeighbourAndGivesChase() {
        startPaused(1);
        int guard = actorOfKind(0), other = actorOfKind(1);
        place(guard, 60, true); // the player is behind it
        place(other, 90, true);
        ((byte[]) Phone.get("actorState"))[guard] = 0;
        ((byte[]) Phone.get("actorState"))[other] = 0;
        assertFalse("no eyes in the back", (Boolean) Phone.call("canAttack", guard));
        place(guard, 60, false);
        assertTrue("the player stands in its view box", (Boolean) Phone.call("canAttack", guard));
        // One 22-pixel tile past its reach.
        place(guard, 60 + shorts("actorReachX")[guard] + 22, false);
        assertFalse("beyond its sight", (Boolean) Phone.call("canAttack", guard));
        // With the player at pixel 100, 100 % 22 = 12 and 21 - 12 = 9, so the guard stands at 109:
        // the last pixel of the player's column, 88..109.
        place(guard, 21 - (Phone.num("playerX") >> 8) % 22, false);
        assertTrue("in the player's own column", (Boolean) Phone.call("canAttack", guard));

        place(guard, 60, false);
        assertFalse(Phone.get("alarmActive").equals(true));
        resume();
        Phone.waitFor("the alarm", 3000, () -> (Boolean) Phone.get("alarmActive"));
        // The 1500 ms tolerance covers the frames run before the timer is read.
        assertEquals(10000, Phone.num("alarmTimer"), 1500);
        byte[] state = bytes("actorState");
        assertTrue("the neighbour is alerted too", state[other] >= 2 && state[other] <= 4);
        int[] x = (int[]) Phone.get("actorX");
        // 39 pixels in fixed point.
        Phone.waitFor("the guard walking up to strike", 5000, () -> Math.abs(x[guard] - Phone.num("playerX")) <= 39 << 8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2, 3000);
    }

    /**
     * Level 1 paused with a guard grabbed and the given finisher's prompt up, down to its last key
     * (fire), for the given milliseconds; gives the guard.
     */
    static int grabForFinisher(int finisher, int millis) {
        startPaused(1);
        int guard = actorOfKind(0);
        place(guard, 20, false);
        Phone.set("combatState", 4);
        Phone.set("grabbedIndex", guard);
        Phone.set("finisherId", finisher);
        ((int[]) Phone.get("keySequence"))[0] = 8;
        Phone.set("keySequenceLength", 1);
        Phone.set("finisherKeysEntered", 0);
        Phone.set("finisherInputTimer", millis);
        return guard;
    }

    @Test
    public void everyFinisherPlaysItsMovesOnTheGrabbedGuardAndOnlyTheLastKills() {
        for (int finisher = 1; finisher <= 5; finisher++) {
            int guard = grabForFinisher(finisher, 3000);
            resume();
            Phone.press(Phone.FIRE);
            // A finisherId of -1 means no finisher is running.
            Phone.waitFor("finisher " + finisher + " to end", 3000, () -> Phone.num("finisherId") == -1);
            assertEquals("finisher " + finisher + " took the guard down", 7, bytes("actorState")[guard]);
            // Asserting 1 on every pass relies on the count starting over with each new level.
            assertEquals(1, shorts("tallyCounts")[6]);
            int clock = Phone.num("gameClock");
            // Frames must run after the finisher before the next pass restarts the level.
            Phone.waitFor("frames after the finisher", 2000, () -> Phone.num("gameClock") > clock);
        }

        // a prompt left unanswered lets the guard go when its time is up, here after 50 frames of
        // exactly 20 ms
        grabForFinisher(1, 1000);
        // The 1000 ms timer at 20 ms a frame runs out after 50 frames.
        Phone.set("maxFrameMillis", 20);
        resume();
        Phone.waitFor("the guard let go", 3000, () -> Phone.num("finisherId") == -1 && Phone.num("grabbedIndex") == -1);
        // Puts back the frame cap the other tests run with.
        Phone.set("maxFrameMillis", 100);
    }

    @Test
    public void theRunnerFleesToTheEndOfTheTrainWhereAShotWinsTheLevel() {
        startPaused(7);
        int runner = actorOfKind(5);
        // Subtraction binds tighter than the shift: (home - 120) << 8, so 120 pixels left of the
        // runner's home.
        Phone.set("playerX", shorts("actorHomeX")[runner] - 120 << 8);
        shorts("abilityCharges")[5] = 10;
        resume();
        int[] x = (int[]) Phone.get("actorX");
        // Its right edge, 22 pixels past its x, has reached the map's width.
        Phone.waitFor("the runner at the end", 5000, () -> (x[runner] >> 8) + 22 >= Phone.num("mapWidthPixels"));
        Phone.pause(300);
        assertEquals("its flight does not end the level", 3, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(16, 5000); // the win text, paged with fire, then the results
        for (int i = 0; i < 10 && Phone.screen() == 16; i++)
            Phone.press(Phone.FIRE);
        Phone.waitScreen(11, 5000);
        assertEquals(0, shorts("actorHealth")[runner]);
        assertTrue("won", (Boolean) Phone.get("roundWon"));
    }
}
