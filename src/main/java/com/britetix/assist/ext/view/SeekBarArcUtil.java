package com.britetix.assist.ext.view;

import android.animation.ObjectAnimator;
import android.util.Property;

public class SeekBarArcUtil {

    private SeekBarArcUtil() {
    }

    /**
     * Creates a SeekBarArc animator that animates the SeekBarArc progress over
     * time.
     * 
     * @param progressFrom
     *            The value to start the animation from, 0 is minimum circle.
     * @param progressTo
     *            The value to end the animation on.
     * @return A SeekBarArc animator.
     */
    public static ObjectAnimator createArcAnimator(final SeekBarArc seekBarArc, final int progressFrom, final int progressTo) {
        // The property is named "sweepAngle", but it reads and writes progress.
        return ObjectAnimator.ofFloat(seekBarArc, new Property<SeekBarArc, Float>(Float.class, "sweepAngle") {
            @Override
            public Float get(final SeekBarArc object) {
                return (float) object.getProgress();
            }

            @Override
            public void set(final SeekBarArc object, final Float value) {
                object.setProgress(value.floatValue());
                // Redraw on every animation frame so the arc follows the animated value.
                object.invalidate();
            }
        }, progressFrom, progressTo);
    }

    /**
     * Setups automatic color progress tracking.
     * <p>
     * 
     * Provide a start and end color and a listener. The arc color will
     * transition between these two colors as it's progress changes. If the user
     * changes the arc, the supplied tracker will be notified of this change.
     */
    public static void setupProgressTracking(final SeekBarArc seekBarArc, final int arcColorStart, final int arcColorEnd, final ProgressTracker progressTracker) {
        SeekBarArc.OnSeekBarArcChangeListener seekBarArcChangeListener = new SeekBarArc.OnSeekBarArcChangeListener() {
            private final float SENSITIVITY = 0.05f;

            @Override
            public void onStartTrackingTouch(final SeekBarArc seekBarArc) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBarArc seekBarArc) {
                if (shouldSnapToCenter(seekBarArc)) {
                    // Animate from the current progress to the centre over 150 ms. getMax() / 2 is
                    // integer division, so a max of 11 snaps to 5.
                    createArcAnimator(seekBarArc, seekBarArc.getProgress(), seekBarArc.getMax() / 2).setDuration(150).start();
                    // The tracker gets the centre value at once, before the animation finishes.
                    progressTracker.onUserProgressChange(seekBarArc, seekBarArc.getMax() / 2);
                }
            }

            private boolean shouldSnapToCenter(final SeekBarArc seekBarArc) {
                // Snap when progress lies within 5% of the range from the middle. With max 100,
                // progress 46 to 54 snaps and 45 or 55 does not.
                return Math.abs(fraction(seekBarArc.getProgress(), seekBarArc) - 0.5f) < SENSITIVITY;
            }

            @Override
            public void onProgressChanged(final SeekBarArc seekBarArc, final int progress, final boolean fromUser) {
                // The colour is recomputed on every change, including programmatic ones, so the
                // arc colour always tracks progress.
                seekBarArc.setArcColor(evaluateColor(fraction(progress, seekBarArc), arcColorStart, arcColorEnd));
                if (fromUser) {
                    progressTracker.onUserProgressChange(seekBarArc, progress);
                }
            }
        };
        seekBarArc.setOnSeekBarArcChangeListener(seekBarArcChangeListener);
        // Apply the colour for the current progress once at setup. fromUser is false, so the
        // tracker is not notified.
        seekBarArcChangeListener.onProgressChanged(seekBarArc, seekBarArc.getProgress(), false);
    }

    /**
     * Converts a SeekBarArc progress into a float fraction, helps with
     * calculations.
     */
    public static float fraction(final int progress, final SeekBarArc seekBarArc) {
        // Float division, so progress 25 with max 100 gives 0.25 and not 0.
        return progress / (float) seekBarArc.getMax();
    }

    /**
     * Interpolate between two colors, 0 gives from, 1 gives to. Alpha channel
     * is also interpolated.
     */
    public static int evaluateColor(final float fraction, final int from, final int to) {
        // Each channel is masked to 0..255. The mask is needed for alpha because >> sign-extends.
        int alpha = (from >> 24) & 0xFF;
        int red = (from >> 16) & 0xFF;
        int green = (from >> 8) & 0xFF;
        int blue = from & 0xFF;

        // The cast truncates toward zero, so fraction 0.5 from 0 to 255 gives 127. Channels stay
        // within 0..255 only for fractions in 0..1.
        alpha += (int) ((((to >> 24) & 0xFF) - alpha) * fraction);
        red += (int) ((((to >> 16) & 0xFF) - red) * fraction);
        green += (int) ((((to >> 8) & 0xFF) - green) * fraction);
        blue += (int) (((to & 0xFF) - blue) * fraction);

        // Shifting alpha of 128 or more sets the sign bit, as usual for packed ARGB ints.
        alpha = alpha << 24;
        red = red << 16;
        green = green << 8;

        return (alpha | red | green | blue);
    }

    /**
     * Progress tracker, notified whenever the user changes the SeekBarArc
     * progress.
     */
    public static interface ProgressTracker {
        public void onUserProgressChange(SeekBarArc seekBarArc, int progress);
    }
}
