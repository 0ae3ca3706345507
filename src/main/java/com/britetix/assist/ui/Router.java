package com.britetix.assist.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.device.firmwareupdate.FirmwareUpdateActivity;
import com.britetix.assist.ui.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.ui.start.SplashActivity;
import com.lanvobex.jabraassist.ActivityWatcher;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

/**
 * Router used to route (send) the user to URLs and such.  Centralizes <b>all</b> such logic and
 * use responsibility.  This allows any subsequent handling and centralized management to all use
 * case (such as navigation) to happen.
 */
@SuppressWarnings("JavaDoc")
public final class Router {

    /**
     * Search for the specified string on the google market. Shows a toast on failure.
     *
     * @param context
     * @param searchString
     */
    public static void searchForMarketEntry(Context context, String searchString) { // a.k.a., market search
        try {
            // open throws ActivityNotFoundException when no app handles the URI; that case becomes
            // a toast instead.
            open(context, context.getString(R.string.google_play_search, searchString));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(context, context.getString(R.string.market_app_not_found_a), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Send the user to Google Maps to search for the specified address.
     *
     * @param context
     * @param toAddress
     */
    public static void gotoAddressOnMaps(Context context, String toAddress) { // a.k.a., maps route
        // The address is URI-encoded before it goes into the template, so spaces and '&' do not
        // break the query.
        String url = context.getString(R.string.google_maps_search, Uri.encode(toAddress));
        // Diagnostic aid only; it shows the final URL before opening it.
        if (DiagnosticsPreferences.Features.Maps.routeToasts(context)) {
            Toast.makeText(context, url, Toast.LENGTH_LONG).show();
        }
        try {
            open(context, url);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(context, context.getString(R.string.Assist_2014_26), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Send the user to the download manager.
     *
     * @param context
     */
    public static void gotoDownloadManager(Context context) {
        // Unlike open, this adds no new-task flag and catches nothing. It needs an Activity
        // context, and a missing handler throws.
        Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
        context.startActivity(intent);
    }

    public static void gotoNfcSettings(Context context) // a.k.a., nfcSettings
    {
        // Same rules as gotoDownloadManager: it needs an Activity context, and a missing handler
        // throws.
        Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
        context.startActivity(intent);
    }

    /**
     * Open the specified URL in an activity (view) that is responsible for responding to the URL. For example
     * a web address in a browser window.
     *
     * @param context
     * @param url
     */
    public static void open(Context context, String url) {
        // An empty URL does nothing; a null URL throws NullPointerException.
        if (!url.isEmpty()) {
            Uri uri = Uri.parse(url);

            // new task flag allows starting from a non-activity context
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to it.
     */
    public static void goToFWUifNeeded() {
        if (!ActivityWatcher.isFWUActivityVisible()) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again after the 500 ms delay, since the foreground activity may have
                    // changed. Nothing starts while the update or splash screen is showing.
                    if (ActivityWatcher.isApplicationVisible()
                            && !(ActivityWatcher.getCurrentActivity() instanceof FirmwareUpdateActivity)
                            && !(ActivityWatcher.getCurrentActivity() instanceof SplashActivity)) {
                        int deviceId = Preferences.getInt("connected_device_id", 0);

                        // 0 is the default for "no device stored"; an id BritetixDevices does not
                        // recognise is skipped as well.
                        if (deviceId != 0) {
                            BritetixDevices device = BritetixDevices.tryObtainFromNumericId(deviceId);

                            if (device != null) {
                                FirmwareUpdateActivity.startFWU(ActivityWatcher.getCurrentActivity(), device);
                            }

                        }
                    }
                }
            }, 500);
        }
    }
}
