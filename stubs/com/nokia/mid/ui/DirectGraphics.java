/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image drawing
 * that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /**
     * Draws the image turned counter-clockwise by the rotation part of manipulation (0, 90, 180 or
     * 270), then flipped by FLIP_HORIZONTAL and FLIP_VERTICAL; the anchor places the result.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
