/*
 * Both screens' getDurationString turn ISO 8601 durations into hours, minutes and seconds, filling
 * a zero between the given units, so PT1H5S becomes 1時0分5秒; PT0S and an empty string give an empty
 * string.
 */
package com.sellato.ytfind;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DurationTest {
    @Test
    public void isoDurationsBecomeHoursMinutesAndSecondsOnBothScreens() {
        SearchBaseFragment search = new SearchBaseFragment();
        VideoListFragment playlist = new VideoListFragment();
        String[][] cases = {
            {"PT1H2M3S", "1時2分3秒"}, {"PT1H5S", "1時0分5秒"}, {"PT42M33S", "42分33秒"},
            {"PT10M", "10分0秒"}, {"PT45S", "45秒"}, {"PT0S", ""}, {"", ""},
        };
        for (String[] c : cases) {
            // The input is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], search.getDurationString(c[0]));
            assertEquals(c[0], c[1], playlist.getDurationString(c[0]));
        }
    }
}
