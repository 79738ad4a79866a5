/*
 * Steps a car's decoder state along the cells of the first two tracks. The checks cover carrying
 * leftover distance into the next cell, wrapping after the last cell, swapping the lane flag at
 * corners, and whether advanceBy and skipSamples undo each other.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackDecoderTest {

    /**
     * A cell's length depends on both the cell and the lane flag, so the same cell can be longer
     * or shorter in the other lane.
     */
    private static int length(TrackDecoder track, DecoderState car) {
        return track.getTableValue(car.segment, car.sideFlag);
    }

    @Test
    public void steppingCarriesTheLeftoverIntoTheNextCell() {
        TrackDecoder track = Tables.track(1, false);
        DecoderState car = new DecoderState(track, null);
        car.trackPosition = length(track, car) - 1;
        // One unit short of the cell's end, stepState stays in cell 0 and returns false.
        assertFalse(track.stepState(car));
        int x = car.posX, y = car.posY;
        // The position is now the cell length plus 1000, so stepping moves to cell 1 and keeps the
        // 1000 units beyond the boundary.
        car.trackPosition += 1001;
        track.stepState(car);
        assertEquals(1, car.segment);
        assertEquals(1000, car.trackPosition);
        assertEquals(65536, car.replayClock);
        // The path goes on where the last cell ended: under a pixel's step for 1000 units.
        assertTrue(Math.abs(TrackDecoder.fromFixed(car.posX - x)) + Math.abs(TrackDecoder.fromFixed(car.posY - y)) <= 1);
    }

    @Test
    public void theTrackWrapsAtItsLastCellAndSetsTheDirectionOfTravel() {
        TrackDecoder track = Tables.track(1, false);
        DecoderState car = new DecoderState(track, null);
        track.stepState(car);
        assertEquals(0, car.trackHeading);
        car.segment = 6;
        track.stepState(car);
        // The first track runs north, then east along its top.
        assertEquals(90 << 16, car.trackHeading);
        car.segment = track.lowerNibbles.length - 1;
        car.trackPosition = length(track, car);
        // A position exactly equal to the last cell's length already counts as past it. stepState
        // reports the wrap by returning true and restarts at cell 0, position 0.
        assertTrue(track.stepState(car));
        assertEquals(0, car.segment);
        assertEquals(0, car.trackPosition);
    }

    @Test
    public void aCornerOfTheOtherDirectionSwapsTheLanes() {
        // The octagon's cell 1 is a straight and cell 2 a 45 degree corner with the other bit.
        TrackDecoder octagon = Tables.track(2, false);
        DecoderState car = new DecoderState(octagon, null);
        car.segment = 1;
        // Ten units past the end of cell 1, so stepping lands just inside cell 2 with the lane
        // flag set.
        car.trackPosition = length(octagon, car) + 10;
        octagon.stepState(car);
        assertEquals(2, car.segment);
        assertTrue(car.sideFlag);
        // Going back 20 units crosses the same boundary in reverse and clears the lane flag again.
        octagon.skipSamples(car, 20);
        assertEquals(1, car.segment);
        assertFalse(car.sideFlag);
        // A straight into a right angle corner of the same bit keeps the lane.
        TrackDecoder square = Tables.track(1, false);
        car = new DecoderState(square, null);
        car.segment = 3;
        car.trackPosition = length(square, car) + 10;
        square.stepState(car);
        assertEquals(4, car.segment);
        assertFalse(car.sideFlag);
    }

    @Test
    public void advanceByCountsTheLapThatSkipSamplesTakesBack() {
        TrackDecoder track = Tables.track(1, false);
        DecoderState car = new DecoderState(track, null);
        car.segment = track.lowerNibbles.length - 1;
        car.trackPosition = length(track, car) - 100;
        // With 100 units left in the last cell, 16384 units wrap into cell 0 at 16384 - 100 =
        // 16284 and add one lap.
        track.advanceBy(car, 16384);
        assertEquals(0, car.segment);
        assertEquals(16284, car.trackPosition);
        assertEquals(1, car.lapCount);
        track.skipSamples(car, 16384);
        assertEquals(track.lowerNibbles.length - 1, car.segment);
        assertEquals(length(track, car) - 100, car.trackPosition);
        assertEquals(0, car.lapCount);
    }
}
