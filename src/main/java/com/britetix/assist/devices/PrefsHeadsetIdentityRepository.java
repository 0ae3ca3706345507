/*
 * Remembers the identity of the last connected headset in the Preferences store, one key per
 * field. setLastConnectedIdentity fans a HeadsetIdentity out to seven individual setters, and each
 * getter reads one field back. Numeric fields are read with 0 as the default argument and text
 * fields with "".
 */
package com.britetix.assist.devices;

import com.lanvobex.jabraassist.utils.Preferences;

public class PrefsHeadsetIdentityRepository implements HeadsetIdentityRepository {

    /**
     * Each value is the same as its constant's name. Stored data is found only through these
     * strings, so changing one leaves earlier saved values unreachable under the new key.
     */
    private final static String headset_pid_connected_key =
            "headset_pid_connected_key";

    private final static String headset_serial_connected_key =
            "headset_serial_connected_key";

    private final static String headset_address_connected_key =
            "headset_address_connected_key";

    private final static String headset_sku_key =
            "headset_sku_key";

    private final static String headset_variant_type_key =
            "headset_variant_type_key";

    private final static String headset_version_connected_key =
            "headset_version_connected_key";

    private final static String headset_language_connected_key =
            "headset_language_connected_key";



    public int getLastConnectedIdentityPID() {
        return Preferences.getInt(headset_pid_connected_key, 0);
    }

    public void setLastConnectedIdentityPID(final int value) {
        Preferences.setInt(headset_pid_connected_key, value);
    }

    /**
     * A null identity throws NullPointerException on reading mPid, before anything is stored. The
     * seven fields are written by separate calls rather than as a single unit.
     */
    public void setLastConnectedIdentity(final HeadsetIdentity identity) {
        setLastConnectedIdentityPID( identity.mPid );
        setLastConnectedIdentityVersion( identity.mVersion );
        setLastConnectedIdentitySerial( identity.mCleanSerial );
        // The address key is filled from mRawSerial, while the serial key above gets mCleanSerial,
        // so the two keys hold different forms of the serial.
        setLastConnectedIdentityAddress( identity.mRawSerial );
        setLastConnectedIdentityLanguage( identity.mLanguage );
        setLastConnectedIdentitySku( identity.mSku );
        setLastConnectedIdentityVariantType( identity.mVariantType );
    }

    public String getLastConnectedIdentitySerial() {
        return Preferences.getString(headset_serial_connected_key, "");
    }

    public void setLastConnectedIdentitySerial(final String value) {
        Preferences.setString(headset_serial_connected_key, value);
    }

    public String getLastConnectedIdentityAddress() {
        return Preferences.getString(headset_address_connected_key, "");
    }

    public void setLastConnectedIdentityAddress(final String value) {
        Preferences.setString(headset_address_connected_key, value);
    }

    public String getLastConnectedIdentitySku() {
        return Preferences.getString(headset_sku_key, "");
    }

    public void setLastConnectedIdentitySku(final String value) {
        Preferences.setString(headset_sku_key, value);
    }

    public String getLastConnectedIdentityVariantType() {
        return Preferences.getString(headset_variant_type_key, "");
    }

    public void setLastConnectedIdentityVariantType(final String value) {
        Preferences.setString(headset_variant_type_key, value);
    }

    public String getLastConnectedIdentityVersion() {
        return Preferences.getString(headset_version_connected_key, "");
    }

    public void setLastConnectedIdentityVersion(final String value) {
        Preferences.setString(headset_version_connected_key, value);
    }

    /**
     * Language is kept as an int, unlike version, sku and variant type, which are strings.
     */
    public int getLastConnectedIdentityLanguage() {
        return Preferences.getInt(headset_language_connected_key, 0);
    }

    public void setLastConnectedIdentityLanguage(final int value) {
        Preferences.setInt(headset_language_connected_key, value);
    }

}
