/*
 * Tests the skills screen (14): spending and refunding points, the cap of ten per skill, the offer
 * shown when no points are left, and the save of player level and skills in record store 1.
 * openSkills rebuilds the main menu from reset fields, then picks settings and skills. Unspent
 * points are read from betAmount2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The skills screen (14), opened from the settings menu. */
public class SkillsTest {
    @BeforeClass
    public static void startOnTheMainMenu() {
        Phone.start();
        Phone.waitScreen(2, 15000);
    }

    static byte[] skillLevels() {
        return (byte[]) Phone.get("skillLevels");
    }

    /** The main menu rebuilt on the game thread, then settings (item 8) and skills (item 4). */
    static void openSkills() {
        Phone.set("menu", 0);
        Phone.set("menuIndex", 0);
        // With the depth reset, the rebuilt main menu is the top of the menu stack.
        Phone.set("menuStackDepth", 0);
        Phone.call("getSpriteLeft", 2);
        Phone.waitScreen(2, 3000);
        Phone.choose(8);
        Phone.choose(4);
        Phone.waitScreen(14, 3000);
        // Each test begins on skill 0.
        Phone.set("selectedSkill", 0);
    }

    @Test
    public void aPointIsSpentAndRefundedAndConfirmingSavesTheSkills() {
        Phone.call("resetProgress");
        // The zeroed progress is written, so the confirmed skill levels are all 0.
        Phone.call("encodeProgress");
        openSkills();
        // Twenty experience points raise characterLevel to 2 and give two points.
        Phone.set("experiencePoints", 20);
        Phone.waitFor("two level-ups", 3000, () -> Phone.num("characterLevel") == 2 && Phone.num("betAmount2") == 2);

        Phone.press(Phone.RIGHT);
        assertEquals(1, skillLevels()[0]);
        assertEquals(1, Phone.num("betAmount2"));
        Phone.press(Phone.LEFT);
        assertEquals(0, skillLevels()[0]);
        assertEquals(2, Phone.num("betAmount2"));
        Phone.press(Phone.DOWN);
        // FIRE spends a point just as RIGHT does.
        Phone.press(Phone.FIRE);
        assertEquals(1, skillLevels()[1]);
        assertEquals("格斗伤害", ((String[]) Phone.get("statLabels"))[0]);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(2, 3000);
        assertEquals("back to the settings menu", 2, Phone.num("menu"));
        byte[] saved = (byte[]) Phone.call("readStore", 1);
        // Byte 42 holds the player level and byte 43 reads 1 after skill 0 was refunded and skill
        // 1 raised.
        assertEquals("saved player level", 2, saved[42]);
        assertEquals("saved skills 0 and 1", 1, saved[43]);
    }

    @Test
    public void aSkillStopsAtTenRefundsStopAtTheConfirmedLevelAndWithNoPointsRightOpensTheUpgradeOffer() {
        // No save, so no skill has a confirmed level.
        Phone.call("writeStore", 1, null);
        openSkills();
        Phone.set("GameState.experience", 11);
        skillLevels()[0] = 10;
        // Skill 0 is already at 10, so RIGHT spends nothing and the point remains.
        Phone.press(Phone.RIGHT);
        assertEquals(10, skillLevels()[0]);
        assertEquals(1, Phone.num("betAmount2"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals("nothing to refund below the confirmed level", 0, skillLevels()[1]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, skillLevels()[1]);
        assertEquals(0, Phone.num("betAmount2"));

        Phone.press(Phone.RIGHT);
        Phone.waitScreen(35, 3000);
        assertEquals("the skill-upgrade offer", 4, Phone.num("GameState.sentCount"));
        // The experience is reset so later tests do not inherit it.
        Phone.set("GameState.experience", 0);
    }
}
