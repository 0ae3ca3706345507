/*
 * Catalogs each supported device as an enum constant that ties a device definition object to its
 * list category, pairing guide type, background, pairing texts, optional NFC text and image, and a
 * set of pairing animation pages. Capability questions are answered by instanceof checks against
 * the wrapped device, so changing which interfaces a device class implements changes the answers
 * without touching this enum. Static lookups scan values() in declaration order and return the
 * first match or null. The numeric-id and bluetooth-name lookups also require the device to be
 * enabled, as do isValid() and the static icon and pairing-extra lists. Animation paths are built
 * by joining a shared folder prefix with a per-page relative path.
 */
package com.britetix.assist.devices;

import android.content.Context;

import com.britetix.assist.devices.capabilities.BatteryDetailsCapability;
import com.britetix.assist.devices.capabilities.BatteryLevelCapability;
import com.britetix.assist.devices.capabilities.CallEqualizerCapability;
import com.britetix.assist.devices.capabilities.DeviceDetailsCapability;
import com.britetix.assist.devices.capabilities.EarbudsJoinedStateCapability;
import com.britetix.assist.devices.capabilities.FirmwareUpdateCapability;
import com.britetix.assist.devices.capabilities.MessageReadoutCapability;
import com.britetix.assist.devices.capabilities.MusicEqualizerCapability;
import com.britetix.assist.devices.capabilities.NfcPairingCapability;
import com.britetix.assist.devices.capabilities.OtaFirmwareUpdateCapability;
import com.britetix.assist.devices.capabilities.StereoCapability;
import com.britetix.assist.devices.headsets.BoostHeadset;
import com.britetix.assist.devices.headsets.ClassicHeadset;
import com.britetix.assist.devices.headsets.EclipseHeadset;
import com.britetix.assist.devices.headsets.Elite25eHeadset;
import com.britetix.assist.devices.headsets.HaloFreeHeadset;
import com.britetix.assist.devices.headsets.HaloFusionHeadset;
import com.britetix.assist.devices.headsets.HaloSmartHeadset;
import com.britetix.assist.devices.headsets.LizaHeadset;
import com.britetix.assist.devices.headsets.MiniHeadset;
import com.britetix.assist.devices.headsets.StealthHeadset;
import com.britetix.assist.devices.headsets.StealthUCHeadset;
import com.britetix.assist.devices.headsets.SteelHeadset;
import com.britetix.assist.devices.headsets.StormHeadset;
import com.britetix.assist.devices.headsets.StyleHeadset;
import com.britetix.assist.devices.headsets.Talk25Headset;
import com.britetix.assist.devices.headsets.Talk2Headset;
import com.britetix.assist.devices.headsets.Talk30Headset;
import com.britetix.assist.devices.headsets.Talk45Headset;
import com.britetix.assist.devices.headsets.Talk55Headset;
import com.britetix.assist.devices.speakerphones.DriveSpeakerphone;
import com.britetix.assist.devices.speakerphones.FreewaySpeakerphone;
import com.britetix.assist.devices.speakerphones.StreamerSpeakerphone;
import com.britetix.assist.devices.speakerphones.TourSpeakerphone;
import com.britetix.assist.ui.device.list.DeviceType;
import com.britetix.assist.ui.guide.pairing.PairingGuideType;
import com.lanvobex.jabraassist.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Static information about Britetix devices.
 */
public enum BritetixDevices {
    /**
     * Fallback entry: isValid() rejects it by identity, and its argument-less HtmlAnimations makes
     * every htmlAnim getter return an empty string instead of null.
     */
    NONE(
            new UnknownDevice(), DeviceType.MONO_EARPIECE, PairingGuideType.NONE,
            R.drawable.device_background, R.string.empty_string, R.string.pairing_text_s1_s,
            0, 0,
            new HtmlAnimations()
    ),

    /**
     * Argument order for every constant: device, list category, guide type, background, success
     * text, first prepare text, NFC prepare text, NFC image, animations. A 0 in either NFC slot
     * means no resource, since Android uses 0 as the null resource id.
     */
    HALO_SMART2(
            new Elite25eHeadset(17, false, true),
            DeviceType.NECKBANDS, PairingGuideType.IMAGE,
            R.drawable.device_background_halo_smart2, R.string.pairing_text_push_audrey2,
            R.string.pairing_text_s1_s,
            0, 0,
            new HtmlAnimations()
    ),

    /**
     * Shares MINI's background, first prepare text and animation pages; only the device and the
     * push text differ.
     */
    TALK_25(
            new Talk25Headset(20, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_mini, R.string.pairing_text_push_talk_25,
            R.string.pairing_text_s1_classic,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Mini/Mini_android/Mini_android.html",
                    "Mini/Mini_android_push/Mini_android_push.html",
                    "Mini/Mini_connecting/Mini_connecting.html",
                    "Mini/Mini_connecting_success/Mini_connecting_success.html",
                    "Mini/Mini_connecting_fail/Mini_connecting_fail.html"
            )
    ),

