/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The tone is the phone's
 * speaker: here it plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(int frequency, long duration) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
