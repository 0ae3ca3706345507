package com.britetix.assist.ui.equalizer;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.britetix.assist.ext.view.EqCalculator;
import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.TypedObserver;
import com.lanvobex.jabraassist.service.modules.equalizer.EqualizerModule;

/**
 * The low level class that handles all conversions to and from the equalizer.
 * The other classes will call <code>Equalizer</code> and do not care what is
 * done in this class.
 *
 * This class does several things:
 * <ol>
 * <li>It keeps a snapshot of the equalizer bands reported by the headset and
 * detects whether they match the basic curve (basic state) or not (advanced state).
 * <li>Changes made through the basic or advanced profile are written to the
 * headset as debounced updates.
 * <li>When closing, the equalizer in the headset is disabled if all bands are
 * in the neutral position.
 * </ol>
 */
public enum EqualizerImpl implements Equalizer {
    /**
     * Enum with a single constant, so all screens share one equalizer state and one headset
     * observer.
     */
    INSTANCE;

    private static final long DELAY = 1000;

    /**
     * How long a profile request waits for the headset to report its bands when none are held yet.
     */
    private final long DELAY_DOWN = DELAY;
    private final EqCalculator eqCalculator = new EqCalculator();
    private Equalizer.State state;
    private BandEqualizerSettings bandEqualizerSettings;
    private float basicEqSliderPosition;
    private float[][] basicCurve;
    private EqualizerBands eqBands;
    private TypedObserver<EqualizerBands> equalizerObserver;
    private boolean open;
    /**
     * Handler() binds to the looper of the thread that first touches INSTANCE, so that thread must
     * have a looper.
     */
    private final Handler callbackHandler = new Handler();
    private long lastHeadsetValues;
    private final Handler closeHandler = new Handler();
    private final EqUpdateTask eqUpdateTask;

    /**
     * Singleton class
     */
    private EqualizerImpl() {
        this.basicEqSliderPosition = eqCalculator.getCenterFraction();
        state = Equalizer.State.BASIC;
        // One row of three dB values per band, passed to fractionToDb. It only takes effect when
        // the headset reports as many bands as there are rows (5).
        basicCurve = new float[][]{
                {-7.0f, 0f, 7.0f},
                {4.0f, 0f, -4.0f},
                {6.0f, 0f, -6.0f},
                {-5f, 0f, 5.0f},
                {-5f, 0f, 5.0f}
        };

        eqUpdateTask = new EqUpdateTask() {

            private EqualizerBands lastBands;
            private long lastBandsUpdateTime;

            @Override
            public void run() {
                if (EqualizerImpl.this.eqBands != null) {
                    final long time = SystemClock.elapsedRealtime();
                    // Sends when the bands differ from the last ones sent, or when more than DELAY
                    // ms have passed. An unchanged curve is therefore resent at most once per
                    // second.
                    if (!EqualizerImpl.this.eqBands.equals(lastBands) || time - lastBandsUpdateTime > DELAY) {
                        lastBands = EqualizerImpl.this.eqBands.copy();
                        lastBandsUpdateTime = time;
                        // Reads eqBands at run time, so updates dropped by the debouncer lose no
                        // values.
                        bandEqualizerSettings.updateEqualizerParamsInHeadset(lastBands);
                    }
                }
            }
        };
        equalizerObserver = createEqualizerObserver();
        // The update task refers to this field only when it runs later, so assigning it after the
        // task is created is fine.
        bandEqualizerSettings = new BandEqualizerSettings();
    }

    public BandEqualizerSettings bandEqualizerSettings() {
        return bandEqualizerSettings;
    }

    /**
     * When data about headset equalizers received we need to update the
     * internal variables.
     *
     * @param eqBands this hold the data describing the eq bands in the format of
     * <code>EqualizerBands</code>
     */
    private void updateEqSettings(EqualizerBands eqBands) {
        this.eqBands = eqBands;
        if (this.eqBands != null) {
            adjustIfBasicCurve();
        }
    }

    private void adjustIfBasicCurve() {
        // With any other band count the state is left as it was.
        if (basicCurve.length == eqBands.size()) {
            float fractionIfEqualAcrossBands = eqCalculator.getFractionIfEqualAcrossBands(
                    basicCurve, eqBands.getDbGains());
            // Any value outside 0..1 means the gains do not lie on the basic curve.
            if (fractionIfEqualAcrossBands >= 0 && fractionIfEqualAcrossBands <= 1) {
                this.basicEqSliderPosition = fractionIfEqualAcrossBands;
                state = Equalizer.State.BASIC;
            } else {
                state = Equalizer.State.ADVANCED;
            }
        }
    }

