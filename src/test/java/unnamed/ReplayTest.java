/*
 * Records two car events into a replay byte array, reads that array back into a fresh state as a
 * shadow, and checks that an oversized time gap makes recording yield no data.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplayTest {

    @Test
    public void aRecordedRunPlaysBackWithItsLapTimes() {
        TrackDecoder track = Tables.track(1, false);
        DecoderState car = new DecoderState(track, null);
        car.startRecording();
        car.recording = true;
        car.segment = 3;
        car.trackPosition = 50000;
        car.recordEvent(2);
        car.segment = 7;
        car.recordEvent(0);
        int[] laps = {7100, 6000, 6100, 7700, 5900};
        car.replayHeader = laps.clone();
        byte[] data = car.buildReplayData();
        // Header, a side change with its place (position in steps of 1024), a cell change without.
        assertEquals(20 + 5 + 3, data.length);
        assertEquals(2, data[20]);
        assertEquals(3, data[23]);
        assertEquals(50000 >> 10, data[24]);
        assertEquals(0, data[25]);

        DecoderState shadow = new DecoderState(track, null);
        shadow.loadReplay(data);
        assertTrue(shadow.replaying);
        assertArrayEquals(laps, shadow.replayHeader);
        assertEquals(3, shadow.recordIndex);
    }

    @Test
    public void aGapTooLongForTwoBytesSpoilsTheRecording() {
        DecoderState car = new DecoderState(Tables.track(1, false), null);
        car.startRecording();
        car.recording = true;
        // Moving the last tick back 70000 makes the gap larger than 65535, the most two unsigned
        // bytes can hold.
        car.lastTickTime -= 70000;
        car.recordEvent(1);
        assertNull(car.buildReplayData());
    }
}
