/*
 * Links a row of seek bars, one per equalizer band, to an EqGraphView: bar positions are drawn as
 * a polyline over band axes, and user drags reach a Listener as a band index and a 0..1 fraction.
 * init must run first, because every other method reads the bars, chart and sizes it stores.
 * showIntroAnimation needs setBandValues to have supplied both the latest and the previous values.
 * Several methods share one layout for the chart's line list: n vertical band axes, then the
 * center axis, then the current-value line at index n + 1, and once added a previous-value line at
 * n + 2.
 */
package com.britetix.assist.ext.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class EqGraphInteraction {

    /**
     * onUserProgressChange is posted through the chart and fires only for user drags;
     * onIntroAnimationComplete fires when the intro animation ends, after the bars are enabled
     * again.
     */
    public interface Listener {
        void onUserProgressChange(int progressIndex, float progressFraction);

        void onIntroAnimationComplete();
    }

    /**
     * Array index is the band index and the band's chart x position minus one.
     */
    private SeekBar[] seekBarsBandLevels;

    /**
     * Range used to map fractions to progress and to scale the chart's y values.
     */
    private int seekbarMax;
    private int seekbarTopBottomPadding; //ProgressbarValue at which no progress drawn in UI

    private EqGraphView chart;

    private int currentLineColor;
    private int prevLineColor;
    private int axisColor;

    private Listener mListener;

    private float[] prevBandValues; //Last time user slid presets
    /**
     * Last fractions passed to setBandValues and the targets of the intro animation; the array is
     * stored by reference.
     */
    private float[] latestBandValues;



    public EqGraphInteraction(Listener listener) {
        this.mListener = listener;
    }


    public void init(EqGraphView chart,SeekBar[] seekBars,int seekbarMax,int seekbarTopBottomPadding,
                     int currentLineColor,int prevLineColor,int axisColor) {
        this.seekBarsBandLevels = seekBars;
        this.chart = chart;

        this.seekbarMax = seekbarMax;
        this.seekbarTopBottomPadding = seekbarTopBottomPadding;
        this.currentLineColor = currentLineColor;
        this.prevLineColor = prevLineColor;
        this.axisColor = axisColor;
    }

    /**
     * Replaces the chart's lines with the standard layout: band axes, then the center axis, then
     * the current-value line, so with 5 bands the current line sits at index 6, where
     * onProgressChanged looks for it.
     */
    public void generateCenteredLine() {
        List<Line> lines = generateLineData();
        //Add axis at center
        List<PointF> values = new ArrayList<>();
        float centerValue = seekBarsBandLevels[0].getMax()/2;
        values.add(new PointF(0, centerValue));
        values.add(new PointF(seekBarsBandLevels.length + 2, centerValue));
        Line centeredLine = new Line(values);
        centeredLine.setColor(axisColor);
        centeredLine.setStrokeWidth(0.5f);
        lines.add(0,centeredLine); //to be rendered below others
        //Add one vertical line per band
        for(int i=0;i<seekBarsBandLevels.length;i++) {
            values = new ArrayList<>();
            float initial = (float) i+1;
            values.add(new PointF(initial,seekbarTopBottomPadding));
            values.add(new PointF(initial,seekbarMax-seekbarTopBottomPadding));
            Line line1 = new Line(values);
            line1.setColor(axisColor);
            line1.setStrokeWidth(0.5f);
            // Inserting at 0 each time pushes earlier lines up, so the last band's axis ends at
            // index 0 and the current-value line ends last.
            lines.add(0,line1);
        }
        chart.setLines(lines);
    }


    /**
     * All bars share one listener, which finds the band by comparing the bar against the array;
     * each bar is also centered, shown only by its tinted thumb, and made to keep its own drag.
     */
    public void setupSeekBarBehavior() {

        SeekBar.OnSeekBarChangeListener seekBarChangeListener = onSeekBarChangeListener;
        for (int i=0;i<seekBarsBandLevels.length;i++) {
            //Assign individual listener
            SeekBar seekBarDualBandSettings = seekBarsBandLevels[i];
            seekBarDualBandSettings.setOnSeekBarChangeListener(seekBarChangeListener);
            //Move to Center position initially
            seekBarDualBandSettings.setProgress(seekBarDualBandSettings.getMax()/2);
            //Give all the same style:
            seekBarDualBandSettings.getProgressDrawable().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
            //Android Api >= 16
            if(Build.VERSION.SDK_INT >= 16)
                seekBarDualBandSettings.getThumb().setColorFilter(currentLineColor,PorterDuff.Mode.SRC_IN);
            //Make sure drag on top of seekbar is possible
            seekBarDualBandSettings.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Stops a scrolling parent from taking over the gesture until the
                            // finger lifts.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // The event is handed to the bar itself and then consumed, so the bar still
                    // moves.
                    v.onTouchEvent(event);
                    return true;
                }
            });
        }
    }


    /**
     * Updates only as many bars as both arrays share; the very first call also becomes the
     * previous values.
     */
    public void setBandValues(float[] fractions) {
        int numOfBands = Math.min(fractions.length,seekBarsBandLevels.length);
        latestBandValues = fractions;
        if(prevBandValues == null) {
            setPrevBandValues(fractions);
        }
        for(int i=0;i<numOfBands;i++) {
            SeekBar seekBar = seekBarsBandLevels[i];
            float progressFloat = fractions[i];
            int progress = getSeekBarValue(progressFloat);
            seekBar.setProgress(progress);
        }

    }

    /**
     * Snaps every bar to center, disables it and animates all bars together to latestBandValues,
     * which needs at least one entry per bar; at the end it re-enables them and notifies the
     * listener.
     */
    public void showIntroAnimation(final boolean firstTime) {


        AnimatorSet animatorSet = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();

        //configure bands animation
        for (int i=0;i<seekBarsBandLevels.length;i++) {
            seekBarsBandLevels[i].setEnabled(false);
            final int number = i;
            seekBarsBandLevels[i].setProgress(seekBarsBandLevels[i].getMax()/2);
            final int progress = getSeekBarValue(latestBandValues[i]);
            ValueAnimator slideValueAnimator;
            // A bar whose target is center would not move at all, so inner bands take a detour;
            // the first and last bands do not.
            boolean overShoot = progress == seekBarsBandLevels[i].getMax()/2 && i != 0 && i != seekBarsBandLevels.length-1;
            if(overShoot) {
                // Integer math: with target 50, even bands swing to 50/50*52 = 52 and odd ones to
                // 47 before settling at 50.
                int overShootProgress = progress/50 * (i%2==0? 52:47);
                slideValueAnimator =
                        ValueAnimator.ofInt(
                                seekBarsBandLevels[i].getProgress(),
                                overShootProgress,
                                progress
                        );
            } else {
                slideValueAnimator =
                        ValueAnimator.ofInt(
                                seekBarsBandLevels[i].getProgress(),
                                progress
                        );
            }
            slideValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int)animation.getAnimatedValue();
                    // A programmatic setProgress is not user input, so the shared listener redraws
                    // the chart without reporting a user change.
                    seekBarsBandLevels[number].setProgress(animatedValue);
                }
            });
            animatorList.add(slideValueAnimator);
        }

        animatorSet.playTogether(animatorList);

        if(firstTime) {
            animatorSet.setDuration(900);
            animatorSet.setInterpolator(new AnticipateOvershootInterpolator(2.5f));
            animatorSet.setStartDelay(200);
        } else {
            animatorSet.setDuration(300);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.setStartDelay(100);
        }

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Later runs show the previous-value line from the start; the first run shows it
                // only once the bars have settled.
                if(!firstTime) {
                    addPrevValueLine();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(firstTime) {
                    addPrevValueLine();
                }
                for(int i=0;i<seekBarsBandLevels.length;i++)
                    seekBarsBandLevels[i].setEnabled(true);
                if(mListener != null) {
                    mListener.onIntroAnimationComplete();
                }
            }
        });

        animatorSet.start();

    }

    /**
     * Moves every bar back to center with an overshoot; if all bars are already at center, each
     * takes a detour so the reset still shows motion.
     */
    public void runResetAnimation() {
        boolean atCenter = true;
        for(int i=0;i<seekBarsBandLevels.length;i++) {
            // Stops at the first bar that is off center; with no bars at all, atCenter stays true.
            atCenter = seekBarsBandLevels[i].getProgress() == seekBarsBandLevels[i].getMax()/2;
            if(!atCenter) break;
        }
        for(int i=0;i<seekBarsBandLevels.length;i++) {
            AnimatorSet animatorSet = new AnimatorSet();
            List<Animator> animatorList = new ArrayList<>();

            final int progress = seekBarsBandLevels[i].getMax()/2;
            final int number = i;
            ValueAnimator slideValueAnimator;
            boolean overShoot = atCenter && seekBarsBandLevels[i].getProgress() == progress;
            if(overShoot) {
                // With center 50: 50/20 = 2, so even bands dip to 42 and odd ones to 36 before
                // returning to 50.
                int overShootProgress = seekBarsBandLevels[i].getProgress()/20 * (i%2==0? 21:18);
                slideValueAnimator =
                        ValueAnimator.ofInt(
                                seekBarsBandLevels[i].getProgress(),
                                overShootProgress,
                                progress
                        );
            } else {
                slideValueAnimator =
                        ValueAnimator.ofInt(
                                seekBarsBandLevels[i].getProgress(),
                                progress
                        );
            }
            slideValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int)animation.getAnimatedValue();
                    seekBarsBandLevels[number].setProgress(animatedValue);
                }
            });
            animatorList.add(slideValueAnimator);
            animatorSet.playTogether(animatorList);
            animatorSet.setDuration(450);
            animatorSet.setInterpolator(new OvershootInterpolator());

            animatorSet.start();
        }
    }

    /**
     * Stored by reference; read only when addPrevValueLine rebuilds the previous-value line.
     */
    public void setPrevBandValues(float[] prevBandValues) {
        this.prevBandValues = prevBandValues;
    }

    public float[] getPrevBandValues() {
        return prevBandValues;
    }

    public float[] getLatestBandValues() {
        return latestBandValues;
    }

    /**
     * Clamps user drags to the padded range, moves the matching point of the current-value line
     * and reports the change as a fraction.
     */
    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Defaults used if the bar is not in the array: band 0 at center.
            int progressIndex = 0;
            float progressFraction = 0.5f;
            for(int i=0; i < seekBarsBandLevels.length;i++) {
                SeekBar current = seekBarsBandLevels[i];
                if(current == seekBar) {
                    //Handle abrupt jumps
                    if(fromUser && current.getProgress() < seekbarTopBottomPadding) {
                        // Example with max 100 and padding 10: a drag to 4 is set back to 10, and
                        // a drag to 95 is set back to 90.
                        current.setProgress(seekbarTopBottomPadding);
                    } else if (fromUser && current.getProgress() > current.getMax() - seekbarTopBottomPadding) {
                        current.setProgress(current.getMax() - seekbarTopBottomPadding);
                    }
                    //Update current param line
                    if(chart.getNumberOfLines() >= seekBarsBandLevels.length + 2) {
                        // Skipped until generateCenteredLine has built the layout; index n + 1 is
                        // the current-value line.
                        Line settingsLine = chart.getLine(seekBarsBandLevels.length + 1);
                        List<PointF> points = settingsLine.getValues();
                        // That line was built with one point per band, so (size - n + 1) / 2 is 1
                        // / 2 = 0 in integer math, and the point used is at index i.
                        PointF pointToEdit = points.get((points.size() - seekBarsBandLevels.length + 1)/2 + i);
                        // Rescales the bar's progress to seekbarMax units; the value is unchanged
                        // when the bar's max equals seekbarMax.
                        pointToEdit.set(pointToEdit.x,(float)current.getProgress()/(float)current.getMax() * (float) seekbarMax);
                    }
                    progressIndex = i;
                    progressFraction = getFraction(seekBar);
                }
            }
            //update graph
            chart.postInvalidate();
            // Programmatic changes, such as animations and setBandValues, redraw the chart but are
            // not reported.
            if(fromUser) {
                final int band = progressIndex;
                final float fraction = progressFraction;
                chart.post(new Runnable() {
                    @Override
                    public void run() {
                        //post listener update so progressbar updates are completed
                        if(mListener != null) {
                            mListener.onUserProgressChange(band, fraction);
                        }
                    }
                });

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //NOOP
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //NOOP
        }
    };


    /**
     * Builds the current-value line from each bar's raw progress at x = 1..n, inside the center
     * axis that runs from 0 to n + 2.
     */
    private List<Line> generateLineData() {
        List<Line> lines = new ArrayList<>();
        //Add current value line
        List<PointF> values = new ArrayList<>();
        for (int i=0;i<seekBarsBandLevels.length;i++) {
            SeekBar seekBarDualBandSettings = seekBarsBandLevels[i];
            values.add(new PointF(i+1, seekBarDualBandSettings.getProgress()));
        }
        final Line line = new Line(values);
        line.setColor(currentLineColor);
        line.setStrokeWidth(5);
        line.setRoundedEnds(true);
        lines.add(line);
        return lines;
    }

    /**
     * Trims the chart back to its first n + 2 lines so at most one previous-value line exists,
     * then appends a new one built from prevBandValues at index n + 2.
     */
    private void addPrevValueLine() {
        if(chart.getNumberOfLines() > seekBarsBandLevels.length + 2) {
            ArrayList<Line> lineList = new ArrayList<>();
            for (int i=0;i<seekBarsBandLevels.length + 2;i++) {
                lineList.add(chart.getLine(i));
            }
            chart.setLines(lineList);
        }

        List<PointF> additionalLineValues = new ArrayList<>();
        for (int i=0;i<seekBarsBandLevels.length;i++) {
            int progress = getSeekBarValue(prevBandValues[i]);
            additionalLineValues.add(new PointF(i+1, progress));
        }

        final Line additonalLine = new Line(additionalLineValues);
        additonalLine.setColor(prevLineColor);
        additonalLine.setStrokeWidth(5);
        additonalLine.setRoundedEnds(true);

        chart.addLine(additonalLine);
        chart.postInvalidate();
    }


    /**
     * Maps a fraction into the padded range; with seekbarMax 100 and padding 10, 0.5 gives
     * round(80 * 0.5) + 10 = 50, 0 gives 10 and 1 gives 90.
     */
    private int getSeekBarValue(float progressFloat) {
        int progress = Math.round((seekbarMax-seekbarTopBottomPadding*2)*progressFloat) +
                seekbarTopBottomPadding;
        return progress;
    }

    /**
     * Inverse of getSeekBarValue but using the bar's own max: with max 100 and padding 10,
     * progress 55 gives 45 / 80 = 0.5625.
     */
    private float getFraction(SeekBar seekBar) {
        return (float)(seekBar.getProgress() - seekbarTopBottomPadding)/(float)(seekBar.getMax() - 2 * seekbarTopBottomPadding);
    }
}
