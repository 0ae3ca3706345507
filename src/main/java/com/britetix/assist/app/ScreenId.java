/*
 * Gives each application screen a constant paired with a fixed lowercase string that analyticsId()
 * hands back; callers pick a constant and read its string.
 */
package com.britetix.assist.app;

/**
 * The IDs of different application screens
 *
 */
public enum ScreenId
{

	/**
	 * Uses "?" rather than a word, so it never matches another constant's string.
	 */
	UNKNOWN ("?"),

	SPLASH ("splash"),

	HERO ("hero"),

	DEVICE_LIST ("connect_device"),

	DEVICE_PAIRING_BT ("pair_device_bluetooth"),

	DEVICE_PAIRING_NFC ("pair_device_nfc"),

	DEVICE_DETAILS ("device_details"),

	DEVICE_QSG ("device_quickstart_guide"),

	DEVICE_TIPS ("device_tips"),

	DEVICE_SETTINGS ("device_settings"),

	DEVICE_ABOUT ("about_device"),

	BATTERY_DETAILS ("battery_details"),

	MESSAGE_READOUT ("message_readout"),

	MESSAGE_READOUT_SETTINGS ("message_readout_settings"),

	MESSAGE_READOUT_SOCIAL ("message_readout_social"),

	FMJ ("find_my_britetix"),

	FMJ_GUIDE ("find_my_britetix_guide"),

	FMC ("find_my_car"),

	FMC_GUIDE ("find_my_car_guide"),

	RD ("responsible_driving"),

	RD_GUIDE ("responsible_driving_guide"),

	MANUALS_LIST ("manuals"),

	APP_SETTINGS ("app_settings");

	/**
	 * Set once by the constructor and final, so a constant's string cannot change after the enum
	 * loads.
	 */
	private final String analyticsId;

	private ScreenId (String analyticsId)
	{
		this.analyticsId = analyticsId;
	}

	/**
	 * Returns the string declared beside the constant, e.g. FMC yields "find_my_car".
	 */
	public String analyticsId ()
	{
		return analyticsId;
	}

}
