package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeWonTest {

    @Test
    public void aWonRoundLeadsToTheUpgradeChoice() throws Exception {
        FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.toGameModes(midlet);
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 9, 2000);
        Phone.press(midlet.menuScreen, Phone.LEFT_SOFT);
        Phone.waitForGreenLight(midlet);
        assertEquals(1, midlet.gameCanvas.raceMode);
        assertTrue(midlet.gameCanvas.rival.aiMode);
        // The player's car finishes first.
        Phone.letAiFinish(midlet);
        Phone.waitForMenu(midlet, 10, 10000);
        assertTrue(midlet.roundWon);
        Phone.press(midlet.menuScreen, Phone.LEFT_SOFT);
        Phone.waitForMenu(midlet, 14, 2000);
        assertEquals(1, midlet.roundIndex);
        assertArrayEquals(new String[] {"Grip 2", "Power 2", "Weight 2"}, midlet.menuScreen.items);
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 28, 2000);
        assertArrayEquals(new byte[] {1, 2, 1}, midlet.counters);
    }
}
