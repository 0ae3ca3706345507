/*
 * Finds out whether a connected headset's firmware matches the version offered by the download
 * server. checkFirmware resets state, registers a local receiver for headset-data broadcasts and
 * asks for the firmware version; the receiver fills in the current version and language ID from
 * each Headset extra, asking again for whatever is missing. Once both are known it unregisters and
 * requests a FirmwareDownloadManager instance and then the server version. Results reach the
 * caller through OnFirmwareCheckerCallbacks, and a watchdog ends the check as failed after too
 * many broadcasts.
 */
package com.britetix.assist.update.check;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.cylarex.jabraservice.Headset;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.update.download.FirmwareDownloadManager;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;

import java.util.List;

public class FirmwareChecker
{
    public interface OnFirmwareCheckerCallbacks
    {
        void onFirmwareUpToDate(String version);
        void onNewFirmwareAvailable(String currentVersion, String availableVersion, String languageId);
        void onCheckFailed(String currentVersion);
    }

    private Context context;
    private OnFirmwareCheckerCallbacks callback;
    private String currentFirmwareVersion;
    private int currentLanguageId;
    private String availableFirmwareVersion;
    private FirmwareDownloadManager firmwareDownloadManager;
    /**
     * Counts headset broadcasts in the current check; the post-increment test lets 21 through,
     * with old values 0 to 20, and the 22nd fails the check.
     */
    private int watchdog;

    public FirmwareChecker(Context _context)
    {
        context = _context;
    }

    /**
     * Resets all per-check fields, so one checker can run several checks one after another.
     */
    public void checkFirmware(OnFirmwareCheckerCallbacks _callback)
    {
        callback = _callback;
        currentFirmwareVersion = null;
        currentLanguageId = 0;
        availableFirmwareVersion = null;
        watchdog = 0;

        LocalBroadcastManager.getInstance(context).registerReceiver(headsetDataReceiver,
                new IntentFilter("INTENT_FILTER_BROADCAST_HEADSET_DATA"));
        BritetixServiceUtils.get("command_get_firmware_version");
    }

    private BroadcastReceiver headsetDataReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // With old value 21 the test is true, so the receiver stops listening and reports
            // failure with the version found so far, or an empty string.
            if(watchdog++ > 20)
            {
                Logg.w("Assist", "Watchdog triggered in firmware checker.");
                LocalBroadcastManager.getInstance(context).unregisterReceiver(headsetDataReceiver);
                String ver = (currentFirmwareVersion == null) ? "" : currentFirmwareVersion;
                callback.onCheckFailed(ver);
                return;
            }

            // The extra may be absent, so each branch below checks headset for null before reading
            // it.
            Headset headset = (Headset) intent.getSerializableExtra("headset");

            // Check the firmware version.
            if(TextUtils.isEmpty(currentFirmwareVersion))
            {
                // An empty version counts as missing, so the request is repeated until a broadcast
                // carries a non-empty one.
                if(headset != null && headset.version != null && !headset.version.isEmpty())
                {
                    currentFirmwareVersion = headset.version;
                }
                else
                    BritetixServiceUtils.get("command_get_firmware_version");
            }

            // Get the firmware Language Identifier (Lang ID).
            if(currentLanguageId <= 0)
            {
                // A language ID of zero or less counts as missing and triggers another language
                // request.
                if(headset != null && headset.availableLanguages > 0)
                {
                    currentLanguageId = headset.availableLanguages;
                }
                else
                    BritetixServiceUtils.get("command_get_firmware_language");
            }

            // A non-null version here is also non-empty, since only a non-empty headset version is
            // ever stored.
            if(currentFirmwareVersion != null && currentLanguageId > 0)
            {
                // We have all the info we need. Stop the broadcast receiver from triggering any more.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(headsetDataReceiver);

                // Get the firmware version from the server.
                FirmwareDownloadManager.getInstance(onDlMgr);
            }
        }
    };

    private FirmwareDownloadManager.OnFirmwareDownloadManagerCallbacks onDlMgr = new FirmwareDownloadManager.OnFirmwareDownloadManagerCallbacks()
    {
        @Override
        public void onGetInstance(FirmwareDownloadManager instance)
        {
            // Download manager was unable to initialize.
            if(instance == null)
            {
                // Reports failure with an empty string when no version was stored.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(headsetDataReceiver);
                String ver = (currentFirmwareVersion == null) ? "" : currentFirmwareVersion;
                callback.onCheckFailed(ver);
                return;
            }

            // Assign the instance to a local object, then get the available version information from the server.
            firmwareDownloadManager = instance;
            // The same callback object receives onGetVersion, which finishes the check.
            firmwareDownloadManager.getVersion(onDlMgr);
        }

        // The language list plays no part in this check.
        @Override
        public void onGetLanguages(List<Pair<String, String>> languageList)
        {
        }

        @Override
        public void onGetVersion(String version)
        {
            availableFirmwareVersion = version;

            // An exact string match is required; any difference, including an older server
            // version, is reported as new firmware.
            if(availableFirmwareVersion.equals(currentFirmwareVersion))
            {
                callback.onFirmwareUpToDate(currentFirmwareVersion);
            }
            else
            {
                // Three hex digits get one leading zero: ID 1033 becomes "409", then "0409", then
                // "0x0409"; other lengths are not padded, so 127 gives "0x7f".
                StringBuilder langId = new StringBuilder(Integer.toHexString(currentLanguageId));
                if(langId.length() == 3)
                    langId.insert(0, '0');
                langId.insert(0, "0x");
                callback.onNewFirmwareAvailable(currentFirmwareVersion, availableFirmwareVersion, langId.toString());
            }
            // Drops the manager reference once a result has been delivered.
            firmwareDownloadManager = null;
        }

        // Download outcomes are not used by this check, so both handlers are empty.
        @Override
        public void onSuccessfulDownload(String filepath){}

        @Override
        public void onFailedDownload(Exception ex){}
    };
}
