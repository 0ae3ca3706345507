/*
 * Covers the screen with a lock overlay window that shows a 24-hour clock, an unlock button and an
 * emergency call button. Starting the service marks "device_locked" true, listens for headset
 * status, adds the overlay and then registers for time broadcasts that refresh the clock each
 * minute. Three paths end the lock, and each goes through unlockPhone, which clears
 * "device_locked", sets "device_force_unlock" and stops the service. They are the unlock button
 * (forced, then opens MainActivity), the emergency button (forced, then opens the dialer) and the
 * primary headset connection reporting anything but "connected" (not forced). onDestroy undoes the
 * registrations and removes the window.
 */
package com.lanvobex.jabraassist.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EnchantedOverlay extends Service {
    private static final String CLASS_NAME = "EnchantedOverlay";

    /**
     * Root of the overlay window; set in createOverlay and cleared in onDestroy.
     */
    private RelativeLayout mOverlay;
    private TextView mClockTextView;
    /**
     * Tells whether mOverlay is attached to the WindowManager, so createOverlay can remove an
     * earlier copy before adding a new one.
     */
    private boolean isViewAdded = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the overlay appears, so anything reading the preference sees the phone as
        // locked while it is shown.
        Preferences.setEnabled("device_locked", true);
        AppLog.msg("Set device status => locked", Preferences.isEnabled("device_locked"));

        HeadsetStatus.getInstance().registerListener(headsetListener);

        AppLog.msg(CLASS_NAME, "overlay service => onCreate");
        // The overlay must exist before initClock, because the time receiver writes to
        // mClockTextView.
        createOverlay();
        initClock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each registration made in onCreate is undone here, so the destroyed service leaves no
        // listener, receiver or window behind.
        HeadsetStatus.getInstance().unregisterListener(headsetListener);
        unregisterReceiver(timeChangeReceiver);
        AppLog.msg("overlay service => onDestroy");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(mOverlay);
        mOverlay = null;
        isViewAdded = false;
    }

    private void initClock() {
        IntentFilter intentFilter = new IntentFilter();
        // TIME_TICK arrives once a minute, and the other two actions cover manual clock and time
        // zone changes, so the HH:mm text stays current.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        registerReceiver(timeChangeReceiver, intentFilter);
    }

    private void createOverlay() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // On the first call no view is attached yet, so only a repeat call removes an old window.
        if (isViewAdded) {
            wm.removeView(mOverlay);
        }
        // Full-screen translucent system alert window drawn above other apps; it never takes
        // focus, so key input goes to other windows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                // Non interactive flag makes it possible to receive "outside" motion events
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Requests portrait orientation while the overlay is shown.
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;


        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the WindowManager supplies the layout params when the
        // view is added.
        mOverlay = (RelativeLayout) inflater.inflate(R.layout.enchanted_overlay, null);


        final Button unlockButton = (Button) mOverlay.findViewById(R.id.button_unlock_phone);
        Button emergency = (Button) mOverlay.findViewById(R.id.button_emergency_call);
        mClockTextView = (TextView) mOverlay.findViewById(R.id.clock_text);

        // The clock is filled at once, since the receiver only updates it on the next broadcast,
        // up to a minute later.
        String time = getCurrentTime();
        mClockTextView.setText(time);

        FontSetter.setRobotoLight(mOverlay);

        wm.addView(mOverlay, params);
        isViewAdded = true;

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forced unlock; MainActivity is then started from the service context, which
                // needs FLAG_ACTIVITY_NEW_TASK.
                unlockPhone(true);
                Intent mainIntent = MainActivity.getStartIntent(getBaseContext());
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
            }
        });

        emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also a forced unlock, so stopSelf leads to the overlay being removed and the
                // dialer is not hidden behind it.
                unlockPhone(true);
                // Create the Intent that will start the dialer
                Intent mainIntent = new Intent(Intent.ACTION_DIAL);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
            }
        });

    }

    /**
     * Both buttons pass true and the headset listener passes false; the value is stored in
     * "device_force_unlock" before the service stops itself, and that stop runs onDestroy, which
     * removes the window.
     */
    private void unlockPhone(boolean forceUnlock) {
        AppLog.msg("<-- Unlock phone -->");
        Preferences.setEnabled("device_locked", false);
        Preferences.setEnabled("device_force_unlock", forceUnlock);
        AppLog.msg("Phone locked", Preferences.isEnabled("device_locked"));
        AppLog.msg("Phone force unlocked", Preferences.isEnabled("device_force_unlock"));
        stopSelf();
    }

    private HeadsetStatus.HeadsetStatusListener headsetListener = new HeadsetStatus.HeadsetStatusListener() {
        @Override
        public void onReceive(int type, String status) {
            // Only the primary connection type counts; any status other than exactly "connected",
            // including null, releases the lock without forcing it.
            if (type == ServiceModule.TYPE_CONNECTION_PRIMARY) {
                if (!"connected".equals(status)) {
                    unlockPhone(false);
                }
            }
        }
    };

    private String getCurrentTime() {
        // HH gives 24-hour time, e.g. 14:05, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(new Date());
    }

    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Repeats the filter's three actions; any other action leaves the clock unchanged.
            if (action.equals(Intent.ACTION_TIME_CHANGED) ||
                    action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                    action.equals(Intent.ACTION_TIME_TICK)) {

                String dateTime = getCurrentTime();
                mClockTextView.setText(dateTime);
            }
        }
    };
}
