/*
 * Shows a five-band music equalizer as a chart with one vertical seek bar per band, and passes
 * each user change of a band straight to the shared equalizer. Chart drawing, seek bar behaviour
 * and animations are handed to an EqGraphInteraction helper. The fragment creates the helper once
 * in onCreate and gives it the chart and bars in onCreateView. Band values fetched asynchronously
 * in onViewCreated are then pushed into the helper. The helper's previous band values are saved in
 * the instance state and restored into the same helper, which affects whether the intro animation
 * plays.
 */
package com.britetix.assist.ui.equalizer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.britetix.assist.ext.view.EqGraphInteraction;
import com.britetix.assist.ext.view.EqGraphView;
import com.lanvobex.jabraassist.R;

import java.util.Arrays;
import java.util.Locale;

public class AdvancedMusicEqualizerFragment extends Fragment {



    @SuppressWarnings("unused")
    private static final int SEEKBAR_TOP_BOTTOM_PADDING = 22;
    /**
     * Bundle key under which the helper's previous band values survive re-creation of the
     * fragment.
     */
    private static final String STATE_BAND_VALUES = "BAND_VALUES";
    /**
     * Number of bands shown; received gains are cut or zero-padded to this length, and the chart's
     * x range is derived from it.
     */
    private static final int NUMBER_OF_POINTS = 5;
    /**
     * Label frequencies in Hz, read by child index for the text views of the band name group, so
     * that group must not hold more than five children.
     */
    private static final long[] ADJUSTABLE_BAND_FREQUENCIES  = new long[]{60,230, 910, 3600, 14000};
    /**
     * Seek bar range 0..200, also used as the chart's y range, so bar positions and chart values
     * share one scale.
     */
    private static final int SEEKBAR_MAX = 200;

    private Equalizer equalizer;
    private EqGraphView chart;
    private EqGraphInteraction chartUtil;
    private SeekBar[] seekBarsBandLevels;



    public AdvancedMusicEqualizerFragment() {
        // Required empty public constructor
    }

