/*
 * Gathers device, locale, telephony and network details for diagnostics from the Context's
 * telephony and connectivity services and from Build constants. The constructor caches the service
 * handles, the default locale and the airplane-mode setting, so locale and flight mode reflect
 * construction time while the other getters query the services again on each call. The connection
 * getters swallow lookup failures and report false. The operator-code getters split the operator
 * string into country and network parts and return "?" when it is too short.
 */
package com.britetix.assist.diagnostics;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class PhoneInfo {

	private final TelephonyManager telephonyManager;
	private final ConnectivityManager connectivityManager;
	/**
	 * Read once in the constructor, so airplane-mode changes made afterwards are not seen through
	 * inFlightMode.
	 */
	private final boolean airplaneMode;
	private final ContentResolver contentResolver;
	private final Locale locale;
	private final Context context;
	
	public PhoneInfo(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		contentResolver = context.getContentResolver();
		this.context = context;
		locale = Locale.getDefault();
		airplaneMode = isAirplaneModeOn(context);
	}
	
	public Locale locale() {
		return locale;
	}
	
	public String language() {
		return locale.getLanguage();
	}
	
	public String platformVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public String platformRevision() {
		return android.os.Build.DISPLAY;
	}
	
	public String platformApiLevel() {
		return Integer.toString(Build.VERSION.SDK_INT);
	}

	public String phoneModel() {
		return Build.MODEL;
	}

	public String phoneManufacturer() {
		return Build.MANUFACTURER;
	}

	public boolean inFlightMode() {
		return airplaneMode;
	}

	public boolean isConnected() {
		// Requires an established connection, whereas isRadioOn below also counts connections that
		// are still being set up.
		return isMobileDataConnected() || isWiFiDataConnected();
	}
	
	public boolean isMobileDataConnected() {
		boolean isMobileConnected = false;
		try {
			// A device without a mobile network type yields a null NetworkInfo; the resulting
			// exception lands in the catch and leaves the result false.
			NetworkInfo mobileInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			isMobileConnected = mobileInfo.isConnected();
		} catch (Exception ignore) {
		}
		return isMobileConnected;
	}

	public boolean isWiFiDataConnected() {
		boolean isWifiConnected = false;
		try {
			// Same pattern as the mobile check: any failure, including a missing Wi-Fi
			// NetworkInfo, reports not connected.
			NetworkInfo wifiInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWifiConnected = wifiInfo.isConnected();
		} catch (Exception ignore) {
		}
		return isWifiConnected;
	}

	public boolean isRadioOn() {
		return usesMobileData() || usesWiFiData();
	}
	
	public boolean usesMobileData() {
		boolean usesMobileData = false;
		try {
			NetworkInfo mobileInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			usesMobileData = mobileInfo.isConnectedOrConnecting();
		} catch (Exception ignore) {
		}
		return usesMobileData;
	}

	public boolean usesWiFiData() {
		boolean usesWiFiData = false;
		try {
			NetworkInfo wifiInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			usesWiFiData = wifiInfo.isConnectedOrConnecting();
		} catch (Exception ignore) {
		}
		return usesWiFiData;
	}

	public boolean isMobileRoaming() {
		return telephonyManager.isNetworkRoaming();

	}

	public boolean isSimCardReady() {
		return (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
	}

	public String simMCC() {
		// The operator string starts with the three-digit country code, so "12345" returns "123";
		// null, blank or shorter strings give "?".
		String mcc = "?";
		String simOp = telephonyManager.getSimOperator();
		if (simOp != null && !simOp.trim().equals("") && simOp.length() >= 3) {
			mcc = simOp.substring(0, 3);
		}
		return mcc;

	}

	public String simMNC() {
		String mnc = "?";
		String simOp = telephonyManager.getSimOperator();
		if (simOp != null && !simOp.trim().equals("") && simOp.length() >= 3) {
			// Everything after the first three characters is the network code, so "12345" gives
			// "45", and a string of exactly three characters gives an empty string.
			mnc = simOp.substring(3);
		}
		return mnc;

	}

	public String simISO() {
		return telephonyManager.getSimCountryIso();
	}

	public String simOperator() {
		return telephonyManager.getSimOperatorName();
	}

	public String netMCC() {
		// Same split as simMCC but applied to the registered network's operator, which can differ
		// from the SIM's when roaming.
		String mcc = "?";
		String netOp = telephonyManager.getNetworkOperator();
		if (netOp != null && !netOp.trim().equals("") && netOp.length() >= 3) {
			mcc = netOp.substring(0, 3);
		}
		return mcc;

	}

	public String netMNC() {
		String mnc = "?";
		String netOp = telephonyManager.getNetworkOperator();
		if (netOp != null && !netOp.trim().equals("") && netOp.length() >= 3) {
			mnc = netOp.substring(3);
		}
		return mnc;

	}

	public String netISO() {
		return telephonyManager.getNetworkCountryIso();
	}

	public String netOperator() {
		return telephonyManager.getNetworkOperatorName();
	}

	public boolean hasDataConnection() {

		// Looks up the connectivity service again instead of using the cached field, and checks
		// availability rather than an actual connection, so it can be true while isConnected is
		// false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mMobile = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		return (mWifi != null && mWifi.isAvailable()) || (mMobile != null && mMobile.isAvailable());
	}

	public String dataNetworkType() {
		String typeStr = "?";

		NetworkInfo mWifi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mMobile = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi-Fi is checked first, so when both networks are available the result is "WiFi".
		if (mWifi != null && mWifi.isAvailable()) {
			typeStr = "WiFi";
		} else if (mMobile != null && mMobile.isAvailable()) {
			// Only GPRS, EDGE, UMTS and CDMA are named; any other mobile type, such as LTE, leaves
			// "?".
			int type = telephonyManager.getNetworkType();
			if (type == TelephonyManager.NETWORK_TYPE_GPRS) {
				typeStr = "GPRS";

			} else if (type == TelephonyManager.NETWORK_TYPE_EDGE) {
				typeStr = "EDGE";

			} else if (type == TelephonyManager.NETWORK_TYPE_UMTS) {
				typeStr = "UMTS";

			} else if (type == TelephonyManager.NETWORK_TYPE_CDMA) {
				typeStr = "CDMA";

			}
		}

		return typeStr;
	}

	private static boolean isAirplaneModeOn(Context context) {

		// The default of 0 means a missing setting counts as airplane mode off.
		return Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

	}

}
