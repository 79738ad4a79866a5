/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP Graphics in a
 * DirectGraphics that draws through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    /** MIDP transforms by clockwise quarter turns, plain and mirrored first. */
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
        {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
    };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int counterClockwise = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                // A flip after the turn equals a mirror before a turn the other way; a vertical
                // flip is a horizontal one and a half turn.
                boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != flipV;
                int clockwise = (mirror ? counterClockwise : -counterClockwise) + (flipV ? 180 : 0);
                clockwise = (clockwise % 360 + 360) % 360;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        TRANSFORMS[mirror ? 1 : 0][clockwise / 90], x, y, anchor);
            }
        };
    }
}
