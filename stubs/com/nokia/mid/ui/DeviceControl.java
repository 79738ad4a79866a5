/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. Vibration and the
 * backlight are the phone's hardware: here they do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }

    public static void setLights(int light, int level) {
    }
}
