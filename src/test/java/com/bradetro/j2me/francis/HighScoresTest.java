/*
 * Checks the high-score table on one MIDlet launched once for the class. It covers insertion
 * through insertScore, the two columns drawn for a partly filled table, the single column drawn
 * for a full table, and where a new or tied score lands.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest {

    /**
     * Shared by every test of the class, so a test that needs known tables assigns highScores and
     * highScoreNames itself.
     */
    private static FrancisMidlet midlet;

    @BeforeClass
    public static void launch() throws Exception {
        midlet = Phone.launchToMainMenu();
    }

    /**
     * insertScore takes the name from midlet.initials, so the helper sets the initials first.
     */
    private static void insert(String name, int score) {
        midlet.initials = name.toCharArray();
        midlet.insertScore(score);
    }

    @Test
    public void theHighScoresAreListedBestFirst() throws Exception {
        insert("AAA", 30);
        insert("BBB", 50);
        insert("CCC", 10);
        midlet.showMainMenu();
        Phone.waitForMenu(midlet, 1, 2000);
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 4, 2000);
        // Entries are numbered by rank and shown best first; unused slots show "..." with a score
        // of 0.
        assertArrayEquals(new String[] {"1 BBB", "2 AAA", "3 CCC", "4 ...", "5 ..."}, midlet.menuScreen.columns[0]);
        assertArrayEquals(new String[] {"  . 50", "  . 30", "  . 10", "  . 0", "  . 0"},
                midlet.menuScreen.columns[1]);
    }

    @Test
    public void theScoreTableListsEachNameWithItsScoreAndOffersNoEntry() throws Exception {
        midlet.highScores = new int[] {10, 20, 30, 40, 50};
        midlet.highScoreNames = new String[] {"A", "B", "C", "D", "E"};
        midlet.showHighScores();
        Phone.waitForMenu(midlet, 4, 2000);
        // highScores are stored lowest first, so the list reverses them: index 4, E with 50, is
        // shown at the top.
        assertArrayEquals(new String[] {"E   50", "D   40", "C   30", "B   20", "A   10"},
                midlet.menuScreen.columns[0]);
        // Every entry is disabled: confirming chooses nothing.
        Phone.press(midlet.menuScreen, Phone.FIRE);
        assertEquals(-1, midlet.menuScreen.selectedIndex);
    }

    @Test
    public void aNewScoreTakesTheFirstSlotItEqualsOrBeats() {
        midlet.highScores = new int[] {10, 20, 30, 40, 50};
        midlet.highScoreNames = new String[] {"A", "B", "C", "D", "E"};
        insert("NEW", 35);
        // The table stays ascending and keeps five entries: 35 goes in between 30 and 40, and the
        // lowest, A's 10, drops off the front.
        assertArrayEquals(new int[] {20, 30, 35, 40, 50}, midlet.highScores);
        assertArrayEquals(new String[] {"B", "C", "NEW", "D", "E"}, midlet.highScoreNames);
        insert("TIE", 50);
        // A score equal to the top one is placed above it, at the end, and B's 20 is the entry
        // that drops off.
        assertArrayEquals(new int[] {30, 35, 40, 50, 50}, midlet.highScores);
        assertArrayEquals(new String[] {"C", "NEW", "D", "E", "TIE"}, midlet.highScoreNames);
    }
}
