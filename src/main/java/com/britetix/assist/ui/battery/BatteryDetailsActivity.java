/*
 * Shows a headset's battery details: three remaining-time tiles (talk, music, standby), a recharge
 * suggestion tile and a scrollable battery history graph. onCreate reads the device id and battery
 * percent from the launch intent and builds one calculator per usage mode. It then starts a
 * background task that loads samples from four days back, turns them into graph points and labels,
 * and estimates the remaining hours from the last point. That estimate sets the recharge date the
 * suggestion tile reads. The screen listens for headset status only between onResume and onPause,
 * and closes when a primary connection message other than "connected" arrives; on dev builds,
 * tapping the graph header picks a saved log and reloads the graph.
 */
package com.britetix.assist.ui.battery;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.britetix.assist.app.AppInfo;
import com.britetix.assist.app.AssistApp;
import com.britetix.assist.battery.BatteryGraphUtil;
import com.britetix.assist.battery.BatterySamplesFetcher;
import com.britetix.assist.battery.BatteryTimeRemainingCalculator;
import com.britetix.assist.battery.DummyBatteryTimeRemainingCalculator;
import com.britetix.assist.battery.LinearBatteryTimeRemainingCalculator;
import com.britetix.assist.battery.estimation.BatteryEstimationCalculator;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.devices.capabilities.BatteryDetailsCapability;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.diagnostics.BatteryLog;
import com.britetix.assist.ui.util.ViewUtils;
import com.britetix.assist.util.Action;
import com.britetix.assist.util.L10N;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.ValuePair;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class BatteryDetailsActivity
        extends ActivityBase
        implements HeadsetStatus.HeadsetStatusListener {

    /**
     * Intent extra keys written by start and read back in onCreate; the two must stay in sync.
     */
    private static final String EXTRA_DEVICE_ID = "device_id";

    private static final String EXTRA_BATTERY_LEVEL = "battery_level";

    /**
     * Replaced in onCreate from the intent's device id; stays NONE only when the activity has no
     * intent.
     */
    private BritetixDevices device = BritetixDevices.NONE;

    /**
     * One calculator per usage mode, built in onCreate: linear from the device's nominal minutes
     * when it has them, otherwise a dummy.
     */
    private BatteryTimeRemainingCalculator talkTimeRemainingCalculator;

    private BatteryTimeRemainingCalculator musicTimeRemainingCalculator;

    private BatteryTimeRemainingCalculator standbyTimeRemainingCalculator;

    private BatteryGraphView batteryGraphView;

    /**
     * Seeded from the launch intent and then replaced only by positive readings in
     * onBatteryStatusUpdate.
     */
    private int currentBatteryPercent = 0;

    /**
     * Set by the graph task's onPostExecute, so it is null until that task finishes; it also stays
     * null when the estimate is under one hour, which keeps the suggestion tile hidden.
     */
    private Date recommendedRechargeDate = null;

    public static void start(
            final Activity activity,
            final int deviceId,
            final int currentBatteryPercent) {
        Intent intent = new Intent(activity, BatteryDetailsActivity.class);

        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_BATTERY_LEVEL, currentBatteryPercent);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra passes -1 to the device lookup.
            device = BritetixDevices.tryObtainFromNumericId(
                    intent.getIntExtra(EXTRA_DEVICE_ID, -1));
            currentBatteryPercent =
                    intent.getIntExtra(EXTRA_BATTERY_LEVEL, 0);
            // Calculators must exist before onResume, because updateTimeRemainingTiles calls them
            // on every resume.
            talkTimeRemainingCalculator = createCalculator(
                    device.batteryDetails().nominalTalkTimeMinutes());
            musicTimeRemainingCalculator = createCalculator(
                    device.batteryDetails().nominalMusicTimeMinutes());
            standbyTimeRemainingCalculator = createCalculator(
                    device.batteryDetails().nominalStandbyTimeMinutes());
        }

        // The layout has to be inflated before the font setters and setupBatteryGraph look up
        // their views.
        setContentView(R.layout.battery_details_activity);
        FontSetter.setRobotoLight(findViewById(R.id.battery_time_talk_panel));
        FontSetter.setRobotoLight(findViewById(R.id.battery_time_music_panel));
        FontSetter.setRobotoLight(findViewById(R.id.battery_time_standby_panel));
        FontSetter.setRobotoLight(findViewById(R.id.battery_time_recharge_suggestion));
        // The graph loads asynchronously; its completion calls updateRechargeRecommendationTile
        // again once the date is known.
        setupBatteryGraph();

        hookUpBatteryGraphHeaderForLogImportOnDevBuilds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the listener attached only while the
        // screen is in the foreground.
        HeadsetStatus.getInstance().registerListener(this);
        updateTimeRemainingTiles();
        // On the first resume the recharge date is usually not computed yet, so the tile starts
        // hidden.
        updateRechargeRecommendationTile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HeadsetStatus.getInstance().unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceive(final int type, final String message) {
        // Status callbacks may arrive off the main thread, so the check and finish() are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1000: headset connection state
                if (type == ServiceModule.TYPE_CONNECTION_PRIMARY) {
                    // Any primary connection message other than "connected" closes the screen;
                    // other message types are ignored.
                    if (!"connected".equals(message)) {
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onBatteryStatusUpdate(final int currentBatteryPercent) {
        // Zero or negative readings are ignored and keep the previous percent; only the time tiles
        // refresh, not the graph or the recharge tile.
        if (currentBatteryPercent > 0) {
            this.currentBatteryPercent = currentBatteryPercent;
            updateTimeRemainingTiles();
        }
    }

    private void updateTimeRemainingTiles() {
        final BatteryDetailsCapability bdCap = device.batteryDetails();

        updateTimeRemainingTile(
                R.id.battery_time_talk_panel,
                R.id.battery_time_talk_value,
                bdCap.nominalTalkTimeMinutes(),
                talkTimeRemainingCalculator);

        updateTimeRemainingTile(
                R.id.battery_time_music_panel,
                R.id.battery_time_music_value,
                bdCap.nominalMusicTimeMinutes(),
                musicTimeRemainingCalculator);

        updateTimeRemainingTile(
                R.id.battery_time_standby_panel,
                R.id.battery_time_standby_value,
                bdCap.nominalStandbyTimeMinutes(),
                standbyTimeRemainingCalculator);
    }

    private void updateTimeRemainingTile(
            final int tileViewId,
            final int timeRemainingViewId,
            final Maybe<Integer> nominalTimeRemainingMinutes,
            final BatteryTimeRemainingCalculator calculator) {
        View tileView = findTypedViewById(tileViewId);
        if (tileView != null) {
            // A mode without a nominal time is hidden, but its text is still set from that mode's
            // dummy calculator.
            final int visibility = nominalTimeRemainingMinutes.hasValue() ? View.VISIBLE : View.GONE;
            tileView.setVisibility(visibility);

            // Minutes come from the mode's calculator for the shared current percent and are
            // turned into text by formatTimeRemaining.
            final int remainingMinutes = calculator.timeRemaining(currentBatteryPercent);
            final String formattedRemainingTime = formatTimeRemaining(remainingMinutes);

            TextView remainingTimeTextView =
                    ViewUtils.findTypedViewById(tileView, timeRemainingViewId);
            remainingTimeTextView.setText(formattedRemainingTime);
        }
    }

    private void updateRechargeRecommendationTile() {
        final View header = findTypedViewById(R.id.battery_time_recharge_suggestion_header);
        final View tile = findTypedViewById(R.id.battery_time_recharge_suggestion);

        // Reads the field set by the graph task; an empty Maybe means no estimate yet or under one
        // hour left.
        final Maybe<Date> recommendedRechargeDate = obtainRecommendedRechargeDate();
        if (recommendedRechargeDate.hasValue()) {
            final TextView tileValue =
                    (TextView) findTypedViewById(R.id.battery_time_recharge_suggestion_value);
            // The suggestion string resource carries markup, so Html.fromHtml renders it before
            // display.
            tileValue.setText(Html.fromHtml(
                    getString(R.string.battery_details_recharge_suggestion,
                            formatRechargeSuggestionDateString(recommendedRechargeDate.value()))));
            header.setVisibility(View.VISIBLE);
            tile.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
            tile.setVisibility(View.GONE);
        }
    }

    private String formatRechargeSuggestionDateString(Date date) {
        // Uses the app's own language resource rather than the device locale, so weekday and month
        // names match the rest of the UI.
        final Locale locale = L10N.localeFromString(getString(R.string.res_locale));
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        final String day = calendar.getDisplayName(
                Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        final String dayOfMonth = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

        // for any Chinese locale, month names are taken from zh_TW
        final boolean isChineseLanguage = "zh".equals(locale.getLanguage());
        // Only the month name switches locale; the weekday name still comes from the app locale.
        final Locale monthsLocale =
                isChineseLanguage ? L10N.localeFromString("zh_TW") : locale;
        final String month =
                calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, monthsLocale);

        // The format receives weekday name, day of month and month name, in that order.
        return getString(R.string.battery_details_recharge_suggestion_date,
                day,
                dayOfMonth,
                month);
    }

    private Maybe<Date> obtainRecommendedRechargeDate() {
        return new Maybe<>(recommendedRechargeDate);
    }

    /**
     * Example: 59 minutes gives "almost nothing"; 90 gives 1.5 hours, rounded to 2 hours; 1410
     * gives 23.5 hours, which rounds to 24 and so falls through to days.
     */
    private String formatTimeRemaining(int remainingMinutes) {
        if (remainingMinutes < 60) {
            return getString(R.string.battery_details_remaining_almost_nothing);
        }

        final float remainingHoursFloat = remainingMinutes / 60.0f;
        final int remainingRoundedHours = Math.round(remainingHoursFloat);

        if (remainingRoundedHours < 24) {
            return getString(R.string.battery_details_remaining_format_hours,
                    String.valueOf(remainingRoundedHours));
        }

        // Days are rounded from the unrounded hours: 1410 minutes is 23.5 / 24 ≈ 0.98, so 1 day;
        // 3000 minutes is 50 / 24 ≈ 2.08, so 2 days.
        final int remainingDays = Math.round(remainingHoursFloat / 24.0f);

        return getString(R.string.battery_details_remaining_format_days,
                String.valueOf(remainingDays));
    }

    /**
     * The calculator choice matches the tile visibility rule: no nominal value gives a dummy
     * calculator and a hidden tile.
     */
    private BatteryTimeRemainingCalculator createCalculator(final Maybe<Integer> nominalTimeMinutes) {
        return nominalTimeMinutes.hasValue()
                ? new LinearBatteryTimeRemainingCalculator(nominalTimeMinutes.value())
                : new DummyBatteryTimeRemainingCalculator();
    }

    private void setupBatteryGraph() {

        // doInBackground loads samples and builds points and labels off the main thread;
        // onPostExecute runs on the main thread and touches views and recommendedRechargeDate.
        new AsyncTask<Void, Void, ValuePair<float[], List<String>>>() {
            @Override
            protected ValuePair<float[], List<String>> doInBackground(Void... voids) {

                Locale ourAppSpecificLanguage =
                        L10N.localeFromString(getString(R.string.res_locale));
                String monthDateFormat = getResources().
                        getString(R.string.battery_graph_label_date_month);
                String eodFormat = getResources().
                        getString(R.string.battery_graph_label_today);
                BatteryGraphUtil graphUtil =
                        new BatteryGraphUtil(ourAppSpecificLanguage, monthDateFormat, eodFormat);

                // The same start date goes to the sample fetcher and to the label builder, so
                // points and x-axis labels cover the same window.
                Date fourDaysAgo = fourDaysAgo();

                return graphUtil.toPointsAndLabels(
                        BatterySamplesFetcher.fetchGraphSamples(BatteryDetailsActivity.this, fourDaysAgo),
                        fourDaysAgo);
            }

            @Override
            protected void onPostExecute(ValuePair<float[], List<String>> pair) {
                super.onPostExecute(pair);

                float[] powerLevels = pair.first();
                List<String> xAxisLabels = pair.second();

                BatteryGraphView.PointSet pointSet = new BatteryGraphView.PointSet(
                        powerLevels.length,
                        ContextCompat.getColor(BatteryDetailsActivity.this, R.color.color_battery_graph_line));
                pointSet.points = powerLevels;

                // With no points this stays 0, and the recharge date and tile are left as they
                // were.
                int remainingHours = 0;
                if (powerLevels.length > 0) {
                    // estimate the remaining hours from the last battery level
                    int lastBatteryLevel = Math.round(powerLevels[powerLevels.length - 1] * 100);
                    long estimatedRemainingDuration =
                            BatteryEstimationCalculator.calculateEstimationWithIntervalDurations(
                                    lastBatteryLevel,
                                    AssistApp.instance()
                                            .batteryEstimationRepository()
                                            .fetchIntervalDurations(currentDeviceAddress()));
                    // Milliseconds become whole hours by truncation: 5,400,000 ms gives 1 hour,
                    // and anything under 3,600,000 gives 0.
                    remainingHours = (int) (estimatedRemainingDuration / 3600000);

                    if (remainingHours > 0) {
                        // Zero hours clears the date, so the tile below hides.
                        recommendedRechargeDate = addHours(new Date(), remainingHours);
                    } else {
                        recommendedRechargeDate = null;
                    }

                    // re-render recommendation tile now that the date is known
                    updateRechargeRecommendationTile();
                }

                // The graph view is looked up again on each run, so a reload from the dev log
                // picker redraws the same view.
                batteryGraphView = (BatteryGraphView) findViewById(R.id.graphview);
                batteryGraphView.setPointSet(pointSet);
                batteryGraphView.setRemainingHours(remainingHours);
                batteryGraphView.setLabelsForXAxis(xAxisLabels);

                // The snap-back decision depends on the graph width, so it is re-evaluated each
                // time the width changes rather than once here.
                batteryGraphView.setOnWidthChangedListener(new BatteryGraphView.OnWidthChangedListener() {
                    @Override
                    public void onWidthChanged() {
                        // re-evaluate snap-back now that the graph width is known
                        setupGraphSnapBack();
                    }
                });
            }

            private String currentDeviceAddress() {
                // Interval durations are keyed by the last saved Bluetooth address; an empty
                // string is used when none was saved.
                return Preferences.getString("last_bt_address", "");
            }

            private Date addHours(Date date, int hoursToAdd) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Adding to HOUR_OF_DAY carries over into following days, e.g. 30 hours from 20:00
                // lands at 02:00 two days later.
                cal.add(Calendar.HOUR_OF_DAY, hoursToAdd);
                return cal.getTime();
            }

            // Joins samples with ", " and writes "n/a" for null entries, e.g. {5, null, 7} gives
            // "5, n/a, 7"; a null array gives "null".
            public String asString(Long[] samples) {
                if (samples == null) {
                    return "null";
                }

                String str = "";
                String separator = "";
                for (final Long sample : samples) {

                    if (sample == null) {
                        str += separator + "n/a";
                    } else {
                        str += separator + sample;
                    }

                    separator = ", ";
                }

                return str;
            }

        }.execute();
    }

    /**
     * When the graph's off-screen-to-on-screen factor is below the limit taken from resources,
     * lifting the finger scrolls the graph back to its start; otherwise any earlier listener is
     * removed.
     */
    private void setupGraphSnapBack() {
        final BatteryGraphView batteryGraphView =
                (BatteryGraphView)findViewById(R.id.graphview);

        final HorizontalScrollView batteryGraphScrollView =
                (HorizontalScrollView)findViewById(R.id.graphview_container);

        final float viewPortions =
                batteryGraphView.getOffscreenOnscreenFactor();
        final float limit =
                Float.parseFloat(getString(R.string.battery_graph_snap_back_limit_factor));

        if (viewPortions < limit) {
            batteryGraphScrollView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, final MotionEvent event) {

                            final int action = event.getAction();
                            if (action == MotionEvent.ACTION_UP) {
                                batteryGraphScrollView.smoothScrollTo(0, 0);
                                // Returning true consumes the up event, so the scroll view's own
                                // handling of it is skipped in favour of the snap back.
                                return true;
                            }
                            return false;
                        }
                    }
            );
        } else {
            batteryGraphScrollView.setOnTouchListener(null);
        }
    }

    /**
     * Midnight today minus four days: at 15:30 on day D this gives 00:00 on D-4, so the window
     * holds four full days plus today so far.
     */
    private Date fourDaysAgo() {
        Calendar fourDaysAgo = Calendar.getInstance();
        fourDaysAgo.set(Calendar.HOUR_OF_DAY, 0);
        fourDaysAgo.set(Calendar.MINUTE, 0);
        fourDaysAgo.set(Calendar.SECOND, 0);
        fourDaysAgo.set(Calendar.MILLISECOND, 0);
        fourDaysAgo.add(Calendar.DATE, -4);
        return fourDaysAgo.getTime();
    }

    /**
     * Only on dev builds; choosing a saved log runs setupBatteryGraph again, which rebuilds the
     * graph and the recharge estimate.
     */
    private void hookUpBatteryGraphHeaderForLogImportOnDevBuilds() {
        if (AppInfo.isDevBuild()) {
            findViewById(R.id.battery_graph_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Action reloadSamples = new Action() {
                        @Override
                        public void invoke() {
                            setupBatteryGraph();
                        }
                    };

                    BatteryLog.createSavedBatteryLogPicker(
                            BatteryDetailsActivity.this, reloadSamples).show();
                }
            });
        }
    }
}
