package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DecoderState;
import unnamed.GameCanvas;
import unnamed.TrackDecoder;

/**
 * The race's own step, called as its ticker calls it, in a paused challenge on the first track.
 */
public class RaceStepTest {

    /**
     * Both tests share these; the race is paused, so only the calls below move the cars.
     */
    private static GameCanvas race;
    private static DecoderState player;
    private static DecoderState rival;

    @BeforeClass
    public static void pauseAChallenge() throws Exception {
        FrancisMidlet midlet = Phone.launchToMainMenu();
        Phone.toGameModes(midlet);
        player = Phone.startChallenge(midlet);
        race = midlet.gameCanvas;
        rival = race.rival;
        Phone.press(race, Phone.RIGHT_SOFT);
        Phone.waitForMenu(midlet, 5, 2000);
    }

    private static Object call(String name, Object... args) throws Exception {
        // The first declared method with that name is taken, whatever its parameters; invoke
        // unboxes the Integer arguments to int.
        for (Method method : GameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(race, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void bothCarsAdvanceExactlyTheFrameTime() throws Exception {
        // Coming back onto the track (state 2) counts its 750 ms down by the time stepped.
        player.state = rival.state = 2;
        player.stateTimer = rival.stateTimer = 750;
        // 750 - 45 = 705 for both cars, so each is stepped once, neither twice nor skipped.
        call("stepPhysics", 45);
        assertEquals(705, player.stateTimer);
        assertEquals(705, rival.stateTimer);
    }

    @Test
    public void aCarMovedAloneHitsTheWall() throws Exception {
        // The rival, moved alone as in a solo race, slides over the wall cell at column 7, row 10.
        rival.state = 1;
        rival.stateTimer = 1500;
        rival.crashed = true;
        // Tiles are 12 pixels wide, so x 86 lies in column 7, which spans 84 to 95.
        rival.posX = TrackDecoder.toFixed(86 + rival.offsetX);
        rival.posY = TrackDecoder.toFixed(122 + rival.offsetY);
        rival.velocity.x = 65536;
        assertTrue((Boolean) call("moveCar", rival, null, 30));
    }
}