    /**
     * Points at the Boost animation pages although its guide type is IMAGE; the htmlAnim getters
     * return these paths whatever the guide type is.
     */
    TALK2(
            new Talk2Headset(16, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.IMAGE,
            R.drawable.device_background_talk2, R.string.pairing_text_push_talk2,
            R.string.pairing_text_s1_classic,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Boost/Boost_android/Boost_android.html",
                    "Boost/Boost_android_push/Boost_android_push.html",
                    "Boost/Boost_connecting/Boost_connecting.html",
                    "Boost/Boost_connecting_success/Boost_connecting_success.html",
                    "Boost/Boost_connecting_fail/Boost_connecting_fail.html"
            )
    ),

    HALO_FREE(
            new HaloFreeHeadset(15, false, true),
            DeviceType.NECKBANDS, PairingGuideType.IMAGE,
            R.drawable.device_background_coppola, R.string.pairing_text_push_coppola,
            R.string.pairing_text_s1_s,
            0, 0,
            new HtmlAnimations()
    ),

    HALO_SMART(
            new HaloSmartHeadset(13, false, true),
            DeviceType.NECKBANDS, PairingGuideType.IMAGE,
            R.drawable.device_background_halo_smart, R.string.pairing_text_push_audrey,
            R.string.pairing_text_s1_s,
            0, 0,
            new HtmlAnimations()
    ),

    HALO_FUSION(
            new HaloFusionHeadset(14, false, true),
            DeviceType.NECKBANDS, PairingGuideType.IMAGE,
            R.drawable.device_background_halo_fusion, R.string.pairing_text_push_hitman,
            R.string.pairing_text_s1_s,
            0, 0,
            new HtmlAnimations()
    ),


