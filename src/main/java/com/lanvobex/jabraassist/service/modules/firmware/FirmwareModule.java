/*
 * Tracks the connected device's id, firmware version and language from service events and, once
 * all three are valid, asks FirmwareService to check for an update. Results arrive as local
 * broadcasts and are turned into AvailableFirmwareUpdate, AvailableFirmwareLanguages and
 * AvailableFirmware values for the matching observers. configure must run before instance(). Each
 * configure call unregisters the previous instance's three receivers and builds a new module, so
 * observers registered on the old instance receive nothing more. A primary-connection
 * "disconnected" event resets the device state and flushes the update and languages observables.
 */
package com.lanvobex.jabraassist.service.modules.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.fwu.FirmwareInfo;
import com.britetix.assist.fwu.FirmwareService;
import com.britetix.assist.fwu.FirmwareUpdateNotification;
import com.britetix.assist.util.Action1;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.Text;
import com.britetix.assist.util.TypedObservable;
import com.britetix.assist.util.TypedObserver;
import com.lanvobex.jabraassist.service.BritetixServiceConnector;
import com.lanvobex.jabraassist.service.modules.ServiceModule;

import java.io.Serializable;

public class FirmwareModule implements ServiceModule {

    private static final String TAG = "FirmwareModule";
    /**
     * Stays null until configure is called; instance() throws until then.
     */
    private static FirmwareModule instance = null;

    private final BritetixServiceConnector serviceConnector;
    private final FirmwareUpdateNotification firmwareNotification;
    /**
     * These three fields start unset (NONE, null, UNKNOWN) and go back to those values on
     * disconnect; allDataReceivedFromDevice needs all three to be valid.
     */
    private BritetixDevices device;
    private String currentfirmwareVersion;
    private FirmwareLanguage firmwareLanguage;
    private TypedObservable<AvailableFirmwareUpdate> firmwareUpdateObservable;
    private BroadcastReceiver firmwareUpdateReceiver;
    private TypedObservable<AvailableFirmwareLanguages> firmwareLanguagesObservable;
    private BroadcastReceiver firmwareLanguagesReceiver;
    private TypedObservable<AvailableFirmware> firmwareObservable;
    private BroadcastReceiver firmwareReceiver;

