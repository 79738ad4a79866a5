/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The tone is the phone's
 * speaker: here it keeps its settings and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    private final int frequency;
    private final long duration;
    private int gain;

    public Sound(int frequency, long duration) {
        this.frequency = frequency;
        this.duration = duration;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
