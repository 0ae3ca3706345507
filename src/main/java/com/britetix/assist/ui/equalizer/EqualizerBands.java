/*
 * Holds per-band equalizer data as parallel arrays: a configuration row, a gain in dB, a center
 * frequency and a Q factor for each band. The constructor only allocates the arrays; callers fill
 * them in place through the getters, which return the live arrays. Value equality compares all
 * four arrays, and copy builds a new instance of the same size.
 */
package com.britetix.assist.ui.equalizer;

import java.util.Arrays;

public class EqualizerBands {
    /**
     * Equalizer band configuration mode
     */
    private final float[][] bandConfig;

    /**
     * Equalizer band level values in dB
     */
    private final float[] bandGains;

    /**
     * Equalizer band center frequencies in HZ
     */
    private final long[] freqHzValues;

    /**
     * Equalizer band Q factor (Quality factor)
     */
    private final float[] quality;


    public EqualizerBands(int bands) {
        // Rows of bandConfig start null; only the outer array is sized to the band count.
        bandConfig = new float[bands][];
        freqHzValues = new long[bands];
        bandGains = new float[bands];
        quality = new float[bands];
    }

    public float[][] getBandConfig() {
        return bandConfig;
    }

    public long[] getFreqHzValues() {
        return freqHzValues;
    }

    public float[] getDbGains() {
        return bandGains;
    }

    public float[] getQuality() {
        return quality;
    }

    public int size() {
        return bandGains.length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EqualizerBands bands = (EqualizerBands) o;

        // deepEquals compares bandConfig row by row and the other arrays compare element-wise;
        // hashCode uses the same four arrays, so equal instances hash alike.
        if (!Arrays.deepEquals(bandConfig, bands.bandConfig)) return false;
        if (!Arrays.equals(freqHzValues, bands.freqHzValues)) return false;
        if (!Arrays.equals(quality, bands.quality)) return false;
        return Arrays.equals(bandGains, bands.bandGains);

    }

    @Override
    public int hashCode() {
        int result = Arrays.deepHashCode(bandConfig);
        result = 31 * result + Arrays.hashCode(freqHzValues);
        result = 31 * result + Arrays.hashCode(bandGains);
        result = 31 * result + Arrays.hashCode(quality);
        return result;
    }

    public EqualizerBands copy() {
        EqualizerBands tempObj = new EqualizerBands(this.bandConfig.length);
        System.arraycopy(this.bandGains, 0, tempObj.bandGains, 0, this.bandGains.length);
        System.arraycopy(this.freqHzValues, 0, tempObj.freqHzValues, 0, this.freqHzValues.length);
        // Copies only row references, so the copy shares its bandConfig rows with this instance;
        // the other three arrays hold primitives and are copied by value.
        System.arraycopy(this.bandConfig, 0, tempObj.bandConfig, 0, this.bandConfig.length);
        System.arraycopy(this.quality, 0, tempObj.quality, 0, this.quality.length);
        return tempObj;
    }
}
