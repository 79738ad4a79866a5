/*
 * Plays a challenge round in which the rival finishes first, then checks that the result screen
 * reports the lost round with two tries left, and that going on keeps the round index at 0.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ChallengeLostTest {

    @Test
    public void aLostRoundSpendsATry() throws Exception {
        final FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.toGameModes(midlet);
        Phone.startChallenge(midlet);
        // The player waits on the line until the rival has driven its five laps.
        Phone.waitFor("the rival's finish", new Callable<Boolean>() {
            public Boolean call() {
                // The test takes a lastLapCount of Integer.MAX_VALUE as the rival being done; the
                // limit is 150 s because the rival drives its laps in real time.
                return midlet.gameCanvas.rival.lastLapCount == Integer.MAX_VALUE;
            }
        }, 150000);
        // The player's car is handed to the AI only after the rival has finished, so the race ends
        // with the rival ahead.
        Phone.letAiFinish(midlet);
        Phone.waitForMenu(midlet, 10, 10000);
        assertFalse(midlet.roundWon);
        assertEquals("2 tries left", midlet.menuScreen.contentPages[0][2]);
        Phone.press(midlet.menuScreen, Phone.LEFT_SOFT);
        Phone.waitForMenu(midlet, 9, 2000);
        assertEquals(2, midlet.remainingTries);
        assertEquals(0, midlet.roundIndex);
    }
}
