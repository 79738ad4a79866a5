package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MenuScreen;

/**
 * One launched game serves both tests, and each test sets the initials state it starts from.
 */
public class InitialsTest {

    private static FrancisMidlet midlet;

    @BeforeClass
    public static void launch() throws Exception {
        midlet = Phone.launchToMainMenu();
    }

    @Test
    public void newGameTakesTheInitialsThenListsTheGameModes() throws Exception {
        // As on the first start: no initials yet.
        midlet.initials = new char[3];
        midlet.showMainMenu();
        Phone.waitForMenu(midlet, 1, 2000);
        Phone.press(midlet.menuScreen, Phone.FIRE);
        Phone.waitForMenu(midlet, 6, 2000);
        // Multi-tap: 2 gives A, 3 twice cycles D to E, 9 moves on to W, and the left soft key
        // confirms, giving AEW.
        Phone.press(midlet.menuScreen, '2', '3', '3', '9', Phone.LEFT_SOFT);
        Phone.waitForMenu(midlet, 2, 2000);
        assertEquals("AEW", new String(midlet.initials));
        assertTrue(midlet.initialsSet);
    }

    @Test
    public void multiTapCyclesCommitsAndDeletes() throws Exception {
        midlet.showOptions();
        Phone.waitForMenu(midlet, 3, 2000);
        // The options list starts on its first item, so two DOWNs reach Initials.
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 6, 2000);
        MenuScreen menu = midlet.menuScreen;
        menu.inputChars = new char[3];
        menu.cursorPos = 0;
        // A single-letter key with nothing pending commits at once; five presses of 7 wrap round
        // PQRS to P.
        Phone.press(menu, '1', '7', '7', '7', '7', '7');
        // The dot is committed in slot 0 and P still waits in slot 1, hence cursor 1.
        assertEquals(".P", new String(menu.inputChars, 0, 2));
        assertEquals(1, menu.cursorPos);
        // Back deletes the letter under the cursor; on an empty slot it steps back first.
        Phone.press(menu, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(0, menu.cursorPos);
        assertEquals(0, menu.inputChars[0]);
        // A different key moves on; confirming on the last slot hands the initials back.
        Phone.press(menu, '8', '8', '4', '2', Phone.LEFT_SOFT);
        Phone.waitForMenu(midlet, 3, 2000);
        // 8 twice gives U, 4 commits it and gives G, and 2 commits G and gives A.
        assertEquals("UGA", new String(midlet.initials));
    }
}
