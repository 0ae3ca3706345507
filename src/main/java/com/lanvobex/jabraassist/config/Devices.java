package com.lanvobex.jabraassist.config;

import android.content.Context;

import com.lanvobex.jabraassist.R;

import java.util.HashMap;
import java.util.Map;

/**
 * List of all possible device types, states, names, etc
 */
public class Devices {
	/**
	 * These ids are also the decimal string keys of sDevices ("1", "2391"), so a new constant
	 * needs a matching entry below.
	 */
	public static final int 	BRITETIX_STYLE = 1;
	public static final int 	BRITETIX_DRIVE = 3;
	public static final int 	BRITETIX_CLASSIC = 5;
	public static final int 	BRITETIX_MINI = 6;
	public static final int 	BRITETIX_STORM = 7;
	public static final int 	BRITETIX_STEALTH = 8;
	public static final int 	BRITETIX_STREAMER = 9;
	public static final int 	BRITETIX_BOOST = 10;
    public static final int 	BRITETIX_HELENA = 11;
    public static final int 	BRITETIX_TOUR = 2373;
	public static final int		BRITETIX_FREEWAY = 2391;
	
	/**
	 * Not a key in sDevices, so lookups with it fall back to the unknown defaults.
	 */
	public static final int		NONE = -1;

	private static final int VER_ZERO = 0;
	
	/**
	 * Hashmap of known PIDs for which there is additional information in the code
	 * 
	 */

	private static final HashMap<String, Device> sDevices = new HashMap<String, Device>();
	
	
	static {
		// c is reused, but each entry is a fresh Device object. Every entry has manual 0 and
		// minimum versions 0; only "11" has ota, tts and battery check set.
		Device c = new Device();
		c.name = R.string.headset_classic;
		c.bluetooth_names = new String[] { "CLASSIC", "CHARLIE" };
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = true;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("5", c);

		c = new Device();
		c.name = R.string.headset_drive;
		c.bluetooth_names = new String[] { "DRIVE" };
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = false;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("3", c);
		
		c = new Device();
		c.name = R.string.headset_freeway;
		// getPidFromName matches by case-insensitive substring, so a shorter form such as "FREEWA"
		// also matches any name containing "FREEWAY".
		c.bluetooth_names = new String[] { "FREEWAY", "FREEWA" };
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = false;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("2391", c);

		c = new Device();
		c.name = R.string.headset_mini;
		c.bluetooth_names = new String[] { "MINI" };
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = true;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("6", c);

		c = new Device();
		c.name = R.string.headset_tour;
		c.bluetooth_names = new String[] { "TOUR" };
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = false;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("2373", c);

		c = new Device();
		c.name = R.string.headset_style;
		c.bluetooth_names = new String[] { "Style" };
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = true;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("1", c);

		c = new Device();
		c.name = R.string.headset_storm;
		c.bluetooth_names = new String[] { "Storm" };
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = true;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("7", c);

		c = new Device();
		c.name = R.string.headset_stealth;
		c.bluetooth_names = new String[] { "Stealth", "Stealt"};
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = true;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("8", c);

		c = new Device();
		c.name = R.string.headset_streamer;
		c.bluetooth_names = new String[] { "STREAMER" };
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = false;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("9", c);

		c = new Device();
		c.name = R.string.headset_charlie;
		c.bluetooth_names = new String[] { "BOOST"};
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = true;
		c.ota = false;
        c.tts = false;
        c.supportsBatteryCheck = false;
		sDevices.put("10", c);

		c = new Device();
		c.name = R.string.headset_helena;
		c.bluetooth_names = new String[] { "ECLIPSE", "HELENA" };
		c.manual = 0;
		c.minMayorVersion = VER_ZERO;
		c.minMinorVersion = VER_ZERO;
		c.headset = true;
		c.ota = true;
        c.tts = true;
        c.supportsBatteryCheck = true;
		sDevices.put("11", c);
		
	}
	
	
	/**
	 * Check if the given device is a known device that supports OTA update
	 * 
	 * @param britetixPID the Britetix product id
	 * @return true if the device is known and supports OTA update
	 */
	