    public FirmwareModule(BritetixServiceConnector serviceConnector) {
        this.device = BritetixDevices.NONE;
        this.currentfirmwareVersion = null;
        this.firmwareLanguage = FirmwareLanguage.UNKNOWN;
        this.serviceConnector = serviceConnector;
        this.firmwareUpdateObservable = new TypedObservable<AvailableFirmwareUpdate>();
        this.firmwareLanguagesObservable = new TypedObservable<AvailableFirmwareLanguages>();
        this.firmwareObservable = new TypedObservable<AvailableFirmware>();
        this.firmwareNotification = new FirmwareUpdateNotification();
        // The receivers returned by the FirmwareService helpers are kept so unregisterReceivers
        // can remove them through LocalBroadcastManager.
        this.firmwareLanguagesReceiver = FirmwareService.registerFirmwareLanguagesAvailableBroadcastReceiver(
                serviceConnector, new Action1<AvailableFirmwareLanguages>() {
                    @Override
                    public void invoke(AvailableFirmwareLanguages firmwareLanguages) {
                        firmwareLanguagesObservable.broadcastIfChanged(firmwareLanguages);
                    }
                });
        this.firmwareUpdateReceiver = FirmwareService.registerFirmwareUpdateAvailableBroadcastReceiver(
                serviceConnector, new Action1<AvailableFirmwareUpdate>() {
                    @Override
                    public void invoke(AvailableFirmwareUpdate firmwareUpdate) {
                        firmwareUpdateObservable.broadcastIfChanged(firmwareUpdate);
                        // The notification is shown on every invocation, whether or not
                        // broadcastIfChanged treated the value as new.
                        firmwareNotification.showNotification(serviceConnector, firmwareUpdate);
                    }
                });
        this.firmwareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // fromIntent returns an empty Maybe for an invalid broadcast, and then nothing is
                // passed on.
                Maybe<AvailableFirmware> firmware = AvailableFirmware.fromIntent(intent);
                if (firmware.hasValue()) {
                    firmwareObservable.broadcastIfChanged(firmware.value());
                }
            }
        };
        LocalBroadcastManager.getInstance(serviceConnector).registerReceiver(firmwareReceiver,
                new IntentFilter(FirmwareService.FWU_DOWNLOADED_BROADCAST));
    }

    /**
     * Replaces any earlier instance: its receivers are unregistered first so they do not keep
     * delivering alongside the new ones.
     */
    static public FirmwareModule configure(BritetixServiceConnector service) {
        if (instance != null) {
            instance.unregisterReceivers();
        }
        instance = new FirmwareModule(service);
        return instance;
    }

    private void unregisterReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(serviceConnector);
        manager.unregisterReceiver(firmwareLanguagesReceiver);
        manager.unregisterReceiver(firmwareUpdateReceiver);
        manager.unregisterReceiver(firmwareReceiver);
    }

    /**
     * Logs and throws IllegalStateException when configure has not run.
     */
    static public FirmwareModule instance() {
        if (instance == null) {
            Logg.e(TAG, "FirmwareUpdateModule not configured");
            throw new IllegalStateException("FirmwareUpdateModule not configured");
        }
        return instance;
    }

    public void registerFirmwareObserver(TypedObserver<AvailableFirmware> observer) {
        firmwareObservable.subscribe(observer);
    }

    public void unregisterFirmwareObserver(TypedObserver<AvailableFirmware> observer) {
        firmwareObservable.unsubscribe(observer);
    }

    public void registerFirmwareLanguagesObserver(TypedObserver<AvailableFirmwareLanguages> observer) {
        firmwareLanguagesObservable.subscribe(observer);
    }

    public void unregisterFirmwareLanguagesObserver(TypedObserver<AvailableFirmwareLanguages> observer) {
        firmwareLanguagesObservable.unsubscribe(observer);
    }

    public void registerFirmwareUpdateObserver(TypedObserver<AvailableFirmwareUpdate> observer) {
        firmwareUpdateObservable.subscribe(observer);
    }

    public void unregisterFirmwareUpdateObserver(TypedObserver<AvailableFirmwareUpdate> observer) {
        firmwareUpdateObservable.unsubscribe(observer);
    }

    @Override
    public void onEvent(Context context, int what, String stringValue, boolean boolValue, Serializable serializable) {
        // Every case ends in break, so placing default before case TYPE_CONNECTION_PRIMARY does
        // not change which branch runs.
        switch (what) {
        case TYPE_HEADSET_ID:
            processHeadsetId(context, stringValue);
            break;
        case TYPE_FIRMWARE_VERSION:
            processFirmwareVersion(context, stringValue);
            break;
        case TYPE_FIRMWARE_LANGUAGE:
            processFirmwareLanguage(context, stringValue);
            break;
        case TYPE_NEW_FIRMWARE_INFO:
            // The current device, language and version are passed as they are, even when still
            // unset, because this path does not check readiness.
            processLatestFwInfo(context, stringValue, serializable);
            break;
        case TYPE_FIRMWARE_LANGUAGES:
            processFirmwareLanguages(context, serializable);
            break;
        case TYPE_FIRMWARE_DOWNLOADED:
            // The payload must be a FirmwareInfo; any other Serializable throws
            // ClassCastException. The same applies to TYPE_FIRMWARE_LANGUAGES.
            processFirmwareDownloaded(context, (FirmwareInfo) serializable);
            break;
        default:
            // intentionally empty
            break;
        case TYPE_CONNECTION_PRIMARY:
            // Only the exact string "disconnected" resets state; other connection values are
            // ignored.
            if ("disconnected".equals(stringValue)) {
                processDisconnect();
            }
            break;
        }
    }

    private void processLatestFwInfo(Context context, String stringValue, Serializable serializable) {
        FirmwareService.requestCompareReceivedFwWithCurrent(context, stringValue, serializable, device,
                firmwareLanguage, currentfirmwareVersion);
    }

    public void requestFirmwareInfoFromDevice() {
        Logg.d(TAG, "Requesting Firmware Version and Language from device");
        // Two separate messages, sent in this order with arg1 0 and no bundle.
        sendServiceMessage(100);
        sendServiceMessage(116);
    }

    /**
     * Sends one message with arg1 0 and no bundle.
     */
    public void requestNewFirmwareCheck() {
        sendServiceMessage(118);
    }

    /**
     * Uses the stored device, which is NONE before a headset id arrives or after a disconnect.
     */
    public void requestFirmwareLanguageChange(FirmwareLanguage language) {
        Logg.d(TAG, "Requesting Firmware Language change");
        FirmwareService.requestFirmwareLanguageDownload(serviceConnector, device, language);
    }

    /**
     * Only the update observable is flushed; the languages and firmware observables keep their
     * state.
     */
    public void clearPendingFirmwareUpdate() {
        Logg.d(TAG, "Clearing pending Firmware Update");
        firmwareUpdateObservable.flush();
    }

    /**
     * The version is null before the first non-blank version event and after a disconnect. The
     * language field is never null, so firmwareLanguage() wraps UNKNOWN rather than null when the
     * language is not known.
     */
    public Maybe<String> firmwareVersion() {
        return new Maybe<String>(currentfirmwareVersion);
    }

    public Maybe<FirmwareLanguage> firmwareLanguage() {
        return new Maybe<FirmwareLanguage>(firmwareLanguage);
    }

    /**
     * firmwareObservable is not flushed here, unlike the update and languages observables.
     */
    private void processDisconnect() {
        Logg.d(TAG, "Disconnecting device");
        this.device = BritetixDevices.NONE;
        this.currentfirmwareVersion = null;
        this.firmwareLanguage = FirmwareLanguage.UNKNOWN;
        firmwareUpdateObservable.flush();
        firmwareLanguagesObservable.flush();
    }

    private void processHeadsetId(Context context, String stringValue) {
        Logg.d(TAG, "Recording Device: " + stringValue);
        // A blank or null id is ignored, so it keeps the previous device instead of clearing it.
        if (!Text.isBlankOrNull(stringValue)) {
            this.device = BritetixDevices.tryObtainFromNumericId(stringValue);
            triggerFirmwareUpdateCheckIfReady(context);
        }
    }

    private void processFirmwareVersion(Context context, String stringValue) {
        Logg.d(TAG, "Recording Firmware Version: " + stringValue);
        if (!Text.isBlankOrNull(stringValue)) {
            this.currentfirmwareVersion = stringValue;
            triggerFirmwareUpdateCheckIfReady(context);
        }
    }

    private void processFirmwareLanguage(Context context, String stringValue) {
        Logg.d(TAG, "Recording Firmware Language: " + stringValue);
        if (!Text.isBlankOrNull(stringValue)) {
            // A string that does not parse to a valid language is still stored, and it blocks the
            // update check until a valid language arrives.
            this.firmwareLanguage = FirmwareLanguage.fromCultureCodeAsHex(stringValue);
            triggerFirmwareUpdateCheckIfReady(context);
        }
    }

    private void processFirmwareLanguages(Context context, Serializable serializable) {
        // The payload must be a FirmwareInfo. The stored device is used even if it is NONE.
        FirmwareService.broadcastNewLanguages(context, device, (FirmwareInfo) serializable);
    }

    private void processFirmwareDownloaded(Context context, FirmwareInfo firmwareInfo) {
        // The available version comes from the event; the device, current version and language
        // come from the state stored earlier, which may still be unset.
        AvailableFirmware firmware = new AvailableFirmware(
                device, currentfirmwareVersion, firmwareInfo.availableVersion(), firmwareLanguage);
        firmwareObservable.broadcastIfChanged(firmware);
    }

    /**
     * Needs all three pieces of device state: a valid device, a known version and a valid
     * language.
     */
    private boolean allDataReceivedFromDevice() {
        return BritetixDevices.isValid(device) && currentfirmwareVersion != null && firmwareLanguage.isValid();
    }

    /**
     * Each of the three process methods calls this, so the check fires on whichever value arrives
     * last: with id, then version, then language, only the language event sends the request. The
     * check is skipped while the update observable still holds a cached value, so repeated events
     * after a result do not send a new request.
     */
    private void triggerFirmwareUpdateCheckIfReady(Context context) {
        if (allDataReceivedFromDevice() && firmwareUpdateObservable.cached() == null) {
            Logg.d(TAG, "Triggering Device Firmware Update check");
            FirmwareService.requestFirmwareUpdateCheck(context, device, currentfirmwareVersion, firmwareLanguage);
        }
    }

    private void sendServiceMessage(int what) {
        sendServiceMessage(what, 0, null);
    }

    /**
     * arg2 is always 0.
     */
    private void sendServiceMessage(int what, int arg1, Bundle bundle) {
        serviceConnector.sendServiceMessage(what, arg1, 0, bundle);
    }

}