    /**
     * This method will change all the bands to the basic curve.
     *
     * @param eqFraction the basic slider position onto the curve
     */
    @Override
    public void setAudioProfile(float eqFraction) {
        // Needs eqBands to be non-null and no longer than basicCurve.
        this.basicEqSliderPosition = eqFraction;
        for (int i = 0; i < eqBands.size(); i++) {
            changeBandToBasicCurve(i, eqFraction);
        }
        updateHeadset();
        state = Equalizer.State.BASIC;

    }

    /**
     * This method will change a single band in the eqBands object to a point
     * on the curve from basicCurve[i][0] to basicCurve[i][2]
     *
     * @param i is the number of the band in the eqBands object must be an
     * integer smaller than basicCurve.length
     * @param fraction the percentage onto this curve
     */
    private void changeBandToBasicCurve(int i, float fraction) {
        eqBands.getDbGains()[i] = eqCalculator.fractionToDb(basicCurve[i][0], basicCurve[i][1],
                basicCurve[i][2], fraction);
    }

    @Override
    public void setAudioProfile(int band, float fraction) {
        // Uses the headset's own {low, center, high} config for the band, not basicCurve.
        eqBands.getDbGains()[band] = eqCalculator.fractionToDb(eqBands.getBandConfig()[band][0],
                eqBands.getBandConfig()[band][1], eqBands.getBandConfig()[band][2], fraction);
        updateHeadset();
        state = State.ADVANCED;
    }

    private void updateHeadset() {
        this.eqUpdateTask.postDeBouncedUpdate();
    }

    @Override
    public void setCallProfile(int audioProfile) {
        BritetixDeviceState.getInstance().updateSoundMode(audioProfile);
    }

    /**
     * Responds with the basic slider position when in the basic state, or with
     * the band fractions and frequencies when in the advanced state.
     * If no band data is available yet, the response is delayed to give the
     * headset time to report it; nothing is reported if it is still missing.
     */
    @Override
    public void getAudioProfile(final AudioProfileListener listener) {
        final Runnable respondTask = new Runnable() {

            @Override
            public void run() {
                if (state == Equalizer.State.BASIC) {
                    respondBasicState(listener);
                } else if (state == Equalizer.State.ADVANCED) {
                    respondAdvancedState(listener);
                }
            }
        };
        respondAsync(listener, respondTask);
    }

    @Override
    public void getAdvancedAudioProfile(final AudioProfileListener listener) {
        final Runnable respondTask = new Runnable() {

            @Override
            public void run() {
                respondAdvancedState(listener);
            }
        };
        respondAsync(listener, respondTask);
    }

    private void respondAsync(final AudioProfileListener listener, final Runnable respondTask) {
        // With no band data yet, waits 1000 ms for a headset report. If data is still missing
        // then, the responders report nothing.
        final long waitTime = eqBands == null ? DELAY_DOWN : 0;
        callbackHandler.postDelayed(respondTask, waitTime);
    }

    private void respondBasicState(AudioProfileListener listener) {
        if (eqBands != null) {
            listener.onSimpleAudioProfileReceived(basicEqSliderPosition);
        }
    }

    private void respondAdvancedState(AudioProfileListener listener) {
        if (eqBands != null) {
            int size = eqBands.size();
            float[] eqFractions = new float[size];
            long[] frequencies = new long[size];
            for (int i = 0; i < size; i++) {
                eqFractions[i] = eqCalculator.dbToFraction(eqBands.getBandConfig()[i][0],
                        eqBands.getBandConfig()[i][1], eqBands.getBandConfig()[i][2],
                        eqBands.getDbGains()[i]);
                frequencies[i] = this.eqBands.getFreqHzValues()[i];
            }
            listener.onAdvancedAudioProfileReceived(eqFractions, frequencies);
        }
    }

    @Override
    public int getNumberOfBands() {
        // Before any data arrives, 5 is assumed, matching basicCurve and the count the activity
        // accepts.
        return eqBands == null ? 5 : eqBands.size();
    }

    /**
     * This method should be called when the activity opens. If headset
     * equalizer is not already enabled, this method will enable it.
     */
    @Override
    public void open() {
        boolean alreadyOpened = this.open;
        this.open = true;
        // Cancels a pending close. If close had not run yet, the observer is still registered, and
        // alreadyOpened prevents a second registration.
        closeHandler.removeCallbacksAndMessages(null);
        if (!bandEqualizerSettings.isEqualizerEnabled()) {
            bandEqualizerSettings.setEqualizerEnabled(true);
        }
        if (!alreadyOpened) {
            EqualizerModule.getInstance().registerEqualizerObserver(equalizerObserver);
        }
    }

    private TypedObserver<EqualizerBands> createEqualizerObserver() {
        return new TypedObserver<EqualizerBands>() {
            @Override
            public void update(final Maybe<EqualizerBands> data) {
                if (data.hasValue()) {
                    lastHeadsetValues = SystemClock.elapsedRealtime();
                    updateEqSettings(data.value());
                }
            }
        };
    }

