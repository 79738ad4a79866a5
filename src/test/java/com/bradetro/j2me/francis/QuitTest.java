/*
 * Turns sound off in the options without saving, then quits through the main menu's confirmation.
 * It reads the record store directly to check that quitting wrote the sound flag.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void quittingSavesTheGame() throws Exception {
        final FrancisMidlet midlet = Phone.launchToMainMenu();
        // The options are kept in memory until something saves them.
        midlet.showOptions();
        Phone.waitForMenu(midlet, 3, 2000);
        // FIRE flips the first option, sound; RIGHT_SOFT then leaves the options without saving.
        Phone.press(midlet.menuScreen, Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.waitForMenu(midlet, 1, 2000);
        Phone.press(midlet.menuScreen, Phone.RIGHT_SOFT);
        Phone.waitForMenu(midlet, 36, 2000);
        assertEquals("Quit the game?", midlet.menuScreen.contentPages[0][0]);
        Phone.press(midlet.menuScreen, Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000);
        // Opening with create set to false throws if no store was written.
        RecordStore store = RecordStore.openRecordStore("FR_RMS_MAIN", false);
        byte[] saved = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        // The first byte of the first record holds the sound flag, 0 for off.
        assertEquals("sound off", 0, saved[0]);
    }
}
