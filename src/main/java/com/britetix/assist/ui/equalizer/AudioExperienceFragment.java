/*
 * Preference screen loaded from XML whose two entries open the call equalizer and the music
 * equalizer activities.
 */
package com.britetix.assist.ui.equalizer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lanvobex.jabraassist.R;

public class AudioExperienceFragment extends PreferenceFragment {

    public static PreferenceFragment instance(){
        return new AudioExperienceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.audio_experience_fragment);
        wireUpEvents();
    }



    /**
     * Both keys must exist in the XML because findPreference's result is used without a null
     * check; returning true marks each click as handled.
     */
    private void wireUpEvents() {
        findPreference(getString(R.string.call_equalizer_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CallEqualizerActivity.start(preference.getContext());
                return true;
            }
        });

        findPreference(getString(R.string.music_equalizer_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MusicEqualizerActivity.start(preference.getContext());
                return true;
            }
        });
    }
}
