/*
 * Drives one lap of a single race and lets the AI finish, which records the first track's best
 * time and shadow. It then starts the shadow race from the game modes and checks that the rival
 * replays the recorded run with the same lap times, up to the track's last cell.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.DecoderState;

public class ShadowRaceTest {

    @Test
    public void theShadowReplaysTheStoredRun() throws Exception {
        final FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.toGameModes(midlet);
        DecoderState car = Phone.startSingleRace(midlet);
        Phone.driveALap(midlet, car);
        Phone.letAiFinish(midlet);
        Phone.waitForMenu(midlet, 11, 10000);
        // The header is copied so that the later checks use the lap times as they stood when the
        // race ended.
        int[] laps = car.replayHeader.clone();
        assertEquals(laps[0], midlet.bestTimes[0]);

        // Back to the modes: the shadow race is now offered, with the best times to pick from.
        midlet.showGameModes();
        Phone.waitForMenu(midlet, 2, 2000);
        // Entry 2, the shadow race, is enabled now that a best time exists.
        assertTrue(midlet.menuScreen.enabledFlags[2]);
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 4, 2000);
        // Column 2 of the picker lists the best times, formatted by formatTime.
        assertEquals(FrancisMidlet.formatTime(laps[0]), midlet.menuScreen.columns[2][0]);
        Phone.press(midlet.menuScreen, Phone.LEFT_SOFT);
        Phone.waitForGreenLight(midlet);
        final DecoderState shadow = midlet.gameCanvas.rival;
        assertEquals(2, midlet.gameCanvas.raceMode);
        assertTrue(shadow.replaying);
        // The shadow starts with the same lap header the player's car recorded.
        assertArrayEquals(laps, shadow.replayHeader);
        // The shadow drives the recorded lap on its own, to the last cell of the track.
        final int lastCell = midlet.gameCanvas.track.lowerNibbles.length - 1;
        Phone.waitFor("the shadow's lap", new Callable<Boolean>() {
            public Boolean call() {
                return shadow.segment == lastCell;
            }
        }, 30000);
    }
}