    public static AdvancedMusicEqualizerFragment newInstance() {
        Bundle args = new Bundle();
        AdvancedMusicEqualizerFragment fragment = new AdvancedMusicEqualizerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared equalizer singleton; the same instance receives every band change and the reset.
        equalizer = EqualizerImpl.INSTANCE;
        // Created only once per fragment instance, so a view rebuilt on the same instance keeps
        // its helper and the band values it holds.
        if(chartUtil==null) {
            chartUtil = new EqGraphInteraction(new EqGraphInteraction.Listener() {
                @Override
                public void onIntroAnimationComplete() {
                    AdvancedMusicEqualizerFragment.this.onIntroAnimationComplete();
                }

                @Override
                public void onUserProgressChange(int band, float progress) {
                    AdvancedMusicEqualizerFragment.this.onUserProgressChange(band, progress);
                }
            });
        }
        // On re-creation the saved values are handed to the helper before any view exists;
        // onSaveInstanceState stores them from getPrevBandValues.
        if(savedInstanceState!=null)
            chartUtil.setPrevBandValues(savedInstanceState.getFloatArray(STATE_BAND_VALUES));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        LayoutInflater customInflater = LayoutInflater.from(getContext());
        View layout = customInflater.inflate(R.layout.fragment_equalizer_advanced, container, false);
        int chartLineColor = ContextCompat.getColor(layout.getContext(), R.color.color_eq_controls_dark);
        chart = (EqGraphView) layout.findViewById(R.id.chart);
        findSeekBars(layout);
        // The chart and seekBarsBandLevels must already be found here because init receives both;
        // the two fill colors are the line color with alpha (int) 38.25 = 38 and (int) 25.5 = 25
        // out of 255.
        chartUtil.init(chart, seekBarsBandLevels, SEEKBAR_MAX, SEEKBAR_TOP_BOTTOM_PADDING, chartLineColor,
                colorAlphaAdjust(chartLineColor, 0.15f),
                colorAlphaAdjust(chartLineColor, 0.1f));
        setupBandFrequencyNames((ViewGroup) layout.findViewById(R.id.eq_band_hz_group));
        setupResetButtonClick(layout.findViewById(R.id.reset_btn));
        chartUtil.generateCenteredLine();
        setViewportSize();
        chartUtil.setupSeekBarBehavior();
        return layout;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The profile arrives through a callback; its frequency array is ignored, because the band
        // labels come from ADJUSTABLE_BAND_FREQUENCIES instead.
        equalizer.getAdvancedAudioProfile(new AudioProfileListener.BaseAudioProfileListener() {
            @Override
            public void onAdvancedAudioProfileReceived(float[] bandValues, long[] freq) {
                // The intro animation plays only on a fresh start, with no saved state and no band
                // values yet in the helper.
                boolean showIntroAnimation = savedInstanceState==null && chartUtil.getLatestBandValues()==null;
                // Arrays.copyOf keeps the first five gains or pads with 0 when fewer arrive, e.g.
                // three gains a, b, c become {a, b, c, 0, 0}.
                chartUtil.setBandValues(Arrays.copyOf(bandValues, NUMBER_OF_POINTS));
                chartUtil.showIntroAnimation(showIntroAnimation);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_equalizer_advanced, menu);
    }

    /**
     * Called by the helper for each user move of a band; the gain goes to the equalizer for that
     * single band index.
     */
    private void onUserProgressChange(int which, float progressGain) {
        equalizer.setAudioProfile(which, progressGain);
    }

    private void onIntroAnimationComplete() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloatArray(STATE_BAND_VALUES, chartUtil.getPrevBandValues());
    }

    /**
     * Each child of seekbarOverlay must be a group whose first child is a group whose first child
     * is the SeekBar, or a cast fails. One bar is taken per child, each with max 200 and disabled
     * at creation.
     */
    private void findSeekBars(View layout) {
        ViewGroup seekbarOverlay = (ViewGroup) layout.findViewById(R.id.seekbarOverlay);
        int numChildren = seekbarOverlay.getChildCount();
        seekBarsBandLevels = new SeekBar[numChildren];
        for(int i=0; i<seekBarsBandLevels.length; i++){
            View barLayout = seekbarOverlay.getChildAt(i);
            ViewGroup barGroup = (ViewGroup) barLayout;
            ViewGroup verticalSeekBarsGroup = (ViewGroup) barGroup.getChildAt(0);
            SeekBar verticalSeekbar = (SeekBar) verticalSeekBarsGroup.getChildAt(0);
            seekBarsBandLevels[i] = verticalSeekbar;
            verticalSeekbar.setMax(SEEKBAR_MAX);
            verticalSeekbar.setEnabled(false);
        }
    }



    /**
     * The x axis runs from 0 to NUMBER_OF_POINTS + 1, which is 0 to 6 for five points; y spans 0
     * to 200, the seek bar range.
     */
    private void setViewportSize() {
        final float axisOffset = 0f;
        float minY = 0.0f;
        float maxY = SEEKBAR_MAX;
        float minX = axisOffset;
        float maxX = axisOffset + NUMBER_OF_POINTS + 1;
        chart.setAxisValues(minX, maxX, minY, maxY);
    }

    /**
     * Labels the i-th text view with the i-th frequency; e.g. 3600 becomes "3.6" passed to the kHz
     * string.
     */
    private void setupBandFrequencyNames(ViewGroup freqToNameTexts) {
        int childCount = freqToNameTexts.getChildCount();
        for(int i=0; i<childCount; i++){
            String frequencyName = formatHZ(freqToNameTexts.getContext(), ADJUSTABLE_BAND_FREQUENCIES[i]);
            ((TextView)freqToNameTexts.getChildAt(i)).setText(frequencyName);
        }
    }

    private void setupResetButtonClick(View resetButton) {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chart animation runs on the helper, while resetProfile resets the equalizer
                // itself.
                chartUtil.runResetAnimation();
                equalizer.resetProfile();
            }
        });
    }



    /**
     * Formats a given frequency (in hz) to the ISO format (kHz, MHz, GHz)
     * @param context The context used to get formatting strings
     * @param hz The frequency (in hz) to format
     * @return The formatted string
     */
    public static String formatHZ(Context context, long hz) {

        // Picks the unit by magnitude, scales to it and formats with two decimals in the default
        // locale; the sign of hz is kept.
        long absHZ = Math.abs(hz);
        float value;
        String range;
        // GHz
        if(absHZ >= 1000000000)
        {
            value = 0.000000001f * hz;
            range = String.format(Locale.getDefault(), "%.2f", value);
        }
        // MHz
        else if(absHZ >= 1000000)
        {
            value = 0.000001f * hz;
            range = String.format(Locale.getDefault(), "%.2f", value);
        }
        // kHz
        else if(absHZ >= 1000)
        {
            value = 0.001f * hz;
            range = String.format(Locale.getDefault(), "%.2f", value);
        }
        // Hz
        else
        {
            value = 1.00f * hz;
            range = String.format(Locale.getDefault(), "%.2f", value);
        }
        // Any non-digit, such as the decimal separator of any locale or a minus sign, counts as
        // decimals. Trailing zeros and then trailing non-digits are stripped: 14000 gives "14.00",
        // then "14.", then "14"; 3600 gives "3.60", then "3.6"; 60 gives "60".
        boolean hasDecimals = range.matches("^.*[\\D].*");
        if(hasDecimals) {
            range = range.replaceAll("0*$", "").replaceAll("\\D+$","");
        }

        String format;
        // Uses the same thresholds as the scaling above, so the unit string matches the number in
        // range.
        if (absHZ >= 1000000000)
            format = context.getString(R.string.equalizer_values_ghz, range);
        else if (absHZ >= 1000000)
            format = context.getString(R.string.equalizer_values_mhz, range);
        else if (absHZ >= 1000)
            format = context.getString(R.string.equalizer_values_khz, range);
        else
            format = context.getString(R.string.equalizer_values_hz, range);
        return format;
    }

    /**
     * Replaces the alpha byte of an ARGB color and keeps its RGB. Alpha 0.15 gives (int) 38.25 =
     * 38, so the result is 0x26RRGGBB. Alpha must lie in 0..1 for the value to fit one byte.
     */
    public static int colorAlphaAdjust(int color, float alpha){
        int newAlpha = (int) (alpha * 255.0f);
        return (color & 0x00ffffff) | (newAlpha << 24);
    }
}
