package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CameraTest {

    private static Camera camera;

    /** The first track's map, where tile row 10 is wall, three road tiles, wall: columns 3 to 7. */
    @BeforeClass
    public static void loadTheFirstTrack() {
        camera = new Camera(0, 0, 128, 124, true, null);
        camera.loadMap(new ResourceIndexReader("/res/a").readNextEntry(), null, null);
        camera.parseGrid(new ResourceIndexReader("/res/d1").readNextEntry());
        // Tile flag 2 is wall and 0 is road; tiles are 12 pixels wide, so column 7 spans x 84 to
        // 95.
        assertEquals(2, camera.tileFlags[camera.tileGridShorts[10][7]]);
        assertEquals(0, camera.tileFlags[camera.tileGridShorts[10][6]]);
    }

    @Test
    public void aBoxOnTheRoadHitsNothing() {
        // x 50 to 57 lies in column 4, inside the road.
        assertFalse(camera.collides(50, 122, 8, 8, 0, null, true));
    }

    @Test
    public void aBoxOverTheWallRecordsTheCellAndTheMeanOverlap() {
        assertTrue(camera.collides(78, 122, 8, 6, 0, null, true));
        assertArrayEquals(new int[] {7, -1, -1, -1}, camera.hitX);
        assertArrayEquals(new int[] {10, -1, -1, -1}, camera.hitY);
        // The box's columns 6 and 7 and rows 0 to 5 overlap the wall.
        assertEquals(6, camera.hitOffsetX[0]);
        assertEquals(2, camera.hitOffsetY[0]);
        // Asked only whether it hits, the camera records nothing.
        assertTrue(camera.collides(78, 122, 8, 6, 0, null, false));
        // hitX[0] held 7 from the call above, so this call also clears the earlier record.
        assertEquals(-1, camera.hitX[0]);
    }

    @Test
    public void aQuarterTurnSwapsTheBoxsWidthAndHeight() {
        // Upright, the box spans x 74 to 77 on the road; turned, it is 12 wide from x 74 and
        // reaches the wall at x 84.
        assertFalse(camera.collides(74, 122, 4, 12, 0, null, true));
        assertTrue(camera.collides(74, 122, 4, 12, 1, null, true));
    }
}
