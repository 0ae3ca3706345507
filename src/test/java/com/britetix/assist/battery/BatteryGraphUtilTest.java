package com.britetix.assist.battery;

import com.britetix.assist.util.ValuePair;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The bucketing of the battery graph: six-hour buckets of day 0 (the graph's first day) and on. */
public class BatteryGraphUtilTest
{
    private static final Date GRAPH_START = new GregorianCalendar(2020, Calendar.MARCH, 5).getTime();

    private final BatteryGraphUtil util = new BatteryGraphUtil(Locale.ENGLISH, "%1$s %2$s", "TODAY");

    private static GraphSample sample(int day, int hour, int minute, int percent)
    {
        return new GraphSample(day, hour, minute, percent);
    }

    @Test
    public void noSamplesGiveNoPointsAndLabelsFromTheGraphStart()
    {
        ValuePair<float[], List<String>> graph = util.toPointsAndLabels(new ArrayList<GraphSample>(), GRAPH_START);

        assertEquals(0, graph.first().length);
        assertEquals(60, graph.second().size());
        assertEquals(Arrays.asList("5 MAR", "6 MAR"), graph.second().subList(0, 2));
    }

    @Test
    public void aGapIsBridgedAndAnEveningSampleAfterItGoesToTheNextDay()
    {
        // Nothing on day 0, 80 % on day 1 at 10:00, then nothing until day 3 at 22:30.
        ValuePair<float[], List<String>> graph = util.toPointsAndLabels(
                Arrays.asList(sample(1, 10, 0, 80), sample(3, 22, 30, 60)), GRAPH_START);

        // The empty day 0 is left out and the labels start a day later. Day 1 from 00:00 to day 4
        // at 00:00 (21:00 - 03:00 belongs to the next day), the gap a straight line.
        float[] points = graph.first();
        assertEquals(13, points.length);
        assertEquals(-1f, points[0], 0.001f);
        assertEquals(0.8f, points[2], 0.001f);
        assertEquals(0.7f, points[7], 0.001f);
        assertEquals(0.6f, points[12], 0.001f);
        assertEquals("6 MAR", graph.second().get(0));
    }

    @Test
    public void aFullChargeReachesTheTopAndEarlierDaysOnlyShapeTheFirstPoint()
    {
        List<GraphSample> samples = Arrays.asList(
                sample(-1, 20, 0, 20),
                sample(0, 8, 0, 100),
                sample(0, 10, 0, 90), sample(0, 14, 0, 80),
                sample(0, 19, 0, 70));

        // 00:00 lies between 20 % and 100 %; 12:00 is the mean of its two samples.
        assertArrayEquals(new float[]{0.6f, 1f, 0.85f, 0.7f}, util.toPointsAndLabels(samples, GRAPH_START).first(), 0.001f);
    }
}
