package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vec3Test {

    /**
     * Converts a 16.16 fixed-point angle to degrees as a double.
     */
    private static double degrees(int fixed) {
        return fixed / 65536.0;
    }

    @Test
    public void atan2InterpolatesBetweenTableEntries() {
        Tables.load();
        int x = 65536;
        // The tangent of 10.1 degrees scaled by 65536 lands between table entries, so the result
        // must be interpolated to within 0.02 degrees.
        assertEquals(10.1, degrees(Vec3.atan2(x, (int) Math.round(Math.tan(Math.toRadians(10.1)) * x))), 0.02);
        assertEquals(75.0, degrees(Vec3.atan2(x, (int) Math.round(Math.tan(Math.toRadians(75.0)) * x))), 0.02);
        // Negating the first argument gives the negative angle.
        assertEquals(-33.3, degrees(Vec3.atan2(-x, (int) Math.round(Math.tan(Math.toRadians(33.3)) * x))), 0.02);
    }

    @Test
    public void rotateTurnsWithoutMirroring() {
        Tables.load();
        Vec3 east = new Vec3();
        east.x = 65536;
        Vec3 turned = Vec3.rotate(east, 0, new Vec3());
        assertEquals(65536, turned.x, 2);
        assertEquals(0, turned.y);
        Vec3.rotate(east, 45 << 16, turned);
        // 65536 times cos 45 degrees is about 46341. Equal positive x and y show the turn goes
        // toward +y and is not mirrored.
        assertEquals(46341, turned.x, 4);
        assertEquals(46341, turned.y, 4);
    }
}
