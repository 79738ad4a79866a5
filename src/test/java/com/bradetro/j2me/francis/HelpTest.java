/*
 * Opens the first help topic from the main menu, pages through its five pages with the left soft
 * key, and then opens two other topics. Each page's first line is checked against the game's
 * string table.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HelpTest {

    @Test
    public void theHelpTopicsShowTheirPages() throws Exception {
        FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.press(midlet.menuScreen, Phone.UP, Phone.FIRE);
        Phone.waitForMenu(midlet, 5, 2000);
        Phone.press(midlet.menuScreen, Phone.FIRE);
        // The first topic pages through five pages with Next; the last has no Next.
        for (int page = 29; page <= 33; page++) {
            Phone.waitForMenu(midlet, page, 2000);
            // Page ids 29 to 33 show strings 55 to 59 in turn; for example, page 31 gives 55 + 31
            // - 29 = 57.
            assertEquals(FrancisMidlet.getString(55 + page - 29), midlet.menuScreen.contentPages[0][0]);
            Phone.press(midlet.menuScreen, Phone.LEFT_SOFT);
        }
        assertNull(midlet.menuScreen.leftText);
        Phone.press(midlet.menuScreen, Phone.RIGHT_SOFT);
        Phone.waitForMenu(midlet, 5, 2000);
        // The other two topics open their own menu ids, 20 and 21, whose first lines are checked
        // against strings 53 and 60.
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 20, 2000);
        assertEquals(FrancisMidlet.getString(53), midlet.menuScreen.contentPages[0][0]);
        Phone.press(midlet.menuScreen, Phone.RIGHT_SOFT);
        Phone.waitForMenu(midlet, 5, 2000);
        Phone.press(midlet.menuScreen, Phone.UP, Phone.FIRE);
        Phone.waitForMenu(midlet, 21, 2000);
        assertEquals(FrancisMidlet.getString(60), midlet.menuScreen.contentPages[0][0]);
    }
}
