/*
 * Static lookup tables that map a headset or speaker to its UI resources. Two parallel arrays, an
 * icon list and a pairing-message key list, share one index order. Three switches map a Devices
 * product id to a connection-panel drawable or to a pairing-message key, or map a device name
 * string resource id to its icon. Each switch returns 0 or an empty string for any value it does
 * not list, so callers must check for that result.
 */
package com.lanvobex.jabraassist.config;

import com.lanvobex.jabraassist.R;

public class DeviceHelper {

    /**
     * Index i here and index i in paring_msg describe the same device. For example, index 1 is
     * ic_device_boost paired with "pairing_hs_charlie", so reordering or inserting in only one
     * array breaks the pairing.
     */
    private static int[] mDeviceIcons = {
            R.drawable.ic_device_helena,
            R.drawable.ic_device_boost,
            R.drawable.ic_device_classic,
            R.drawable.ic_device_mini,
            R.drawable.ic_device_stealth,
            R.drawable.ic_device_storm,
            R.drawable.ic_device_style,
            R.drawable.ic_device_drive,
            R.drawable.ic_device_freeway,
            R.drawable.ic_device_streamer,
            R.drawable.ic_device_tour,
                                        };

    /**
     * These are key strings, not resource ids; every entry is also one of the values
     * getManualResource returns.
     */
    private static String[] paring_msg = {
            "pairing_hs_helena",
            "pairing_hs_charlie",
            "pairing_hs_classic",
            "pairing_hs_mini",
            "pairing_hs_stealth",
            "pairing_hs_storm",
            "pairing_hs_style",
            "pairing_sp_drive",
            "pairing_sp_freeway",
            "pairing_hs_streamer",
            "pairing_sp_tour",
                                    };

    /**
     * Returns the shared static array itself, not a copy, so a write by any caller changes it for
     * all later callers.
     */
    public static int[] getDeviceIcons() {
        return mDeviceIcons;
    }

    public static String[] getParingMessages() {
        // Same shared-array rule as getDeviceIcons.
        return paring_msg;
    }

    /**
     * Expects a numeric product id as defined in Devices. For example, 2373 matches BRITETIX_TOUR
     * and yields panel_connect_tour.
     */
    public static int getDeviceResource (int pid) {

        switch(pid) {
            case Devices.BRITETIX_STYLE:
                return R.drawable.panel_connect_style;

            case Devices.BRITETIX_CLASSIC:
                return R.drawable.panel_connect_classic;

            case Devices.BRITETIX_STEALTH:
                return R.drawable.panel_connect_stealth;

            case Devices.BRITETIX_DRIVE:
                return R.drawable.panel_connect_drive;

            case Devices.BRITETIX_STORM:
                return R.drawable.panel_connect_storm;

            case Devices.BRITETIX_TOUR:
                return R.drawable.panel_connect_tour;

            case Devices.BRITETIX_STREAMER:
                return R.drawable.panel_connect_streamer;

            case Devices.BRITETIX_BOOST:
                return R.drawable.panel_connect_boost;

            case Devices.BRITETIX_HELENA:
                return R.drawable.panel_connect_helena;

            case Devices.BRITETIX_MINI:
                return R.drawable.panel_connect_mini;

            case Devices.BRITETIX_FREEWAY:
                return R.drawable.panel_connect_freeway;

            default:
                // 0 is never a valid Android resource id, so it signals an unlisted product id.
                return 0;
        }
    }


    /**
     * Keyed by the device's name string resource id, as Devices.getName returns it, not by product
     * id. R.string.headset_charlie maps to ic_device_boost, matching the BOOST entry that Devices
     * names headset_charlie.
     */
    public static int getDeviceIcon (int titleId) {

        switch(titleId) {
            case R.string.headset_classic:
                return R.drawable.ic_device_classic;

            case R.string.headset_stealth:
                return R.drawable.ic_device_stealth;

            case R.string.headset_drive:
                return R.drawable.ic_device_drive;

            case R.string.headset_storm:
                return R.drawable.ic_device_storm;

            case R.string.headset_style:
                return R.drawable.ic_device_style;

            case R.string.headset_tour:
                return R.drawable.ic_device_tour;

            case R.string.headset_streamer:
                return R.drawable.ic_device_streamer;

            case R.string.headset_charlie:
                return R.drawable.ic_device_boost;

            case R.string.headset_helena:
                return R.drawable.ic_device_helena;

            case R.string.headset_mini:
                return R.drawable.ic_device_mini;

            case R.string.headset_freeway:
                return R.drawable.ic_device_freeway;

            default:
                return 0;
        }
    }


    /**
     * Returns the pairing-message key for a product id. BRITETIX_BOOST yields
     * "pairing_hs_charlie", the same key that paring_msg holds at index 1.
     */
    public static String getManualResource (int pid) {

        switch(pid) {
            case Devices.BRITETIX_STYLE:
                return "pairing_hs_style";

            case Devices.BRITETIX_CLASSIC:
                return "pairing_hs_classic";

            case Devices.BRITETIX_STEALTH:
                return "pairing_hs_stealth";

            case Devices.BRITETIX_DRIVE:
                return "pairing_sp_drive";

            case Devices.BRITETIX_STORM:
                return "pairing_hs_storm";

            case Devices.BRITETIX_TOUR:
                return "pairing_sp_tour";

            case Devices.BRITETIX_STREAMER:
                return "pairing_hs_streamer";

            case Devices.BRITETIX_BOOST:
                return "pairing_hs_charlie";

            case Devices.BRITETIX_HELENA:
                return "pairing_hs_helena";

            case Devices.BRITETIX_MINI:
                return "pairing_hs_mini";

            case Devices.BRITETIX_FREEWAY:
                return "pairing_sp_freeway";

            default:
                // An empty string marks an unknown product id, so callers should test for it
                // before using the key.
                return "";
        }
    }
}