    @Override
    public void refreshData() {
        // Re-requests only if the last report is older than 500 ms or there is none. Clearing
        // eqBands makes pending responses wait and skip until fresh data arrives.
        if (SystemClock.elapsedRealtime() - lastHeadsetValues > 500 || eqBands == null) {
            eqBands = null;
            // The module passes on only changed bands; re-registering drops the bands it keeps, so
            // an unchanged report arrives too.
            EqualizerModule.getInstance().unregisterEqualizerObserver(equalizerObserver);
            EqualizerModule.getInstance().registerEqualizerObserver(equalizerObserver);
            BandEqualizerSettings.requestEqualizerParams();
        }
    }

    /**
     * This method should be called when the equalizer activity is closed.
     * After a delay it stops observing the headset equalizer and disables it
     * if all bands are in the neutral position.
     */
    @Override
    public void close() {
        // Asks for current values so the delayed neutral check below sees the latest gains.
        BandEqualizerSettings.requestEqualizerParams();
        // Drops pending profile responses meant for the closing screen.
        callbackHandler.removeCallbacksAndMessages(null);
        closeHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // A second close in a row finds open false and does nothing.
                if (open) {
                    EqualizerModule.getInstance().unregisterEqualizerObserver(equalizerObserver);
                    if (bandEqualizerSettings.isEqualizerEnabled() && eqBands != null && isInNeutralState()) {
                        bandEqualizerSettings.setEqualizerEnabled(false);
                    }
                    // Clearing here forces the next screen to wait for fresh data.
                    eqBands = null;
                }
                open = false;
            }
        }, DELAY);
    }

    /**
     * This method determines if the equalizer is in the neutral state.
     *
     * @return true if every band converts to exactly
     * EqCalculator.getCenterFraction via EqCalculator.dbToFraction.
     */
    private boolean isInNeutralState() {
        for (int i = 0; i < eqBands.size(); i++) {
            // Exact float comparison: a band only counts as neutral if dbToFraction returns
            // exactly the center fraction.
            if (eqCalculator.getCenterFraction() != eqCalculator.dbToFraction(
                    eqBands.getBandConfig()[i][0], eqBands.getBandConfig()[i][1], eqBands.getBandConfig()[i][2], eqBands.getDbGains()[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void resetProfile() {
        basicEqSliderPosition = eqCalculator.getCenterFraction();
        for (int i = 0; i < eqBands.size(); i++) {
            // Column 1 of each band config is its center value.
            eqBands.getDbGains()[i] = eqBands.getBandConfig()[i][1];
        }
        state = State.BASIC;
        updateHeadset();
    }

    /**
     * Represents a task to update Headset audio settings.
     * <p>
     * An outstanding update refers to a message that has been posted to the queue
     * for update, but has not been consumed/executed.
     * A debounced update is an asynchronous task to run the headset update
     * at some later time.
     */
    private static abstract class EqUpdateTask {

        /**
         * Delay step between debounced updates.
         */
        private static final long BOUNCE_DELAY = 250;

        /**
         * The number of outstanding update messages in the queue.
         * It never exceeds 2.
         */
        private int outStandingMessages;

        /**
         * The time of the last debounced update
         */
        private long lastUpdate;

        /**
         * Posting and dispatch both update outStandingMessages without locking, so both are
         * expected on this handler's thread.
         */
        private final Handler mHandler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                if (outStandingMessages > 0) {
                    /**
                     * Pre-dispatch. When this message is consumed, there will
                     * be 1 less outstanding message. So we decrement outStandingMessages
                     * to keep in sync.
                     */
                    outStandingMessages--;
                }
                super.dispatchMessage(msg);
            }
        };
        private final Runnable mRunnable = new Runnable() {

            @Override
            public void run() {
                EqUpdateTask.this.run();
            }
        };

        /**
         * Post an update request to headset.
         * <p>
         * If there are less than 2 outstanding update messages then this method will
         * create one
         */
        public void postDeBouncedUpdate() {

            // At most 2 posts are queued. Further calls are dropped, since the queued run will
            // read the newest bands anyway.
            if (outStandingMessages < 2) {
                long currentTime = SystemClock.elapsedRealtime();
                long timeDiff = currentTime - lastUpdate;

                lastUpdate = currentTime;

                outStandingMessages++;
                // The first post after more than 250 ms of quiet runs at once. Otherwise the delay
                // is the queue count × 250 ms: 250 ms for the first post in a burst and 500 ms for
                // the second.
                int k = outStandingMessages == 1 && timeDiff > BOUNCE_DELAY ? 0 : outStandingMessages;

                mHandler.postDelayed(mRunnable, k * BOUNCE_DELAY);
            }
        }

        public void clear() {
            mHandler.removeCallbacksAndMessages(null);
        }

        /**
         * Update headset.
         */
        protected abstract void run();
    }
}
