/*
 * Launches the game without waiting and checks that the menu screen starts in mode 5. After the
 * main menu appears, it checks the five entries and that the selection starts on New game with
 * Resume disabled.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsTheSplashThenTheMainMenuWithItsFiveItems() throws Exception {
        FrancisMidlet midlet = Phone.launch();
        assertEquals(5, midlet.menuScreen.mode);
        Phone.waitForMenu(midlet, 1, 10000);
        assertArrayEquals(new String[] {"Resume", "New game", "High scores", "Options", "Help"},
                midlet.menuScreen.items);
        // Nothing to resume yet: the selection starts on New game.
        assertFalse(midlet.menuScreen.enabledFlags[0]);
        assertEquals(1, midlet.menuScreen.selectedIndex);
    }
}
