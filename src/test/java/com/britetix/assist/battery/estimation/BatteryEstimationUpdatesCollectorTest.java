/*
 * Feeds BatteryEstimationUpdatesCollector timed level readings for one address and reads back the
 * per-step interval durations that it stores in the app's repository. BatteryEstimationCalculator
 * turns those durations into an estimate, which the test reads in whole hours. Readings are given
 * as level and hour pairs on a clock that starts at the epoch. The last case mixes a reading with
 * an explicit time and one without, under a non-UTC default zone.
 */
package com.britetix.assist.battery.estimation;

import com.britetix.assist.app.AssistApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** The recharge estimate: each 10 % step timed from a full charge, in the app's own store. */
@RunWith(RobolectricTestRunner.class)
public class BatteryEstimationUpdatesCollectorTest
{
    private static final String MAC = "00:11:22:33:44:0D";
    private static final long HOUR = 3600000L;

    private final BatteryEstimationRepository repository = AssistApp.instance().batteryEstimationRepository();
    private final BatteryEstimationUpdatesCollector collector = new BatteryEstimationUpdatesCollector(repository, 100);

    /** Levels at hours: level, hour, level, hour, ... */
    private void levels(int... levelsAndHours)
    {
        for (int i = 0; i < levelsAndHours.length; i += 2) {
            // Hour offsets become Date values counted from epoch 0. For example, level 80 at hour
            // 2 becomes 2 × 3,600,000 = 7,200,000 ms.
            collector.batteryLevelUpdate(MAC, levelsAndHours[i], new Date(levelsAndHours[i + 1] * HOUR));
        }
    }

    private long hoursLeftAt(int level)
    {
        // Integer division truncates the calculator's millisecond estimate to whole hours.
        return BatteryEstimationCalculator.calculateEstimationWithIntervalDurations(level, repository.fetchIntervalDurations(MAC)) / HOUR;
    }

    @Test
    public void nothingIsEstimatedBeforeTheFirstFullCharge()
    {
        assertEquals(0, hoursLeftAt(60));
        levels(80, 0, 70, 2, 60, 4);
        assertEquals(0, hoursLeftAt(60));
    }

    @Test
    public void stepsOfTwoHoursAfterAFullChargeLeaveTwoHoursPerStep()
    {
        levels(100, 0, 90, 2, 80, 4, 70, 6);

        // Three 2 h steps since the full charge average 2 h per step. At 70 % seven steps remain,
        // so 7 × 2 = 14 h. At 100 % ten steps remain, so 20 h.
        assertEquals(14, hoursLeftAt(70));
        assertEquals(20, hoursLeftAt(100));
        assertEquals(0, hoursLeftAt(0));
    }

    @Test
    public void aNewFullChargeClearsTheLaterStepsAndAGapCountsForTheStepsItSpans()
    {
        // Four 1 h steps are stored here. Only if the second 100 % reading discards them does the
        // average come out at 4 h, which gives 28.
        levels(100, 0, 90, 1, 80, 2, 70, 3, 60, 4);
        // Charged, 4 h to 90 %, then no readings until 70 % 8 h later.
        levels(100, 10, 90, 14, 70, 22);

        // (4 h + 8 h + 0 h) / 3 steps, for the 7 steps left.
        assertEquals(28, hoursLeftAt(70));
    }

    @Test
    public void aLiveReadingIsTimedOnTheSameClockAsAReadingWithItsTime()
    {
        TimeZone zone = TimeZone.getDefault();
        // With a zone five hours from UTC, any mix of local and UTC time inside the collector
        // would show up as a 5 h error in the interval.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            collector.batteryLevelUpdate(MAC, 100, new Date(System.currentTimeMillis() - 2 * HOUR));
            // This overload takes no date, so the collector supplies the current time itself. The
            // assert allows 2000 ms for the time the test takes to run.
            collector.batteryLevelUpdate(MAC, 90);
            assertEquals(2 * HOUR, repository.fetchIntervalDurations(MAC)[0], 2000);
        } finally {
            // Restoring in finally keeps the changed default zone from leaking into later tests in
            // the same JVM.
            TimeZone.setDefault(zone);
        }
    }
}