    /**
     * One of three entries, with ECLIPSE and TALK_55, that pass non-zero NFC text and image ids;
     * resNfcPrepareText() and resNfcPrepareImage() hand them back unchanged.
     */
    STEEL(
            new SteelHeadset(12, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.IMAGE,
            R.drawable.device_background_steel, R.string.pairing_text_push_mason,
            R.string.pairing_text_s1_s,
            R.string.pairing_guide_nfc_steel, R.drawable.nfc_pairing_mason,
            new HtmlAnimations()
    ),

    ECLIPSE(
            new EclipseHeadset(11, false, false),
            DeviceType.MONO_EARPIECE, PairingGuideType.IMAGE,
            R.drawable.device_background_eclipse, R.string.pairing_text_push_helena,
            R.string.pairing_text_s1_s,
            R.string.Assist_Helena_1, R.drawable.nfc_pairing_helena,
            new HtmlAnimations()
    ),

    /**
     * Reuses ECLIPSE's background, first prepare text, NFC text and NFC image; only the device and
     * the push text differ.
     */
    TALK_55(
            new Talk55Headset(2445, true, false),
            DeviceType.MONO_EARPIECE, PairingGuideType.IMAGE,
            R.drawable.device_background_eclipse, R.string.pairing_text_push_talk_55,
            R.string.pairing_text_s1_s,
            R.string.Assist_Helena_1,
            R.drawable.nfc_pairing_helena,
            new HtmlAnimations()
    ),


    /**
     * Same five animation pages as TALK2, but this entry uses the WEB guide type.
     */
    BOOST(
            new BoostHeadset(10, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_boost, R.string.pairing_text_push_boost,
            R.string.pairing_text_s1_classic,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Boost/Boost_android/Boost_android.html",
                    "Boost/Boost_android_push/Boost_android_push.html",
                    "Boost/Boost_connecting/Boost_connecting.html",
                    "Boost/Boost_connecting_success/Boost_connecting_success.html",
                    "Boost/Boost_connecting_fail/Boost_connecting_fail.html"
            )
    ),


    /**
     * The Classic pages follow a headset_* naming scheme, so the relative paths are listed in full
     * rather than derived from the constant name.
     */
    CLASSIC(
            new ClassicHeadset(5, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_classic, R.string.pairing_text_push_classic,
            R.string.pairing_text_s1_classic,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Classic/headset_android/headset_android.html",
                    "Classic/headset_android_push/headset_android_push.html",
                    "Classic/headset_connecting/headset_connecting.html",
                    "Classic/headset_connecting_success/headset_connecting_success.html",
                    "Classic/headset_connecting_fail/headset_connecting_fail.html"
            )
    ),

    MINI(
            new MiniHeadset(6, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_mini, R.string.pairing_text_push_mini,
            R.string.pairing_text_s1_classic,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Mini/Mini_android/Mini_android.html",
                    "Mini/Mini_android_push/Mini_android_push.html",
                    "Mini/Mini_connecting/Mini_connecting.html",
                    "Mini/Mini_connecting_success/Mini_connecting_success.html",
                    "Mini/Mini_connecting_fail/Mini_connecting_fail.html"
            )
    ),


    /**
     * STEALTH, STEALTH_UC and TALK_45 share the background and all five animation pages;
     * STEALTH_UC also shares the push text, while TALK_45 has its own.
     */
    STEALTH(
            new StealthHeadset(8, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_stealth, R.string.pairing_text_push_stealth,
            R.string.pairing_text_s1_classic,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Stealth/Sophia_android/Sophia_android.html",
                    "Stealth/Sophia_android_push/Sophia_android_push.html",
                    "Stealth/Sophia_connecting/Sophia_connecting.html",
                    "Stealth/Sophia_connecting_success/Sophia_connecting_success.html",
                    "Stealth/Sophia_connecting_fail/Sophia_connecting_fail.html"
            )
    ),

    /**
     * Passes 20 as the first constructor argument, as TALK_25 does; if both definitions report the
     * same productId(), the numeric lookups scan in declaration order and return TALK_25 whenever
     * its device is enabled.
     */
    STEALTH_UC(
            new StealthUCHeadset(20, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_stealth, R.string.pairing_text_push_stealth,
            R.string.pairing_text_s1_classic,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Stealth/Sophia_android/Sophia_android.html",
                    "Stealth/Sophia_android_push/Sophia_android_push.html",
                    "Stealth/Sophia_connecting/Sophia_connecting.html",
                    "Stealth/Sophia_connecting_success/Sophia_connecting_success.html",
                    "Stealth/Sophia_connecting_fail/Sophia_connecting_fail.html"
            )
    ),

    TALK_45(
            new Talk45Headset(19, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_stealth, R.string.pairing_text_push_talk_45,
            R.string.pairing_text_s1_classic,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Stealth/Sophia_android/Sophia_android.html",
                    "Stealth/Sophia_android_push/Sophia_android_push.html",
                    "Stealth/Sophia_connecting/Sophia_connecting.html",
                    "Stealth/Sophia_connecting_success/Sophia_connecting_success.html",
                    "Stealth/Sophia_connecting_fail/Sophia_connecting_fail.html"
            )
    ),

    /**
     * Here the first preparation page is the Storm_bluetooth page; the slots are positional, so
     * each entry decides which page fills prepare1.
     */
    STORM(
            new StormHeadset(7, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_storm, R.string.pairing_text_push_storm,
            R.string.pairing_text_s1_classic,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Storm/Storm_bluetooth/Storm_bluetooth.html",
                    "Storm/Storm_push/Storm_push.html",
                    "Storm/Storm_connecting/Storm_connecting.html",
                    "Storm/Storm_connecting_success/Storm_connecting_success.html",
                    "Storm/Storm_connecting_fail/Storm_connecting_fail.html"
            )
    ),

    /**
     * The success and failure pages sit in folders named headset_success_B and headset_fail_B, not
     * in connecting_* folders as in the other sets.
     */
    STYLE(
            new StyleHeadset(1, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_style, R.string.pairing_text_push_style,
            R.string.pairing_text_s1_style,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Style/headset_android_B/headset_android_B.html",
                    "Style/headset_android_B_push/headset_android_B_push.html",
                    "Style/headset_connecting_B/headset_connecting_B.html",
                    "Style/headset_success_B/headset_success_B.html",
                    "Style/headset_fail_B/headset_fail_B.html"
            )
    ),

    /**
     * Identical to STYLE in every argument except the device definition, including the push text
     * and the animation pages.
     */
    TALK30(
            new Talk30Headset(2, false, true),
            DeviceType.MONO_EARPIECE, PairingGuideType.WEB,
            R.drawable.device_background_style, R.string.pairing_text_push_style,
            R.string.pairing_text_s1_style,
            0, 0,
            new HtmlAnimations(
                    "file:///android_asset/html/html/animations/",
                    "Style/headset_android_B/headset_android_B.html",
                    "Style/headset_android_B_push/headset_android_B_push.html",
                    "Style/headset_connecting_B/headset_connecting_B.html",
                    "Style/headset_success_B/headset_success_B.html",
                    "Style/headset_fail_B/headset_fail_B.html"
            )
    ),


   /**
    * The only device entry with DeviceType.NONE as its list category; it borrows ECLIPSE's
    * background and push text but passes 0 for both NFC resources.
    */
   LIZA(
            new LizaHeadset(9336, true, false),
            DeviceType.NONE, PairingGuideType.IMAGE,
            R.drawable.device_background_eclipse, R.string.pairing_text_push_helena,
            R.string.pairing_text_s1_s,
            0,
            0,
            new HtmlAnimations()
    ),

    /**
     * The four speakerphones share one push text and pass empty animations even though their guide
     * type is WEB, so their htmlAnim getters return empty strings.
     */
    DRIVE(
            new DriveSpeakerphone(3, false, true),
            DeviceType.SPEAKERPHONE, PairingGuideType.WEB,
            R.drawable.device_background_drive, R.string.pairing_text_push_speakerphone,
            R.string.pairing_text_s1_s,
            0,
            0,
            new HtmlAnimations()
    ),

    FREEWAY(
            new FreewaySpeakerphone(2391, false, true),
            DeviceType.SPEAKERPHONE, PairingGuideType.WEB,
            R.drawable.device_background_freeway, R.string.pairing_text_push_speakerphone,
            R.string.pairing_text_s1_s,
            0,
            0,
            new HtmlAnimations()
    ),

    STREAMER(
            new StreamerSpeakerphone(9, false, true),
            DeviceType.SPEAKERPHONE, PairingGuideType.WEB,
            R.drawable.device_background_streamer, R.string.pairing_text_push_speakerphone,
            R.string.pairing_text_s1_s,
            0,
            0,
            new HtmlAnimations()
    ),

    TOUR(
            new TourSpeakerphone(2373, false, true),
            DeviceType.SPEAKERPHONE, PairingGuideType.WEB,
            R.drawable.device_background_tour, R.string.pairing_text_push_speakerphone,
            R.string.pairing_text_s1_s,
            0,
            0, new HtmlAnimations()
    );



    /**
     * Returned by devicePanelResource() when no valid device matches the product id.
     */
    private static final int NO_RESOURCE = 0;

    /**
     * Holds a folder prefix and five relative page paths; each getter concatenates prefix and page
     * on every call, and nothing is cached.
     */
    private static class HtmlAnimations {

        /**
         * Prefix prepended by every getter; all constants that define pages pass the same asset
         * folder here.
         */
        private final String base;
        /**
         * First and second preparation pages, returned through htmlAnimPrepare1() and
         * htmlAnimPrepare2() in that order.
         */
        private final String prepare1;
        private final String prepare2;
        private final String connecting;
        private final String success;
        private final String failure;

        public HtmlAnimations(String base, String prepare1, String prepare2, String connecting,
                              String success, String failure) {
            this.base = base;
            this.prepare1 = prepare1;
            this.prepare2 = prepare2;
            this.connecting = connecting;
            this.success = success;
            this.failure = failure;
        }

        /**
         * Used by entries without animation pages; all six parts are empty, so every getter yields
         * an empty string and callers get no null.
         */
        public HtmlAnimations() {
            this("", "", "", "", "", "");
        }

        public String prepare1() {
            // Example: for CLASSIC this yields the asset prefix followed by
            // Classic/headset_android/headset_android.html.
            return base + prepare1;
        }

        public String prepare2() {
            return base + prepare2;
        }

        public String connecting() {
            return base + connecting;
        }

        public String success() {
            return base + success;
        }

        public String failure() {
            return base + failure;
        }


    }

    /**
     * Source of per-device identity (product id, names, image, icon, manual and pairing extra,
     * enabled flag) and the object every capability check tests or casts.
     */
    private final BritetixDevice device;
    private final DeviceType deviceType;
    private final int resDeviceBackground;
    /**
     * String resource id for the pairing success text, stored like the res-prefixed fields despite
     * its name.
     */
    private final int successText;
    private final int resPrepareText1;
    /**
     * Both NFC fields are 0 for entries without an NFC guide.
     */
    private final int resNfcPrepareText;
    private final int resNfcPrepareImage;
    private final PairingGuideType guideType;
    private final HtmlAnimations htmlAnimations;

    /**
     * @param newHeadset               - device definition
     * @param deviceType               - deviceType, see {@link DeviceType}
     * @param guideType                - type of guide
     * @param resDeviceBackground      - resource id of the device background
     * @param successText              - resource id of the pairing success text
     * @param resPrepareText1          - resource id for text1
     * @param resNfcPrepareText        - resource id NFC pairing text
     * @param resNfcPrepareImage       - resource id NFC image
     * @param htmlAnimations           - pairing guide html animations
     */
    BritetixDevices(BritetixDevice newHeadset, DeviceType deviceType, PairingGuideType guideType,
                 int resDeviceBackground, int successText, int resPrepareText1,
                 int resNfcPrepareText, int resNfcPrepareImage, HtmlAnimations htmlAnimations) {
        // Arguments are stored unchanged; enum constants are created once when the class
        // initializes, so each device definition object is shared by every user of that constant.
        this.device = newHeadset;
        this.deviceType = deviceType;
        this.guideType = guideType;
        this.resDeviceBackground = resDeviceBackground;
        this.successText = successText;
        this.resPrepareText1 = resPrepareText1;
        this.resNfcPrepareText = resNfcPrepareText;
        this.resNfcPrepareImage = resNfcPrepareImage;
        this.htmlAnimations = htmlAnimations;
    }

    /**
     * Is the argument a valid, enabled britetix device?
     */
    public static boolean isValid(final BritetixDevices headset) {
        // The null test short-circuits before the NONE comparison and the device call, so the null
        // result of a lookup can be passed straight in and yields false.
        return headset != null && headset != NONE && headset.device.enabled();
    }

    /**
     * Returns Abstract BritetixDevice class
     *
     * @return headset
     */
    public BritetixDevice device() {
        return device;
    }

    public DeviceType deviceType() {
        return deviceType;
    }

    /**
     * Returns headset id
     *
     * @return id
     */
    public int numericId() {
        // Delegates to the device definition, so two constants can report the same id; the lookups
        // then pick the first one in declaration order.
        return device.productId();
    }

    /**
     * return id, wrapped to string
     *
     * @return id as string
     */
    public String numericIdString() {
        // Example: an id of 12 gives "12", which tryObtainFromNumericId(String) parses back to 12
        // and resolves as the int lookup does.
        return Integer.toString(device.productId());
    }

    /**
     * Is rom device?
     */
    public boolean isRomDevice() {
        return device.isRomDevice();
    }

    /**
     * Get headset name
     *
     * @see #resDeviceName()
     */
    public String getDeviceName() {
        // Plain product name string from the device; tryObtainFromDeviceName() and
        // tryObtainFromDeviceNameResource() compare against it case-insensitively.
        return device.productName();
    }

    /**
     * Return headset bluetooth names array.
     *
     * @return array of device bluetooth name
     */
    public String[] bluetoothNames() {
        // Disabled devices report no names, which keeps them out of tryObtainFromBluetoothName()
        // even before its own enabled check; the device's name list is read twice, once for the
        // array size and once to copy.
        if (device.enabled()) {
            return device.bluetoothNames().toArray(new String[device.bluetoothNames().size()]);
        } else {
            return new String[0];
        }
    }

    /**
     * Is device of britetix headset type?
     */
    public boolean isHeadset() {
        // Subclass test on the definition object: any class extending BritetixHeadset counts,
        // regardless of the DeviceType given to the constant.
        return device instanceof BritetixHeadset;
    }

    /**
     * Is device of britetix speaker phone type?
     *
     * @return true if yes.
     */
    public boolean isSpeakerPhone() {
        // Type test on the definition object, independent of DeviceType.SPEAKERPHONE in the
        // constant's arguments.
        return device instanceof BritetixSpeakerphone;
    }

    /**
     * Does headset Support stereo profile?
     */
    public boolean isStereo() {
        // True only when the definition class implements StereoCapability; none of the enum
        // arguments affect it.
        return (device instanceof StereoCapability);
    }

    /**
     * Does headset Support TWS profile?
     */
    public boolean isTrueWireless() {
        // Unlike the interface checks around it, this and isNeckBand() call the device object's
        // own method instead of testing its type.
        return device.isTrueWireless();
    }

    /**
     * Does headset Support NECKBAND profile?
     */
    public boolean isNeckBand() {
        // Not cross-checked with the DeviceType.NECKBANDS category passed to the constant; the two
        // can disagree.
        return device.isNeckBand();
    }

    /**
     * Does headset Support Firmware Update?
     */
    public boolean firmwareUpdateSupported() {
        // Plain and OTA firmware update are separate interfaces, so a device can answer yes to
        // either one, both or neither.
        return (device instanceof FirmwareUpdateCapability);
    }

    /**
     * Does headset Support OTA Firmware Update?
     */
    public boolean otaFirmwareUpdateSupported() {
        return (device instanceof OtaFirmwareUpdateCapability);
    }

    /**
     * Does headset support TTS?
     */
    public boolean ttsSupported() {
        // Every BritetixHeadset implements MessageReadoutCapability, so this is true for each
        // entry whose definition extends it.
        return (device instanceof MessageReadoutCapability);
    }

    /**
     * Does headset supports nfc?
     */
    public boolean supportsNFC() {
        // Independent of the NFC text and image arguments: an entry can implement
        // NfcPairingCapability while passing 0 for both, or the reverse.
        return (device instanceof NfcPairingCapability);
    }

    /**
     * Does headset supports details?.
     */
    public boolean hasDeviceDetails() {
        // Tests only the outer interface; the nested about, settings, quick start, tips and vibra
        // checks below are separate instanceof tests.
        return (device instanceof DeviceDetailsCapability);
    }

    /**
     * Does headset supports call equalizer?
     */
    public boolean hasCallEqualizer() {
        return (device instanceof CallEqualizerCapability);
    }

    /**
     * Does headset supports music equalizer?
     */
    public boolean hasMusicEqualizer() {
        return (device instanceof MusicEqualizerCapability);
    }

    /**
     * Does headset supports battery level?
     */
    public boolean hasBatteryLevel() {
        return (device instanceof BatteryLevelCapability);
    }

    /**
     * Get headset supports battery level implementation.
     */
    public BatteryLevelCapability batteryLevel() {
        // Returns null rather than throwing when the capability is missing, so callers test
        // hasBatteryLevel() first or handle null; the instanceof check guards the cast.
        return hasBatteryLevel() ? (BatteryLevelCapability) device : null;
    }

    /**
     * Does headset supports battery details?
     */
    public boolean hasBatteryDetails() {
        return (device instanceof BatteryDetailsCapability);
    }

    /**
     * Get headset supports battery details implementation.
     */
    public BatteryDetailsCapability batteryDetails() {
        // Same null-on-absence pattern as batteryLevel(), guarded by hasBatteryDetails().
        return hasBatteryDetails() ? (BatteryDetailsCapability) device : null;
    }

    /**
     * Does headset supports about device details?
     */
    public boolean hasAboutDevice() {
        // Each nested DeviceDetailsCapability interface is checked on its own, so a device can
        // offer the about page without, say, settings or tips.
        return (device instanceof DeviceDetailsCapability.AboutDeviceCapability);
    }

    /**
     * Does headset supports settings?
     */
    public boolean hasDeviceSettings() {
        return (device instanceof DeviceDetailsCapability.DeviceSettingsCapability);
    }

    /**
     * Does headset supports quick start guide?
     */
    public boolean hasQuickStartGuide() {
        return (device instanceof DeviceDetailsCapability.QuickStartGuideCapability);
    }

    /**
     * Does headset supports tips?
     */
    public boolean hasDeviceTips() {
        return (device instanceof DeviceDetailsCapability.DeviceTipsCapability);
    }

    /**
     * Get device tips capability.
     */
    public DeviceDetailsCapability.DeviceTipsCapability deviceTipsCapability() {
        // Same null-on-absence pattern as batteryLevel(), guarded by hasDeviceTips().
        return hasDeviceTips() ? (DeviceDetailsCapability.DeviceTipsCapability) device : null;
    }

    /**
     * Does headset supports vibra settings?
     */
    public boolean hasVibraSettings() {
        return (device instanceof DeviceDetailsCapability.VibraSettingsCapability);
    }

    /**
     * Does headset report the earbuds joined state?
     */
    public boolean hasEarbudsJoinedStateCapability() {
        // Marker check only; the joined state itself is read through the capability interface, not
        // through this enum.
        return (device instanceof EarbudsJoinedStateCapability);
    }

    /**
     * Get headset name resource id
     *
     * @return - string resource id of the headset name
     * @see #getDeviceName()
     */
    public int resDeviceName() {
        // The static getDeviceName(Context, int, boolean) resolves this id through the context's
        // resources and can strip the name prefix.
        return device.deviceNameResourceId();
    }

    /**
     * Returns device image resource id
     *
     * @return resource id
     */
    public int resDeviceImage() {
        // devicePanelResource() returns this value for valid devices and NO_RESOURCE otherwise.
        return device.deviceImageResourceId();
    }

    /**
     * Returns defined background resource id.
     *
     * @return resource id
     */
    public int resDeviceBackground() {
        // Comes from the enum arguments, unlike the image, icon and manual ids, which come from
        // the device definition.
        return resDeviceBackground;
    }

    /**
     * Returns device icon resource id
     *
     * @return resource id
     */
    public int resDeviceIcon() {
        // resDeviceIcons() treats a value of 0 or below as no icon.
        return device.deviceIconResourceId();
    }

    /**
     * Returns headset manual url resource id
     *
     * @return url resource id
     */
    public int resManualUrl() {
        // Per-device resource id, separate from the speakerphone links chosen by
        // getDeviceManualAssetsLink().
        return device.deviceManualUrlResourceId();
    }

    /**
     * Returns headset pairing extra string
     *
     * @return extra as string
     */
    public String pairingExtra() {
        // pairingExtras() collects the non-empty values of enabled devices.
        return device.pairingExtra();
    }

    /**
     * Returns headset pairing guide type
     *
     * @return pairing guide type
     */
    public PairingGuideType pairingGuideType() {
        // The htmlAnim getters below return their paths whatever this value is; pairing screens
        // decide by it which kind of guide to show.
        return guideType;
    }


    public int resPairingSuccess() {
        // For NONE this is the empty-string resource, so a success text lookup on the fallback
        // entry gives no text rather than failing.
        return successText;
    }

    /**
     * Returns headset pairing first view text resource id
     *
     * @return resource id
     */
    public int resPrepareText1() {
        // Several entries pass the same resource here, so this id alone does not identify a
        // device.
        return resPrepareText1;
    }

    /**
     * Returns 0 for entries without an NFC guide; callers check before using it as a resource id.
     */
    public int resNfcPrepareText() {
        return resNfcPrepareText;
    }

    /**
     * Returns 0 under the same conditions as resNfcPrepareText() for every current entry.
     */
    public int resNfcPrepareImage() {
        return resNfcPrepareImage;
    }

    /**
     * Each htmlAnim getter rebuilds the full path from prefix and page on every call; entries with
     * empty animations return an empty string.
     */
    public String htmlAnimPrepare1() {
        return htmlAnimations.prepare1();
    }


    public String htmlAnimPrepare2() {
        return htmlAnimations.prepare2();
    }


    /**
     * Third page of the set, returned with the prefix attached.
     */
    public String htmlAnimConnecting() {
        return htmlAnimations.connecting();
    }

    /**
     * Success page with the prefix attached; empty for entries without animations.
     */
    public String htmlAnimSuccess() {
        return htmlAnimations.success();
    }

    /**
     * Failure page with the prefix attached; empty for entries without animations.
     */
    public String htmlAnimFailure() {
        return htmlAnimations.failure();
    }

    /**
     * Returns enabled headset according to specified numeric id
     *
     * @param numericId - numeric id of headset
     * @return BritetixDevices headset
     * @see #numericId()
     */
    public static BritetixDevices tryObtainFromNumericId(final int numericId) {
        // Stops at the first constant whose device has this id and is enabled, so a disabled
        // earlier entry with the same id is passed over in favor of a later enabled one; returns
        // null when none match.
        for (final BritetixDevices headset : BritetixDevices.values()) {
            if (headset.device.productId() == numericId && headset.device.enabled())
                return headset;
        }
        return null;
    }

    /**
     * Returns headset according to specified name
     *
     * @param deviceName -- name of headset
     * @return BritetixDevices headset
     * @see #getDeviceName()
     */
    public static BritetixDevices tryObtainFromDeviceName(final String deviceName) {
        // Unlike the numeric lookup, this does not check enabled(), so it can return a constant
        // whose device is disabled; a null deviceName throws NullPointerException at the first
        // comparison.
        for (final BritetixDevices headset : BritetixDevices.values()) {
            if (deviceName.equalsIgnoreCase(headset.getDeviceName()))
                return headset;
        }
        return null;
    }

    /**
     * Returns headset whose name matches the string resource with the specified id
     *
     * @param deviceNameId -- string resource id, resolved via Context.getString()
     * @return BritetixDevices headset
     * @see #resDeviceName()
     */
    public static BritetixDevices tryObtainFromDeviceNameResource(final Context context,
                                                               final int deviceNameId) {
        // Resolves the resource once, then matches as tryObtainFromDeviceName() does, with no
        // enabled check; getString throws Resources.NotFoundException for an id with no string
        // resource.
        final String deviceName = context.getString(deviceNameId);
        for (final BritetixDevices headset : BritetixDevices.values()) {
            if (deviceName.equalsIgnoreCase(headset.getDeviceName()))
                return headset;
        }
        return null;
    }

    /**
     * Returns headset according to specified bluetooth name,
     * scaning thru bluetooth names table {@link #bluetoothNames()}
     * Bluetooth name should contain that name.
     *
     * @param name -- bluetooth name
     * @see #bluetoothNames()
     */
    public static BritetixDevices tryObtainFromBluetoothName(final String name) {
        // Upper-casing with a fixed English locale keeps the comparison the same under default
        // locales with different case rules, such as Turkish dotted and dotless i; a null name
        // throws NullPointerException here.
        final String upperCaseName = name.toUpperCase(Locale.ENGLISH);
        for (final BritetixDevices headset : BritetixDevices.values()) {
            for (final String bluetoothName : headset.bluetoothNames()) {
                // Substring match: a reported name "my abc 2" becomes "MY ABC 2" and matches a
                // listed name "Abc"; because the first hit in declaration order wins, an earlier
                // constant with a shorter listed name can capture names that a later one lists.
                if (upperCaseName.contains(bluetoothName.toUpperCase(Locale.ENGLISH))
                        && headset.device.enabled()) {
                    return headset;
                }
            }
        }
        return null;
    }

    /**
     * try to obtain from numeric id, passed in a string format.
     *
     * @param numId String of character digits.
     * @return BritetixDevices headset.
     */
    public static BritetixDevices tryObtainFromNumericId(final String numId) {
        int result;
        try {
            // Integer.parseInt also throws NumberFormatException for null, empty,
            // whitespace-padded or out-of-range input such as "3000000000", so all of these fall
            // through with -1; "+12" and "012" both parse to 12.
            result = Integer.parseInt(numId);
        } catch (final NumberFormatException ex) {
            result = -1;
            // No result found anyways, if we get this far.
        }

        // The int overload then applies its enabled check; -1 finds a constant only if some device
        // reports that id.
        return tryObtainFromNumericId(result);
    }

    /**
     * Returns icon resource ids of all enabled devices that have one
     *
     * @return array of icon resource ids
     */
    public static int[] resDeviceIcons() {
        // Result order follows enum declaration, and identical icon ids from different constants
        // are both kept.
        final List<Integer> data = new ArrayList<Integer>();
        final BritetixDevices[] devices = values();
        for (final BritetixDevices headset : devices) {
            final int iconId = headset.resDeviceIcon();
            // The icon id is read from every constant, but only positive ids of enabled devices
            // are kept.
            if (iconId > 0 && headset.device.enabled()) {
                data.add(iconId);
            }

        }
        // Unboxes into a primitive array, since a List<Integer> cannot be returned as int[].
        return toIntArray(data);
    }

    /**
     * Return array of string with defined pairingExtras
     *
     * @return array of pairingExtras
     * @see #pairingExtra()
     */
    public static String[] pairingExtras() {
        // Order follows declaration, duplicates are kept, and empty extras are skipped before the
        // enabled check is reached.
        final BritetixDevices[] devices = values();
        final ArrayList<String> headsetsPairExtras = new ArrayList<String>();

        for (final BritetixDevices headset : devices) {
            final String pairingExtra = headset.pairingExtra();
            if (!pairingExtra.isEmpty() && headset.device.enabled())
                headsetsPairExtras.add(pairingExtra);
        }

        return headsetsPairExtras.toArray(new String[headsetsPairExtras.size()]);
    }

    /**
     * Returns device name for certain device id
     *
     * @param context      - used context
     * @param id           - device id, example BritetixDevices.STYLE.numericId()
     * @param stripBritetixTM - strip Britetix TM from it?
     * @return device name
     */
    public static String getDeviceName(final Context context, final int id,
                                       final boolean stripBritetixTM) {
        // Starts from the unknown-device name so that an unmatched or disabled id still yields
        // readable text; example: an id no enabled constant reports leaves resId at
        // headset_unknown.
        int resId = R.string.headset_unknown;
        final BritetixDevices headset = tryObtainFromNumericId(id);
        // isValid() also rejects NONE, so an id found on the fallback entry still gives the
        // unknown name.
        if (isValid(headset)) {
            resId = headset.resDeviceName();
        }

        String name = "";
        // Skips resolving a name resource of 0, which getString would reject with an exception;
        // the method then returns an empty string.
        if (resId > 0) {
            name = context.getResources().getString(resId);
            if (stripBritetixTM) {
                // replace removes every occurrence and is case-sensitive, and the trailing space
                // is part of the match. "Britetix Style" becomes "Style", while "BRITETIX Style" is
                // unchanged.
                name = name.replace("Britetix ", "");
            }
        }

        return name;
    }

    /**
     * Return link to manual assets
     *
     * @param context      - used context
     * @param deviceNameId - device name id, example from {@link BritetixDevices#resDeviceName()}
     * @return manual assets link, or null for devices without one
     */
    public static String getDeviceManualAssetsLink(final Context context, final int deviceNameId) {
        // The array is loaded before the switch, even for ids that match no case; its first four
        // entries are indexed directly, so it must hold at least four items.
        final String[] socialItemsArray = context.getResources().getStringArray(R.array
                .manual_speakerphone_links);
        String deviceManualAssetLink = null;

        // Maps the four speakerphone name resources to fixed array positions; any other id,
        // including every headset name, leaves the result null.
        switch (deviceNameId) {
            case R.string.headset_tour:
                deviceManualAssetLink = socialItemsArray[0];
                break;
            case R.string.headset_drive:
                deviceManualAssetLink = socialItemsArray[1];
                break;
            case R.string.headset_freeway:
                deviceManualAssetLink = socialItemsArray[2];
                break;
            case R.string.headset_streamer:
                deviceManualAssetLink = socialItemsArray[3];
                break;
        }
        return deviceManualAssetLink;
    }

    /**
     * Converts list of integers to int array
     *
     * @param integers - {@link List} list with integers to convert array
     * @return <code>int[]</code> - array with integers
     */
    private static int[] toIntArray(final List<Integer> integers) {
        // The array is sized up front and filled by advancing the iterator in step with the index,
        // so list order is preserved; a null element would throw while unboxing.
        final int[] ret = new int[integers.size()];
        final Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next().intValue();
        }
        return ret;
    }

    /**
     * Retrieves id of the Panel image resource for certain headset,
     * return 0 if no panel image exists (no headset or not supported headset)
     *
     * @param productId -- device product id
     * @return id of panel image or 0
     */
    public static int devicePanelResource(final int productId) {
        // Only enabled devices are found by the numeric lookup, and isValid() additionally rejects
        // a null result and NONE.
        final BritetixDevices headset = tryObtainFromNumericId(productId);
        return isValid(headset) ? headset.resDeviceImage() : NO_RESOURCE;
    }


}
