package com.bradetro.j2me.francis;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.DecoderState;
import unnamed.GameScreen;

/**
 * Starts the game in MicroEmulator's headless device, as org.microemu.app.Headless does, with an
 * in-memory record store, and presses the phone's keys. Each test class runs in its own JVM.
 */
final class Phone {

    /**
     * Game keys are negative codes; digits go to press as their characters, so '2' is key 50.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static FrancisMidlet launch() throws Exception {
        Headless headless = new Headless();
        // Headless keeps its emulator private, so reflection reaches it to pass these arguments in
        // place of a command line.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        // With --rms memory each JVM starts with no save; --appclassloader system loads the MIDlet
        // through the system class loader, the one that loads this test.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                FrancisMidlet.class.getName())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        return (FrancisMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Launches the game and waits for the main menu. */
    static FrancisMidlet launchToMainMenu() throws Exception {
        FrancisMidlet midlet = launch();
        waitForMenu(midlet, 1, 10000);
        return midlet;
    }

    /** From the main menu, the first time: New game asks for the initials, then lists the modes. */
    static void toGameModes(FrancisMidlet midlet) throws Exception {
        press(midlet.menuScreen, FIRE);
        waitForMenu(midlet, 6, 2000);
        press(midlet.menuScreen, '2', '3', '4', LEFT_SOFT);
        waitForMenu(midlet, 2, 2000);
    }

    /** From the game modes, a single race on the first track. */
    static DecoderState startSingleRace(FrancisMidlet midlet) throws Exception {
        press(midlet.menuScreen, FIRE);
        waitForMenu(midlet, 8, 2000);
        press(midlet.menuScreen, FIRE);
        return waitForGreenLight(midlet);
    }

    /** From the game modes, the first round of a challenge. */
    static DecoderState startChallenge(FrancisMidlet midlet) throws Exception {
        press(midlet.menuScreen, DOWN, FIRE);
        waitForMenu(midlet, 9, 2000);
        press(midlet.menuScreen, LEFT_SOFT);
        return waitForGreenLight(midlet);
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns at once;
        // otherwise it is polled every 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Presses and releases keys on a screen, a little apart, as a thumb would. */
    static void press(GameScreen screen, int... keys) throws InterruptedException {
        for (int key : keys) {
            // Each key is released at once; driveALap calls keyPressed alone to hold the
            // accelerator.
            screen.keyPressed(key);
            screen.keyReleased(key);
            Thread.sleep(120);
        }
    }

    /**
     * Waits for the menu screen to show the screen id, done with its opening animation; the
     * condition must hold twice, since a screen is built field by field on the game's own timer.
     */
    static void waitForMenu(final FrancisMidlet midlet, final int menuId, long millis) throws Exception {
        Callable<Boolean> shown = new Callable<Boolean>() {
            public Boolean call() {
                return midlet.menuScreen.menuId == menuId && !midlet.menuScreen.animating
                        && midlet.display.getCurrent() == midlet.menuScreen;
            }
        };
        do {
            // The message carries the id on show, to tell where navigation stopped.
            waitFor("menu " + menuId + " (at " + midlet.menuScreen.menuId + ")", shown, millis);
            Thread.sleep(150);
        } while (!shown.call());
    }

    /** Waits for the race of the current round to reach its green light (phase 4). */
    static DecoderState waitForGreenLight(final FrancisMidlet midlet) throws Exception {
        waitFor("green light", new Callable<Boolean>() {
            public Boolean call() {
                // gameCanvas is checked for null first, since polling may start before the race
                // screen exists.
                return midlet.gameCanvas != null && midlet.gameCanvas.phase == 4 && midlet.gameCanvas.banner == null;
            }
        }, 15000);
        // The car is picked by playerIndex, so in two-player mode each turn returns that turn's
        // car.
        return midlet.gameCanvas.cars[midlet.gameCanvas.playerIndex];
    }

    /** Holds the accelerator until the car has driven a lap. */
    static void driveALap(FrancisMidlet midlet, final DecoderState car) throws Exception {
        midlet.gameCanvas.keyPressed(UP);
        waitFor("a lap", new Callable<Boolean>() {
            public Boolean call() {
                // This waits for exactly one lap, so the race must start with lapCount 0.
                return car.lapCount == 1;
            }
        }, 30000);
    }

    /** Lets the AI take the player's car, as the game does once the car has finished. */
    static void letAiFinish(FrancisMidlet midlet) {
        DecoderState car = midlet.gameCanvas.cars[midlet.gameCanvas.playerIndex];
        car.aiMode = true;
        car.recording = false;
    }

    private Phone() {
    }
}
