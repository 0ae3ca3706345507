/*
 * Shared identifiers for the app's notification channels and notifications. Posting a notification
 * with an id already in use replaces the earlier notification that has that id, so each int id
 * here keeps one notification slot.
 */
package com.britetix.assist.ui;

public class NotificationChannelConstants {
    public static final int FIRMWARE_UPDATE_NOTIFICATION_ID = 666;

    public static final String FW_UPDATE_AVAILABLE_CHANNEL_ID = "fw_update_available";

    public static final String REGISTER_YOUR_HEADSET_CHANNEL_ID = "register_your_headset";

    public static final String APP_UPDATE_AVAILABLE_CHANNEL_ID = "app_update_available";

    public static final String MAIN_NOTIFICATION_CHANNEL_ID = "assist_notification";
    public static final String MAIN_NOTIFICATION_CHANNEL_NAME = "Britetix Assist";

    public static final int MAIN_NOTIFICATION_ID = 555;

    public static final int TTS_NOTIFICATION_ID = 444;


}
