package com.britetix.assist.ui.equalizer;

/**
 * Equalizer operations on the connected headset. Profiles are read asynchronously through
 * AudioProfileListener.
 */
@SuppressWarnings("UnusedParameters")
public interface Equalizer {

    enum State {ADVANCED, BASIC}

    void open();

    void close();

    void refreshData();

    void getAudioProfile(AudioProfileListener listener);

    /**
     * Get Advanced Audio profile.
     * @param listener Receives the band gains and frequencies
     */
    void getAdvancedAudioProfile(AudioProfileListener listener);

    /**
     * This sets a common dbGain for all bands.
     * @param dbGain The equalizer dB level
     */
    void setAudioProfile(float dbGain);

    /**
     * This sets the Equalizer DB level on a single band
     * @param bandIndex The band to apply to
     * @param dbGain The equalizer dB level
     */
    void setAudioProfile(int bandIndex, float dbGain);

    /**
     * Sets profile to be used when at call
     * @param profile The profile ID of the associated call profile
     */
    void setCallProfile(int profile);

    /**
     * The number of bands supported by the current equalizer impl.
     * @return The number of supported bands
     */
    int getNumberOfBands();

    /**
     * Restores the profile to its defaults.
     */
    void resetProfile();

}
