/*
 * Wins a challenge round and checks the upgrade list offered next, and that choosing the second
 * entry raises only its counter. Then it sets every counter to 3 and checks that the list is still
 * drawn with grey pixels but accepts no choice.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ChallengeWonTest {

    @Test
    public void aWonRoundLeadsToTheUpgradeChoice() throws Exception {
        FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.toGameModes(midlet);
        Phone.startChallenge(midlet);
        // The test expects a challenge race to be set up in raceMode 1 with a rival in aiMode;
        // ShadowRaceTest expects mode 2 instead.
        assertEquals(1, midlet.gameCanvas.raceMode);
        assertTrue(midlet.gameCanvas.rival.aiMode);
        // The player's car finishes first.
        Phone.letAiFinish(midlet);
        Phone.waitForMenu(midlet, 10, 10000);
        assertTrue(midlet.roundWon);
        Phone.press(midlet.menuScreen, Phone.LEFT_SOFT);
        Phone.waitForMenu(midlet, 14, 2000);
        assertEquals(1, midlet.roundIndex);
        // Each entry shows the level it would reach: every counter is still 1, so every label
        // reads 2.
        assertArrayEquals(new String[] {"Grip 2", "Power 2", "Weight 2"}, midlet.menuScreen.items);
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 28, 2000);
        // DOWN then FIRE picks the second entry, Power, so only the middle counter goes from 1 to
        // 2.
        assertArrayEquals(new byte[] {1, 2, 1}, midlet.counters);

        // With every upgrade at its limit no entry can be chosen; the list is still drawn, greyed.
        midlet.counters = new byte[] {3, 3, 3};
        midlet.showUpgradeChoice();
        Phone.waitForMenu(midlet, 14, 2000);
        Image screen = Image.createImage(128, 128);
        midlet.menuScreen.paint(screen.getGraphics());
        int[] rows = new int[128 * 70];
        // Only the 70 rows from y 40 are read; the mask drops the alpha byte so that any pixel of
        // colour 0x777777 counts as grey.
        screen.getRGB(rows, 0, 128, 0, 40, 128, 70);
        int grey = 0;
        for (int pixel : rows)
            if ((pixel & 0xffffff) == 0x777777) grey++;
        assertTrue(grey > 0);
        Phone.press(midlet.menuScreen, Phone.FIRE);
        // The menu id stays at 14 because no entry is enabled to act on FIRE.
        assertEquals(14, midlet.menuScreen.menuId);
    }
}
