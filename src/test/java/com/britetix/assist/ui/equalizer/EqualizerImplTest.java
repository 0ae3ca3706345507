/*
 * Drives the shared equalizer object directly, with the headset connected in setUp. It checks how
 * profile values map onto the headset's five band gains and back. Values are fractions from 0 to 1
 * for gains from -6 to +6 dB: fraction = 0.5 + gain / 12. reopen closes and reopens the equalizer
 * and records whichever listener callback fires. That lets a test tell a profile read as one arc
 * position from one read as separate bands.
 */
package com.britetix.assist.ui.equalizer;

import android.app.Application;

import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How profiles map to the headset's bands and back, through the connector and the companion stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerImplTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * INSTANCE is shared across tests, so setUp opens it and tearDown closes it every time.
     */
    private final Equalizer equalizer = EqualizerImpl.INSTANCE;
    private Float simple;
    private float[] advanced;

    @Before
    public void setUp()
    {
        MusicEqualizerActivityTest.startAppAndConnect(app);
        equalizer.open();
        equalizer.refreshData();
        MusicEqualizerActivityTest.settle(0);
    }

    @After
    public void tearDown()
    {
        equalizer.close();
        // settle(1000) gives the close the same time the tests allow before they check its effect.
        MusicEqualizerActivityTest.settle(1000);
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    /** Closes the equalizer, opens it again and reads the profile that the headset's bands give. */
    private void reopen()
    {
        equalizer.close();
        MusicEqualizerActivityTest.settle(1000);
        equalizer.open();
        equalizer.refreshData();
        MusicEqualizerActivityTest.settle(0);
        // Both results are cleared first, so a non-null value afterwards was set by this read.
        simple = null;
        advanced = null;
        equalizer.getAudioProfile(new AudioProfileListener.BaseAudioProfileListener() {
            @Override
            public void onSimpleAudioProfileReceived(float position) {
                simple = position;
            }

            @Override
            public void onAdvancedAudioProfileReceived(float[] fractions, long[] frequencies) {
                advanced = fractions;
            }
        });
        MusicEqualizerActivityTest.settle(0);
    }

    @Test
    public void bandsOnTheBasicCurveReadBackAsTheArcPositionAndBandsOffItAsSingleBands()
    {
        // Set one band at a time (each within the headset's own +-6 dB) onto the curve's quarter point.
        float[] quarter = {-3.5f, 2, 3, -2.5f, -2.5f};
        // For example, band 0 gets 0.5 + (-3.5) / 12 = 0.2083 and band 2 gets 0.5 + 3 / 12 = 0.75.
        for (int i = 0; i < quarter.length; i++) equalizer.setAudioProfile(i, 0.5f + quarter[i] / 12);
        MusicEqualizerActivityTest.settle(600);
        assertArrayEquals(quarter, MusicEqualizerActivityTest.headsetGains(), 0.001f);
        reopen();
        // Those gains lie on the basic curve, so the read gives only the arc position 0.25 and no
        // band list.
        assertEquals(0.25f, simple, 0.001f);
        assertNull(advanced);

        // Raising band 4 to 1, which is +6 dB, moves the profile off the curve.
        equalizer.setAudioProfile(4, 1f);
        MusicEqualizerActivityTest.settle(600);
        reopen();
        assertNull(simple);
        // The other fractions are unchanged from the quarter point; for example, 2 dB gives 0.6667
        // and -2.5 dB gives 0.2917.
        assertArrayEquals(new float[]{0.2083f, 0.6667f, 0.75f, 0.2917f, 1f}, advanced, 0.001f);
    }

    @Test
    public void closingSwitchesTheHeadsetEqualizerOffOnlyWhenEveryBandIsFlat()
    {
        // Position 0.75 puts non-flat gains on the bands, so closing leaves the headset equalizer
        // enabled.
        equalizer.setAudioProfile(0.75f);
        MusicEqualizerActivityTest.settle(600);
        equalizer.close();
        MusicEqualizerActivityTest.settle(1000);
        assertTrue(Host.companion.equalizerEnabled());

        reopen();
        equalizer.resetProfile();
        MusicEqualizerActivityTest.settle(600);
        // After the reset every gain is 0, so this close switches the equalizer off.
        assertArrayEquals(new float[5], MusicEqualizerActivityTest.headsetGains(), 0.001f);
        equalizer.close();
        MusicEqualizerActivityTest.settle(1000);
        assertFalse(Host.companion.equalizerEnabled());
    }
}
