/*
 * Runs three tests against one MIDlet launched once for the class. The first is a save and load
 * round trip of the persisted fields, including a challenge round in progress. The others cover
 * the question asked when New game is chosen over a loaded round, and shadow records kept per
 * track in the record store.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveFormatTest {

    /**
     * Shared by the three tests, each of which sets the fields it depends on.
     */
    private static FrancisMidlet midlet;

    @BeforeClass
    public static void launch() throws Exception {
        midlet = Phone.launchToMainMenu();
    }

    @Test
    public void saveGameAndLoadGameKeepEveryField() {
        midlet.initials = "XYZ".toCharArray();
        midlet.initialsSet = true;
        midlet.savedCounters = new byte[] {2, 3, 1};
        midlet.highScores = new int[] {1, 2, 3, 4, 5};
        midlet.highScoreNames = new String[] {"A", "B", "C", "D", "E"};
        // With stageCount 5, best times are stored for indices 0 to 4, which is why index 5 reads
        // 0 after loading.
        midlet.stageCount = 5;
        midlet.bestTimes[4] = 70000;
        midlet.bestNames[4] = "QRS".toCharArray();
        midlet.recordIds[4] = 7;
        // A challenge in progress is saved with its round.
        midlet.gameRunning = true;
        midlet.gameMode = 1;
        midlet.roundIndex = 2;
        midlet.remainingTries = 1;
        midlet.counters = new byte[] {3, 2, 2};
        assertTrue(midlet.saveGame());

        // The reset values differ from those saved, so each assertion below on a reset field can
        // pass only if loadGame wrote it back.
        midlet.initials = new char[3];
        midlet.initialsSet = false;
        midlet.savedCounters = new byte[3];
        midlet.highScores = new int[5];
        midlet.stageCount = 4;
        midlet.roundIndex = 0;
        midlet.counters = new byte[3];
        assertTrue(midlet.loadGame());
        assertEquals("XYZ", new String(midlet.initials));
        assertTrue(midlet.initialsSet);
        assertArrayEquals(new byte[] {2, 3, 1}, midlet.savedCounters);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, midlet.highScores);
        assertEquals("E", midlet.highScoreNames[4]);
        assertEquals(5, midlet.stageCount);
        assertEquals(70000, midlet.bestTimes[4]);
        assertEquals("QRS", new String(midlet.bestNames[4]));
        assertEquals(7, midlet.recordIds[4]);
        // Past the unlocked stages nothing is stored.
        assertEquals(0, midlet.bestTimes[5]);
        // Loading sets hasSavedRound because the save was made with a game running in gameMode 1,
        // along with its round, tries and counters.
        assertTrue(midlet.hasSavedRound);
        assertEquals(2, midlet.roundIndex);
        assertEquals(1, midlet.remainingTries);
        assertArrayEquals(new byte[] {3, 2, 2}, midlet.counters);

        // With no game running the round is not saved, so the loaded flag stays false.
        midlet.gameRunning = false;
        midlet.hasSavedRound = false;
        assertTrue(midlet.saveGame());
        assertTrue(midlet.loadGame());
        assertFalse(midlet.hasSavedRound);
    }

    @Test
    public void aNewGameOverALoadedRoundAsksFirstThenListsTheModes() throws Exception {
        // As after a start that loaded a saved challenge round: no race, so no track, yet.
        midlet.initialsSet = true;
        // This is the state the test expects to make New game ask first (menu 35); LEFT_SOFT
        // confirms and the modes (menu 2) follow.
        midlet.hasSavedRound = true;
        midlet.showMainMenu();
        Phone.waitForMenu(midlet, 1, 2000);
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 35, 2000);
        Phone.press(midlet.menuScreen, Phone.LEFT_SOFT);
        Phone.waitForMenu(midlet, 2, 2000);
    }

    @Test
    public void aShadowIsStoredPerTrackAndOverwrittenInPlace() {
        // An id of -1 means no record for that track, so loadShadow(1) returns null.
        midlet.recordIds = new int[] {-1, -1, -1, -1, -1, -1};
        assertNull(midlet.loadShadow(1));
        assertTrue(midlet.saveShadow(1, new byte[] {1, 2, 3}));
        assertTrue(midlet.saveShadow(3, new byte[] {4}));
        int id = midlet.recordIds[1];
        // Saving track 1 again reuses its record id, replacing the bytes in place rather than
        // adding a record.
        assertTrue(midlet.saveShadow(1, new byte[] {5, 6}));
        assertEquals(id, midlet.recordIds[1]);
        assertArrayEquals(new byte[] {5, 6}, midlet.loadShadow(1));
        assertArrayEquals(new byte[] {4}, midlet.loadShadow(3));
        // Track 2 still has no record after the saves for tracks 1 and 3.
        assertNull(midlet.loadShadow(2));
    }
}
