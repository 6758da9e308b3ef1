/*
 * Checks that TimelineHistory puts two events taken at the same instant and place into a single
 * interval, whose cluster holds only the event that carries TimelineEventInfo.
 */
package eu.jalvirix.dailycompanion.data_visualisation.maps.timeline;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.timeline.map.TimelineEvent;
import app.timeline.map.TimelineEventInfo;

@RunWith(RobolectricTestRunner.class)
public class TimelineHistoryTest {

    @Test
    public void aTripWithinOneSecondHasOneIntervalWithItsEvent() {
        // A fixed millisecond time keeps the result independent of the test clock.
        Date time = new Date(1700000000000L);
        TimelineEvent braking = new TimelineEvent(45.07, 7.68, time, new TimelineEventInfo(1, 3, 0));
        TimelineHistory history = new TimelineHistory(Arrays.asList(new TimelineEvent(45.07, 7.68, time, null), braking));
        assertEquals(1, history.getIntervalCount());
        assertEquals(Arrays.asList(braking), history.getClusters().get(0).getMarkers());
    }
}
