/*
 * Stores a best time, a shadow and a high score, then clears the records through the options and
 * their confirmation screen. It checks that the shadow is gone and that the saved game reads back
 * with default times, record ids and scores.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClearRecordsTest {

    @Test
    public void clearingDropsBestTimesShadowsAndScores() throws Exception {
        FrancisMidlet midlet = Phone.launchToMainMenu();
        midlet.bestTimes[2] = 61000;
        assertTrue(midlet.saveShadow(2, new byte[] {1, 2, 3}));
        midlet.initials = "ABC".toCharArray();
        midlet.insertScore(40);
        midlet.showOptions();
        Phone.waitForMenu(midlet, 3, 2000);
        // Three DOWNs reach the fourth option, Clear records, in the list that OptionsTest checks.
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 17, 2000);
        Phone.press(midlet.menuScreen, Phone.LEFT_SOFT);
        Phone.waitForMenu(midlet, 18, 2000);
        assertEquals("Records cleared", midlet.menuScreen.contentPages[0][0]);
        assertNull(midlet.loadShadow(2));
        // What was saved reads back cleared.
        assertTrue(midlet.loadGame());
        // 300000 ms, five minutes, is what a cleared best time reads back as.
        assertEquals(5 * 60 * 1000, midlet.bestTimes[2]);
        assertArrayEquals(new int[] {-1, -1, -1, -1, 0, 0}, midlet.recordIds);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, midlet.highScores);
        assertEquals("...", midlet.highScoreNames[4]);
    }
}
