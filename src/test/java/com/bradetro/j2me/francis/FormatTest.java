/*
 * Checks the two static text helpers: placeholder filling in format, and the zero-padded minutes,
 * seconds and milliseconds that formatTime produces.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatTest {

    @Test
    public void formatFillsEveryPlaceholderInOrder() {
        assertEquals("Grip 2 Power 3 Weight 2",
                FrancisMidlet.format("Grip {0} Power {1} Weight {0}", new String[] {"2", "3"}));
        // Placeholders are filled in order over the text built so far, so the "{1}" put in for {0}
        // is itself replaced by "b".
        assertEquals("b b", FrancisMidlet.format("{0} {1}", new String[] {"{1}", "b"}));
        assertEquals("no args", FrancisMidlet.format("no args", new String[0]));
    }

    @Test
    public void formatTimeShowsMinutesSecondsAndMillisClamped() {
        assertEquals("01'23'456", FrancisMidlet.formatTime(83456));
        assertEquals("05'00'000", FrancisMidlet.formatTime(5 * 60 * 1000));
        assertEquals("00'00'007", FrancisMidlet.formatTime(7));
        // A time too long for two minute digits is shown clamped to 99'59'999.
        assertEquals("99'59'999", FrancisMidlet.formatTime(Integer.MAX_VALUE));
    }
}
