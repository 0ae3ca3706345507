/*
 * Shows the splash layout for two seconds, then opens MainActivity and finishes. During onCreate
 * it also requests cleanup of old battery and device records and, on dev builds only, shows the
 * version stamp and build timestamp. The delayed start is kept in a field so onDestroy can cancel
 * it.
 */
package com.britetix.assist.ui.start;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.britetix.assist.app.AppInfo;
import com.britetix.assist.app.AssistApp;
import com.britetix.assist.ui.ActivityBase;
import com.lanvobex.jabraassist.R;

/**
 * The splash screen of Britetix Assist.
 */
public final class SplashActivity extends ActivityBase {

    /**
     * Milliseconds before the main screen is opened.
     */
    public static final int DELAY_MILLIS = 2000;

    private final Handler handler = new Handler();

    private Runnable startMainRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        suppressHomeButton();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_activity);
        showDiagnosticsInfoIfDevBuild();
        // Each instance schedules its own start of the main screen; the pending start is removed
        // when the instance is destroyed, so only the live instance opens the main screen.
        startMainRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity.start(SplashActivity.this);
                finish();
            }
        };
        handler.postDelayed(startMainRunnable, DELAY_MILLIS);

        // Trigger data clean up
        AssistApp.instance().dbDeviceRepository().battery().cleanUpOldRecords();
        AssistApp.instance().dbDeviceRepository().device().cleanUpOldRecords();
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the delay runs out, for example with back, means this instance
        // never starts MainActivity.
        handler.removeCallbacks(startMainRunnable);
        super.onDestroy();
    }

    /**
     * On a dev build the two texts are filled in and the diagnostics group is shown; otherwise the
     * group is set to GONE and the texts are left unset.
     */
    private void showDiagnosticsInfoIfDevBuild() {
        final boolean isDevBuild = AppInfo.isDevBuild();

        if (isDevBuild) {
            final String versionStamp = AppInfo.versionStamp(this);
            final String timestamp = AppInfo.buildTimestamp(this);

            ((TextView) findTypedViewById(R.id.splash_diagnostics_versionstamp))
                    .setText(versionStamp);
            ((TextView) findTypedViewById(R.id.splash_diagnostics_timestamp)).setText(timestamp);
        }

        setDiagnosticsInfoVisibility(isDevBuild);
    }

    private void setDiagnosticsInfoVisibility(boolean visible) {
        final int state = visible ? View.VISIBLE : View.GONE;
        findTypedViewById(R.id.splash_diagnostics).setVisibility(state);
    }
}
