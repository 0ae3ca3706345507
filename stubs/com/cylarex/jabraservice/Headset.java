// Stand-in client class of the companion service app (com.cylarex.jabraservice), which can't be had here.
package com.cylarex.jabraservice;

import java.io.Serializable;

/**
 * Snapshot of one headset's state, sent between the companion service and the app in Bundles.
 */
public class Headset implements Serializable {

    public enum ConnectStatus {
        CONNECTED,
        CONNECTING,
        NOTCONNECTED
    }

    public enum Supported {
        YES,
        NO,
        UNKNOWN
    }

    public String bluetoothName = "";
    public String bluetoothAddress;
    public ConnectStatus connected = ConnectStatus.NOTCONNECTED;
    /** Bond state: 0 not bonded, 1 unbonding, 2 bonding, 3 bonded. */
    public int bonded;
    public boolean earbudsJoined;

    public int batteryPercent;
    public boolean charging;
    public boolean batteryCritical;

    public int pid;
    public String version;
    public Supported versionSupport = Supported.UNKNOWN;
    /** Culture code of the headset's voice language. */
    public int availableLanguages;
    public String availableLanguagesStr;
    public Supported availableLanguagesSupport = Supported.UNKNOWN;
    public String sku;
    public Supported skuSupport = Supported.UNKNOWN;
    public String variantType;
    public Supported variantTypeSupport = Supported.UNKNOWN;

    public int soundMode;
    public int soundModeNumberParam;
    public int voiceprompts;
    public int ndavc;
    public int mute;
    public int muteReminder;
    public int buttonSwapFunction;
    public int voiceDial;
    public int vibra;
    /** Gain limit of each equalizer band, in dB. */
    public int[] equalizerBands;

    public String otaUpdateSoftwareVersion;
    public boolean otaUpdateEraseDone;
    public int otaUpdateWriteProgress;
    public int otaUpdateVerifyStatus;

    public Headset() {
    }
}
