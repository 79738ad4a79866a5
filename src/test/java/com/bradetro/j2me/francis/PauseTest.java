/*
 * Starts a single race and pauses it once the car is moving, then checks that the car stands still
 * while paused. It goes back to the main menu and resumes through its first entry, checking that
 * the car waits for a key before it moves on.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.DecoderState;

public class PauseTest {

    @Test
    public void theRaceStopsWhilePausedAndGoesOnAfterResume() throws Exception {
        final FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.toGameModes(midlet);
        final DecoderState car = Phone.startSingleRace(midlet);
        // UP is the accelerator key that Phone.driveALap also holds.
        midlet.gameCanvas.keyPressed(Phone.UP);
        Phone.waitFor("the car to move", new Callable<Boolean>() {
            public Boolean call() {
                return car.segment >= 1;
            }
        }, 10000);
        Phone.press(midlet.gameCanvas, Phone.RIGHT_SOFT);
        Phone.waitForMenu(midlet, 5, 2000);
        // With no ticker the race step is not called, which is why trackPosition must stay the
        // same over the next half second.
        assertNull(midlet.gameCanvas.ticker);
        int position = car.trackPosition;
        Thread.sleep(500);
        assertEquals(position, car.trackPosition);

        // Back leads to the main menu, where the race can be resumed.
        Phone.press(midlet.menuScreen, Phone.RIGHT_SOFT);
        Phone.waitForMenu(midlet, 1, 2000);
        // With a paused race, Resume is enabled and preselected, unlike at start, where the
        // selection is on New game.
        assertTrue(midlet.menuScreen.enabledFlags[0]);
        assertEquals(0, midlet.menuScreen.selectedIndex);
        Phone.press(midlet.menuScreen, Phone.FIRE);
        Phone.waitFor("the race", new Callable<Boolean>() {
            public Boolean call() {
                return midlet.display.getCurrent() == midlet.gameCanvas;
            }
        }, 2000);
        // The race screen must have its car images when it is shown again.
        assertNotNull(midlet.gameCanvas.carImages);
        // The race waits for a key.
        Thread.sleep(500);
        assertEquals(position, car.trackPosition);
        midlet.gameCanvas.keyPressed(Phone.UP);
        Phone.waitFor("the car to move on", new Callable<Boolean>() {
            public Boolean call() {
                // Both a changed position and a later segment are required, so a car that has not
                // driven on cannot pass.
                return car.trackPosition != car.savedTrackPosition && car.segment >= 2;
            }
        }, 10000);
    }
}
