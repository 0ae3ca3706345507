/*
 * Persists estimation state in Preferences, one key per value, each formed from a fixed prefix,
 * '#' and the upper-cased device id. Durations are a JSON array string, intervals are ints
 * defaulting to MISSING, the begin time is epoch milliseconds and the peak flag is stored as 1 or
 * 0.
 */
package com.britetix.assist.battery.estimation;

import com.britetix.assist.battery.BatteryConstants;
import com.britetix.assist.diagnostics.Logg;
import com.lanvobex.jabraassist.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefsBatteryEstimationRepositoryImpl implements BatteryEstimationRepository {
    private final static String PREFS_KEY_SEP = "#";
    /**
     * Default for absent intervals and begin time; a negative current interval tells the collector
     * no peak has been seen.
     */
    private final static int MISSING = -1;

    @Override
    public void storeIntervalDuration(String deviceId, int interval, long value) {
        String key = prefsKeyDurations(deviceId);
        try {
            String jsonString = Preferences.getString(key, "");
            // With nothing stored, starts from NUM_ESTIMATION_INTERVALS zeros so untouched slots
            // hold 0 rather than being absent.
            JSONArray values = jsonString.isEmpty() ?
                    new JSONArray(new ArrayList<Long>(Collections.nCopies(BatteryConstants.NUM_ESTIMATION_INTERVALS, 0L)))
                    :
                    new JSONArray(jsonString);

            // org.json pads with nulls when interval is beyond the array's length; the whole array
            // is written back as one string.
            values.put(interval, value);
            Preferences.setString(key, values.toString());
        } catch (JSONException e) {
            // On a parse failure the stored string is left unchanged and the new value is dropped.
            Logg.w("PrefsBatteryEstimationRepositoryImpl", "WARNING! JSONException thrown in storeIntervalDuration.");
        }
    }

    @Override
    public Long[] fetchIntervalDurations(String deviceId) {
        String key = prefsKeyDurations(deviceId);

        try {
            String jsonString = Preferences.getString(key, "");
            JSONArray values = jsonString.isEmpty() ?
                    new JSONArray(new ArrayList<Long>(Collections.nCopies(BatteryConstants.NUM_ESTIMATION_INTERVALS, 0l)))
                    :
                    new JSONArray(jsonString);

            // Length follows the stored array, which need not equal NUM_ESTIMATION_INTERVALS.
            Long[] durations = new Long[values.length()];
            for (int i = 0, len = durations.length; i < len; i++) {
                // optLong turns null or non-numeric entries into 0, e.g. [1200,null,300] reads as
                // 1200, 0, 300.
                durations[i] = values.optLong(i, 0l);
            }

            return durations;
        } catch (JSONException e) {
            Logg.w("PrefsBatteryEstimationRepositoryImpl", "WARNING! JSONException thrown in fetchIntervalDurations.");
            // Callers get null, not an array, when the stored JSON cannot be parsed.
            return null;
        }
    }

    @Override
    public void storeCurrentInterval(String deviceId, int currentInterval) {
        Preferences.setInt(prefsKeyCurrentInterval(deviceId), currentInterval);
    }

    @Override
    public int fetchCurrentInterval(String deviceId) {
        return Preferences.getInt(prefsKeyCurrentInterval(deviceId), MISSING);
    }

    @Override
    public void storePreviousInterval(String deviceId, int previousInterval) {
        Preferences.setInt(prefsKeyPreviousInterval(deviceId), previousInterval);
    }

    @Override
    public int fetchPreviousInterval(String deviceId) {
        return Preferences.getInt(prefsKeyPreviousInterval(deviceId), MISSING);
    }

    @Override
    public void storeIntervalBeginTime(String deviceId, Date intervalBeginTime) {
        // intervalBeginTime must be non-null.
        Preferences.setLong(prefsKeyIntervalBeginTime(deviceId), intervalBeginTime.getTime());
    }

    @Override
    public Date fetchIntervalBeginTime(String deviceId) {
        // MISSING widens to -1L; any negative stored time is reported as null, meaning no begin
        // time.
        long t = Preferences.getLong(prefsKeyIntervalBeginTime(deviceId), MISSING);
        return (t < 0) ? null : new Date(t);
    }

    @Override
    public void storeAtPeakValueFlag(String deviceId, boolean isAtPeakValue) {
        Preferences.setInt(prefsKeyAtPeakValueFlag(deviceId), isAtPeakValue ? 1 : 0);
    }

    @Override
    public boolean fetchAtPeakValueFlag(String deviceId) {
        // An absent flag reads as 0, i.e. false.
        return Preferences.getInt(prefsKeyAtPeakValueFlag(deviceId), 0) != 0;
    }

    @Override
    public void deleteAll(String deviceId) {
        // Removes all five keys, so every fetch then returns its default.
        Preferences.remove(prefsKeyDurations(deviceId));
        Preferences.remove(prefsKeyCurrentInterval(deviceId));
        Preferences.remove(prefsKeyPreviousInterval(deviceId));
        Preferences.remove(prefsKeyIntervalBeginTime(deviceId));
        Preferences.remove(prefsKeyAtPeakValueFlag(deviceId));
    }

    /**
     * Keys look like BATTERY_ESTIMATION_DURATIONS#ABC1 for device id abc1, so case differences in
     * the id map to the same key.
     */
    private String prefsKeyDurations(String deviceId) {
        return new StringBuilder()
                .append("BATTERY_ESTIMATION_DURATIONS")
                .append(PREFS_KEY_SEP).append(deviceId.toUpperCase())
                .toString();
    }

    private String prefsKeyCurrentInterval(String deviceId) {
        return new StringBuilder()
                .append("BATTERY_ESTIMATION_CURRENT_INTERVAL")
                .append(PREFS_KEY_SEP).append(deviceId.toUpperCase())
                .toString();
    }

    private String prefsKeyPreviousInterval(String deviceId) {
        return new StringBuilder()
                .append("BATTERY_ESTIMATION_PREVIOUS_INTERVAL")
                .append(PREFS_KEY_SEP).append(deviceId.toUpperCase())
                .toString();
    }

    private String prefsKeyIntervalBeginTime(String deviceId) {
        return new StringBuilder()
                .append("BATTERY_ESTIMATION_INTERVAL_BEGIN_TIME")
                .append(PREFS_KEY_SEP).append(deviceId.toUpperCase())
                .toString();
    }

    private String prefsKeyAtPeakValueFlag(String deviceId) {
        return new StringBuilder()
                .append("BATTERY_ESTIMATION_AT_PEAK_VALUE_FLAG")
                .append(PREFS_KEY_SEP).append(deviceId.toUpperCase())
                .toString();
    }
}
