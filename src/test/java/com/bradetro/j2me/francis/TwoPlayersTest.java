/*
 * Drives the game from its main menu into two-player mode and plays both turns. Player 1's turn is
 * left to the AI, which ends it at once, and player 2 drives one lap. The result page must then
 * show both times and name player 1, who has the shorter time, as the winner.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.DecoderState;

public class TwoPlayersTest {

    @Test
    public void bothRunThenTheFasterWins() throws Exception {
        final FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.toGameModes(midlet);
        // The shadow race is skipped while no shadow is stored.
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 8, 2000);
        assertTrue(midlet.twoPlayerMode);
        Phone.press(midlet.menuScreen, Phone.FIRE);
        DecoderState first = Phone.waitForGreenLight(midlet);
        // The first turn belongs to player index 0. Player 2's turn is detected below by index 1
        // together with phase 3.
        assertEquals(0, midlet.gameCanvas.playerIndex);
        // Player 1 is done at once; player 2 drives a lap.
        Phone.letAiFinish(midlet);
        Phone.waitFor("player 2's turn", new Callable<Boolean>() {
            public Boolean call() {
                return midlet.gameCanvas.playerIndex == 1 && midlet.gameCanvas.phase == 3;
            }
        }, 10000);
        DecoderState second = Phone.waitForGreenLight(midlet);
        // Each turn gets its own decoder state, so player 2 does not continue with player 1's car.
        assertNotSame(first, second);
        Phone.driveALap(midlet, second);
        Phone.letAiFinish(midlet);
        Phone.waitForMenu(midlet, 11, 10000);
        Object[] page = midlet.menuScreen.contentPages[0];
        // Player 1's time is 0 because the AI finished that turn without driving, so the lap time
        // read from player 2's replay header is larger and loses.
        assertEquals(FrancisMidlet.formatTime(0), page[1]);
        assertEquals(FrancisMidlet.formatTime(second.replayHeader[0]), page[3]);
        assertEquals("Player 1 wins", page[4]);
    }
}
