/*
 * Flips the sound, vibration and hold-throttle toggles through the options menu and saves. It then
 * sets the static flags to the opposite values and checks that loadGame restores the flipped ones.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void theThreeTogglesAreSavedAndReadBack() throws Exception {
        FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.press(midlet.menuScreen, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(midlet, 3, 2000);
        // FIRE flips an entry in place and the menu stays open; entries 0, 1 and 4 are the ones
        // flipped here.
        Phone.press(midlet.menuScreen, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN,
                Phone.FIRE);
        assertArrayEquals(new String[] {"Sound off", "Vibration off", "Initials", "Clear records",
                "Hold throttle on"}, midlet.menuScreen.items);
        assertTrue(midlet.saveGame());
        // The flags are static, so setting each to the opposite of what was saved shows that
        // loadGame writes all three.
        FrancisMidlet.soundOn = true;
        FrancisMidlet.vibrationOn = true;
        FrancisMidlet.holdThrottleOn = false;
        assertTrue(midlet.loadGame());
        assertFalse(FrancisMidlet.soundOn);
        assertFalse(FrancisMidlet.vibrationOn);
        assertTrue(FrancisMidlet.holdThrottleOn);
    }
}
