/*
 * Settings screen that hosts the audio experience preferences and closes itself once the headset's
 * primary connection is no longer reported as connected. It listens to HeadsetStatus only between
 * onResume and onPause.
 */
package com.britetix.assist.ui.equalizer;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.britetix.assist.ui.settings.SettingsActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

public class AudioExperienceActivity extends SettingsActivity implements HeadsetStatus.HeadsetStatusListener {


    public static void start(Context context){
        context.startActivity(new Intent(context, AudioExperienceActivity.class));

    }

    @Override
    protected String title() {
        return getResources().getString(R.string.audio_experience);
    }

    @Override
    protected PreferenceFragment fragment() {
        return AudioExperienceFragment.instance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HeadsetStatus.getInstance().registerListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HeadsetStatus.getInstance().unregisterListener(this);
    }

    @Override
    public void onReceive(final int command, final String parameter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(command == ServiceModule.TYPE_CONNECTION_PRIMARY && !"connected".equals(parameter)) {
                    AudioExperienceActivity.this.finish();
                }
            }
        });
    }
}
