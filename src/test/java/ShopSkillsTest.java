import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The skill-upgrade offer from the skills screen (a class of its own: it needs the skills screen to open). */
public class ShopSkillsTest {
    @Test
    public void theSkillsScreenOffersTheSkillUpgradeWhenNoPointsAreLeft() {
        Phone.start();
        Phone.waitScreen(2, 15000);
        Phone.pause(300);
        ShopTest.key(Phone.DOWN, 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.num("menu"));
        ShopTest.key(Phone.FIRE, 14);
        // With no skill points, RIGHT opens the skill-upgrade offer (flow 4) instead of raising a
        // skill.
        assertEquals(0, Phone.num("betAmount2"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        ShopTest.assertOffer(4, 4);
        assertEquals(10, Phone.num("GameState.selectedIndex"));
        ShopTest.key(Phone.SOFT_RIGHT, 14);
        Phone.press(Phone.RIGHT);
        ShopTest.assertOffer(4, 4);
        ShopTest.confirmUnpaid();
        ShopTest.key(Phone.SOFT_RIGHT, 14);
    }

}
