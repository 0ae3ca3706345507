/*
 * Keeps the band equalizer's enabled flag in preferences and sends equalizer commands to the
 * service by name.
 */
package com.britetix.assist.ui.equalizer;

import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.utils.Preferences;

public class BandEqualizerSettings
{

    public static final String band_equalizer_enabled_key = "band_equalizer_enabled_key";
    private EqualizerBands mParametersToHeadset;

    boolean isEqualizerEnabled(){
        return Preferences.isEnabled(band_equalizer_enabled_key, false);
    }

    void setEqualizerEnabled(boolean enabled){
        Preferences.setEnabled(band_equalizer_enabled_key, enabled);
        // The flag is saved locally first, then sent to the service as 1 or 0.
        BritetixServiceUtils.set("command_set_equalizer_enabled", enabled ? 1 : 0);
    }

    static void requestEqualizerParams() {
        BritetixServiceUtils.set("command_get_equalizer_bands");
    }

    void updateEqualizerParamsInHeadset(EqualizerBands equalizerBands){
        // The bands are stored before the command is sent, so getParametersToHeadset already
        // returns them when the command goes out.
        this.mParametersToHeadset = equalizerBands;
        BritetixServiceUtils.set("command_set_equalizer_bands");
    }

    public EqualizerBands getParametersToHeadset(){
        return mParametersToHeadset;
    }

}
