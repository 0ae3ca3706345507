/*
 * Callbacks that deliver either one gain for all bands or per-band gains with their frequencies.
 */
package com.britetix.assist.ui.equalizer;

public interface AudioProfileListener {
    void onSimpleAudioProfileReceived(float dbGain);
    void onAdvancedAudioProfileReceived(float[] dbGain, long[] freqHz);

    /**
     * Empty defaults, so a caller overrides only the callback it needs, as the advanced fragment
     * does.
     */
    abstract class BaseAudioProfileListener implements AudioProfileListener {
        @Override
        public void onSimpleAudioProfileReceived(float dbGain) {}
        @Override
        public void onAdvancedAudioProfileReceived(float[] dbGain, long[] freqHz) {}
    }
}
