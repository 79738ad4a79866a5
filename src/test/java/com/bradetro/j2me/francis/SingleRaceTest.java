/*
 * Holds the accelerator through a whole single race on the first track and checks the result. It
 * expects five positive lap times whose sum becomes the new best time under the entered initials,
 * shown on the result screen, and a stored shadow that begins with the same five times.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import unnamed.DecoderState;

public class SingleRaceTest {

    @Test
    public void fiveLapsReachTheResultWithABestTimeAndAShadow() throws Exception {
        FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.toGameModes(midlet);
        DecoderState car = Phone.startSingleRace(midlet);
        // Flat out: the car slides off in the corners and is put back on the road.
        midlet.gameCanvas.keyPressed(Phone.UP);
        // The 150 s limit covers five laps driven in real time.
        Phone.waitForMenu(midlet, 11, 150000);
        assertEquals(5, car.lapCount);
        int total = 0;
        for (int i = 0; i < 5; i++) {
            assertTrue(car.replayHeader[i] > 0);
            total += car.replayHeader[i];
        }
        assertTrue(midlet.newRecord);
        assertEquals(total, midlet.bestTimes[0]);
        // ADG comes from the keys 2, 3 and 4 pressed in Phone.toGameModes, each committing its
        // first letter.
        assertEquals("ADG", new String(midlet.bestNames[0]));
        assertEquals(FrancisMidlet.formatTime(total), midlet.menuScreen.contentPages[0][3]);
        assertNotEquals(-1, midlet.recordIds[0]);
        // The shadow record begins with the five lap times as ints, which DataInputStream reads
        // back big-endian.
        DataInputStream shadow = new DataInputStream(new ByteArrayInputStream(midlet.loadShadow(0)));
        for (int i = 0; i < 5; i++)
            assertEquals(car.replayHeader[i], shadow.readInt());
    }
}
