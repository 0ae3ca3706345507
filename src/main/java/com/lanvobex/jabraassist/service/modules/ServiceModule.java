/*
 * Contract shared by the service modules: each one receives events through onEvent, where an int
 * event type from the TYPE_ constants selects how the string data is read. The BONDING_ and
 * CONNECTION_ strings are fixed text values that data can carry for those event types.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.Context;

import java.io.Serializable;

public interface ServiceModule {

    int TYPE_BATTERY_LEVEL = 0;
    int TYPE_CONNECTION_PRIMARY = 1000;
    int TYPE_BONDING = 3001;
    int TYPE_EARBUDS_JOINED_STATE = 4001;
    int TYPE_BT_ADDRESS = 9001;
    int TYPE_HEADSET_ID = 9002;
    int TYPE_FIRMWARE_VERSION = 9011;
    int TYPE_FIRMWARE_LANGUAGE = 9012;
    int TYPE_NEW_FIRMWARE_INFO = 9013;
    int TYPE_FIRMWARE_LANGUAGES = 9014;
    int TYPE_FIRMWARE_DOWNLOADED = 9015;
    int TYPE_EQUALIZER_GET_CONFIG_BAND_EQUALIZER_PARAM_REPLY = 9100;
    int TYPE_EQUALIZER_GET_CONFIG_BAND_EQUALIZER_ENABLE_REPLY = 9101;
    int TYPE_HEADSET_IDENTITY_UPDATED = 9200;

    /**
     * Named string values for data, so that senders and modules compare the same text.
     */
    String BONDING_NONE = "not_bonded";
    String BONDING_BONDED = "bonded";
    String BONDING_IN_PROGRESS = "bonding";
    String BONDING_UN_BONDING = "removing_bonding";

    String CONNECTION_CONNECTED = "connected";
    String CONNECTION_DISCONNECTED = "disconnected";

    /**
     * For TYPE_HEADSET_ID, data is a numeric id string. BritetixDevices.NONE's string means no
     * headset.
     */
    void onEvent(Context context, int eventType, String data, boolean forced, Serializable usage);
}
