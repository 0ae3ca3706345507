/*
 * Turns equalizer replies from the service into EqualizerBands values for subscribed observers,
 * and saves the band-equalizer enabled flag in preferences. onEvent gets a reply code: for the
 * parameter reply it unpacks an EqualizerHolder, builds one EqualizerBands entry per band from the
 * parameters and the headset, and hands the result to the observable through broadcastIfChanged. A
 * static instance is created eagerly, but the constructor is public, so an observer only sees
 * broadcasts from the instance it registered on.
 */
package com.lanvobex.jabraassist.service.modules.equalizer;

import android.content.Context;

import com.cylarex.jabraservice.EqualizerParameters;
import com.cylarex.jabraservice.Headset;
import com.britetix.assist.ui.equalizer.EqualizerBands;
import com.britetix.assist.util.TypedObservable;
import com.britetix.assist.util.TypedObserver;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.Preferences;

import java.io.Serializable;

public class EqualizerModule implements ServiceModule {

    private static EqualizerModule instance = new EqualizerModule();

    private TypedObservable<EqualizerBands> equalizerObservable;

    public EqualizerModule() {
        equalizerObservable = new TypedObservable<EqualizerBands>();
    }

    public static EqualizerModule getInstance() {
        return instance;
    }

    public void registerEqualizerObserver(TypedObserver<EqualizerBands> observer) {
        equalizerObservable.subscribe(observer);
    }

    public void unregisterEqualizerObserver(TypedObserver<EqualizerBands> observer) {
        equalizerObservable.unsubscribe(observer);
        // flush runs on every unregister, even when other observers are still subscribed.
        equalizerObservable.flush();
    }

    @Override
    public void onEvent(Context context, int what, String stringValue, boolean boolValue,
            Serializable serializable) {
        switch (what) {
        case TYPE_EQUALIZER_GET_CONFIG_BAND_EQUALIZER_PARAM_REPLY: {
            // The payload must be an EqualizerHolder; any other Serializable throws
            // ClassCastException here.
            EqualizerHolder holder = (EqualizerHolder) serializable;
            EqualizerParameters equalizerParameters = holder.getEqualizerParameters();
            Headset headset = holder.getHeadset();
            if (equalizerParameters != null) {
                // The band count comes from the parameters list, so headset.equalizerBands must
                // have at least that many entries or the loop throws
                // ArrayIndexOutOfBoundsException.
                int numberOfBands = equalizerParameters.parameters.size();
                EqualizerBands equalizerBands = new EqualizerBands(numberOfBands);
                for (int i = 0; i < numberOfBands; i++) {
                    // Each band's range is symmetric around zero, built from the headset's limit
                    // for that band: a limit of 6 gives {-6, 0, 6}.
                    equalizerBands.getBandConfig()[i] = new float[] { -headset.equalizerBands[i],
                            0.0f, headset.equalizerBands[i] };
                    equalizerBands.getFreqHzValues()[i] = equalizerParameters.parameters.get(i).frequency;
                    equalizerBands.getDbGains()[i] = equalizerParameters.parameters.get(i).gain;
                    equalizerBands.getQuality()[i] = equalizerParameters.parameters.get(i).quality;
                }
                equalizerObservable.broadcastIfChanged(equalizerBands);
            } else {
                // Missing parameters are passed on as null instead of an empty EqualizerBands.
                equalizerObservable.broadcastIfChanged(null);
            }
            break;
        }

        case TYPE_EQUALIZER_GET_CONFIG_BAND_EQUALIZER_ENABLE_REPLY: {
            // Boolean.valueOf is true only for "true" in any letter case, so null or any other
            // string stores false.
            Preferences.setEnabled("band_equalizer_enabled_key",
                    Boolean.valueOf(stringValue).booleanValue());
            break;
        }
        default:
            break;
        }
    }

}