	public static boolean isOtaSupported (String britetixPID) {
		Device deviceInfo = getDevice(britetixPID);
		// A null or unknown pid gives false.
		return (deviceInfo != null)  ?  deviceInfo.ota  : false;
	}
		
	
	/**
	 * 
	 * @param deviceData the Britetix product id
	 * @return manual resource id of the device
	 * 
	 */

	public static int getManualResource (int deviceData) {
		// Every known device has manual 0, so only unknown pids return R.array.manuals_pdf.
		int err = R.array.manuals_pdf;
		try {
			// "" + deviceData gives the decimal key, e.g. 2391 becomes "2391"; an unknown key
			// makes get return null and .manual throw.
			err = sDevices.get("" + deviceData).manual;
		} catch (NullPointerException e) {
			// If unknown, return R.array.manuals_pdf
		}
		return err; 
	}
	
	
	/**
	 * 
	 * @param BritetixPid the Britetix product id
	 * @return name string resource id of the device
	 * 
	 */
	
	public static int getName (int BritetixPid) {
		int err = R.string.headset_unknown;
		try {
			// Same lookup as getManualResource; a missing entry throws and leaves the default.
			err = sDevices.get("" + BritetixPid).name;
		} catch (NullPointerException e) {
			// If unknown, return R.string.headset_unknown
		}
		return err; 
	}
	
	
	/**
	 *  Returns the name of a device corresponding to the specified Britetix product id.
	 *  The word 'Britetix' is optionally trimmed from the name (e.g. "Britetix HALO" -> "HALO").
	 *  
	 * @param context The context to operate within
	 * @param britetixPid the Britetix product id
	 * @param trimBritetixPrefix Whether or not to trim the word 'Britetix' from the front of the name.
	 * @return device name corresponding to the britetixPid, or empty string if there is no name resource
	 * 
	 * 
	 */
	
	public static String getDeviceName(Context context, int britetixPid, boolean trimBritetixPrefix) {
		String name = "";
		int resId = getName(britetixPid);
		// A positive id is required before looking it up; otherwise the empty string is returned.
		if (resId > 0) {
			name = context.getResources().getString(resId); 
			if (trimBritetixPrefix) {
				// Removes every "Britetix " in the name, not only a leading one: "Britetix Style"
				// becomes "Style", while "Britetix" without a trailing space stays.
				name = name.replace("Britetix ", "");
			}
		}
		return name;
	}	


	/**
	 * Retrieves the device details
	 * 
	 * @return the device, or null if unknown
	 */
	
	public static Device getDevice (String britetixPid) {
		Device device = null;
		try {
			// A null or unknown pid returns null.
			device = sDevices.get(britetixPid);
		} catch (NullPointerException e) {
			// If null, return null
		}
		return device;
	}
	
	
	/**
	 * Returns the Device information based on its Britetix Product ID
	 * 
	 * @return the device, or null if unknown
	 */
	
	public static Device getDevice(int britetixPid) {
		// The int is turned into its decimal string key, the same form used by the static block.
		return getDevice(""+britetixPid);
	}
	
	
	/**
	 * Static information about a known device
	 */
	
	public static class Device {

		/**
		 * name and manual hold resource ids, not text.
		 */
		public int name; 
		public String[] bluetooth_names;
		public int manual; 
		public int minMayorVersion;
		public int minMinorVersion;
		public boolean headset;
		public boolean ota;
        public boolean tts;
        public boolean supportsBatteryCheck;
	}

	/**
	 * 
	 * @param deviceName the Bluetooth name of the device
	 * @return Britetix Product ID, or null if no known device matches
	 * 
	 */
	
	public static String getPidFromName(String deviceName) {
		// deviceName must not be null. HashMap order is unspecified, so if a name contains two
		// known names, which pid wins is not fixed.
		for (Map.Entry<String, Device> jDevice : sDevices.entrySet()) {
			Device device = jDevice.getValue();
			for (String name : device.bluetooth_names) {
				// Both sides are upper-cased, so "Style" matches a Bluetooth name like "BRITETIX
				// STYLE".
				if (deviceName.toUpperCase().contains(name.toUpperCase()))
					return jDevice.getKey();
			}
		}
		return null;
	}

}
