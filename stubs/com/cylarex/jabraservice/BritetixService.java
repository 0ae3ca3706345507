// Stand-in for the companion service app's BritetixService (com.cylarex.jabraservice): that app drives
// the headsets and can't be had here. It holds one headset's state and answers the app's messages
// from it; the host (./start.sh, tests) plays the headset through connect, setBattery, disconnect.
package com.cylarex.jabraservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BritetixService extends Service
{
    static final String KEY_ADDRESS = "com.cylarex.jabraservice.headsetaddress";
    static final String KEY_HEADSET = "com.cylarex.jabraservice.headset";
    static final String KEY_BAND_EQ = "com.cylarex.jabraservice.band_eq_params";
    static final String KEY_FIRMWARE_INFO = "com.cylarex.jabraservice.dfu_firmware_info";
    static final String KEY_OTA_PROGRESS = "com.cylarex.jabraservice.dfu_ota_progress";

    /** Delay between the steps of a transfer and of a reboot, in ms. */
    static final int STEP_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper(), this::handle);
    private final Messenger messenger = new Messenger(handler);
    private Messenger client;

    /** The headset in range (null: none); its state is what every reply reports. */
    private Headset headset;
    private String requestedAddress;
    private EqualizerParameters equalizer = flatEqualizer();
    private boolean equalizerEnabled;

    /** What the "cloud" offers for this headset, and whether the next transfer fails. */
    private String offeredVersion;
    private final List<LanguageDefinition> offeredLanguages = new ArrayList<>();
    private boolean failNextTransfer;
    private String pendingVersion;
    private int pendingLanguage;

    /** Every message the app sent, by code, in order (for the host's report). */
    public final List<Integer> received = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent)
    {
        return messenger.getBinder();
    }

    // ------------------------------ the host's side ------------------------------

    /** A headset comes into range and connects; the app hears of it through 500/502 and 601. */
    public void connect(String bluetoothName, String address, int pid, int battery, String version, int language, String languageName)
    {
        inRange(bluetoothName, address, pid, battery, version, language, languageName, 3);
        if (address.equals(requestedAddress)) {
            setConnected(Headset.ConnectStatus.CONNECTED);
        }
    }

    /**
     * A headset comes into range without connecting, bonded (3) or not (0, e.g. in pairing mode);
     * the app bonds it through 510.
     */
    public void inRange(String bluetoothName, String address, int pid, int battery, String version, int language, String languageName, int bonded)
    {
        if (headset == null || !address.equals(headset.bluetoothAddress)) {
            headset = new Headset();
            headset.bluetoothName = bluetoothName;
            headset.bluetoothAddress = address;
            headset.pid = pid;
            headset.bonded = bonded;
            headset.version = version;
            headset.versionSupport = Headset.Supported.YES;
            headset.availableLanguages = language;
            headset.availableLanguagesStr = languageName;
            headset.availableLanguagesSupport = Headset.Supported.YES;
            headset.otaUpdateSoftwareVersion = "0-0-0-0";
            headset.sku = "SKU-" + pid;
            headset.skuSupport = Headset.Supported.YES;
            headset.variantType = "standard";
            headset.variantTypeSupport = Headset.Supported.YES;
            headset.soundModeNumberParam = 1;
            headset.voiceprompts = 1;
            headset.equalizerBands = new int[]{6, 6, 6, 6, 6};
            // Until the host sets an offer, the "cloud" offers the version the headset runs.
            if (offeredVersion == null) offeredVersion = version;
        }
        headset.batteryPercent = battery;
    }

    public void setBattery(int battery)
    {
        headset.batteryPercent = battery;
        sendStatus();
    }

    public void disconnect()
    {
        setConnected(Headset.ConnectStatus.NOTCONNECTED);
    }

    /** The firmware that the "cloud" offers, and whether the next transfer fails (-6). */
    public void offerFirmware(String version, List<LanguageDefinition> languages, boolean failTransfer)
    {
        offeredVersion = version;
        offeredLanguages.clear();
        offeredLanguages.addAll(languages);
        failNextTransfer = failTransfer;
    }

    /** A copy of the headset's state, or null with none in range. */
    public Headset state()
    {
        return headset == null ? null : copy(headset);
    }

    public EqualizerParameters equalizer()
    {
        return copy(equalizer);
    }

    public boolean equalizerEnabled()
    {
        return equalizerEnabled;
    }

    // ------------------------------ the app's side ------------------------------

    private boolean handle(Message msg)
    {
        received.add(msg.what);
        if (msg.replyTo != null) {
            client = msg.replyTo;
        }
        Bundle data = msg.peekData();
        if (headset == null && msg.what >= 100 && msg.what < 300) {
            reply(msg.what + 1, 0, -1, null);
            return true;
        }
        switch (msg.what) {
            case 302:
                client = null;
                return true;
            case 500:
                requestedAddress = data.getString(KEY_ADDRESS);
                return true;
            case 502:
                if (headset != null && headset.bluetoothAddress.equals(requestedAddress)) {
                    setConnected(Headset.ConnectStatus.CONNECTED);
                }
                return true;
            case 510:
            case 512:
                if (headset != null && headset.bluetoothAddress.equals(requestedAddress)) {
                    headset.bonded = msg.what == 510 ? 3 : 0;
                }
                reply(msg.what + 1, 0, headset == null ? -1 : 0, null);
                return true;
            case 160: {
                Bundle bundle = new Bundle();
                bundle.putSerializable(KEY_BAND_EQ, copy(equalizer));
                reply(161, 0, 0, bundle);
                return true;
            }
            case 162:
                reply(163, equalizerEnabled ? 1 : 0, 0, null);
                return true;
            case 200:
                headset.soundMode = ((Headset) data.getSerializable(KEY_HEADSET)).soundMode;
                break;
            case 204:
                headset.muteReminder = msg.arg1;
                break;
            case 212:
                headset.voiceprompts = msg.arg1;
                break;
            case 242:
                headset.mute = msg.arg1;
                break;
            case 244:
                headset.vibra = msg.arg1;
                break;
            case 248:
                headset.voiceDial = msg.arg1;
                break;
            case 250:
                headset.buttonSwapFunction = msg.arg1;
                break;
            case 252:
                headset.ndavc = msg.arg1;
                break;
            case 260:
                equalizer = copy((EqualizerParameters) data.getSerializable(KEY_BAND_EQ));
                break;
            case 262:
                equalizerEnabled = msg.arg1 == 1;
                break;
            case 716: {
                FirmwareInfo info = new FirmwareInfo();
                info.version = offeredVersion;
                info.languages.addAll(offeredLanguages);
                Bundle bundle = new Bundle();
                bundle.putSerializable(KEY_FIRMWARE_INFO, info);
                reply(717, 0, headset == null ? -1 : 0, bundle);
                return true;
            }
            case 718:
                transfer(msg.arg1);
                return true;
            case 712:
                flash();
                return true;
            default:
                break;
        }
        // GETs (even codes below 200) read the state; SETs have changed it above. Both answer with
        // the code plus one and the headset; without a headset in range the status is -1.
        reply(msg.what + 1, msg.what == 110 || msg.what == 112 ? headset.batteryPercent : 0, headset == null ? -1 : 0, null);
        return true;
    }

    /** Erasing, four upload steps, then done (0) or failed (-6). */
    private void transfer(int language)
    {
        pendingVersion = offeredVersion;
        pendingLanguage = language;
        final boolean fail = failNextTransfer;
        failNextTransfer = false;
        sendProgress(1, OtaProgress.Status.ERASING, 0, 0);
        for (int step = 1; step <= 4; step++) {
            if (fail && step == 3) {
                pendingVersion = null;
                handler.postDelayed(() -> reply(719, 0, -6, null), step * STEP_MILLIS);
                return;
            }
            sendProgress(step + 1, OtaProgress.Status.UPLOADING, step - 1, 100);
        }
        handler.postDelayed(() -> {
            headset.otaUpdateSoftwareVersion = "1-0-0-0";
            reply(719, 0, 0, null);
        }, 6 * STEP_MILLIS);
    }

    private void sendProgress(int step, OtaProgress.Status status, int itemNumber, int percent)
    {
        final OtaProgress progress = new OtaProgress();
        progress.status = status;
        progress.itemCount = 4;
        progress.itemNumber = itemNumber;
        progress.progressPct = percent;
        handler.postDelayed(() -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_OTA_PROGRESS, progress);
            reply(719, 0, status == OtaProgress.Status.ERASING ? -5 : -7, bundle);
        }, step * STEP_MILLIS);
    }

    /** The headset reboots into the transferred firmware: 601 NOTCONNECTED, then CONNECTED. */
    private void flash()
    {
        setConnected(Headset.ConnectStatus.NOTCONNECTED);
        handler.postDelayed(() -> {
            if (pendingVersion != null) {
                headset.version = pendingVersion;
                for (LanguageDefinition language : offeredLanguages) {
                    if (language.code == pendingLanguage) {
                        headset.availableLanguages = language.code;
                        headset.availableLanguagesStr = language.name;
                    }
                }
                pendingVersion = null;
            }
            headset.otaUpdateSoftwareVersion = "0-0-0-0";
            setConnected(Headset.ConnectStatus.CONNECTED);
        }, 2 * STEP_MILLIS);
    }

    private void setConnected(Headset.ConnectStatus status)
    {
        if (headset != null) {
            headset.connected = status;
            sendStatus();
        }
    }

    private void sendStatus()
    {
        reply(601, 0, 0, null);
    }

    private void reply(int what, int arg1, int arg2, Bundle bundle)
    {
        if (client == null) return;
        Message message = Message.obtain(null, what, arg1, arg2);
        Bundle data = bundle != null ? bundle : new Bundle();
        if (headset != null) {
            data.putSerializable(KEY_HEADSET, copy(headset));
        }
        message.setData(data);
        try {
            client.send(message);
        } catch (RemoteException e) {
            client = null;
        }
    }

    private static EqualizerParameters flatEqualizer()
    {
        EqualizerParameters parameters = new EqualizerParameters();
        long[] frequencies = {100, 400, 1000, 2500, 6000};
        for (int i = 0; i < frequencies.length; i++) {
            EqualizerParameters.Parameter band = new EqualizerParameters.Parameter((byte) (i + 1));
            band.frequency = frequencies[i];
            band.quality = 1.4f;
            parameters.parameters.add(band);
        }
        return parameters;
    }

    /** A deep copy, as the state would cross a process boundary in the real service. */
    @SuppressWarnings("unchecked")
    private static <T extends Serializable> T copy(T object)
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
