/*
 * Static helpers that look up installed packages through the application's PackageManager, reached
 * via AssistApp.instance(); a NameNotFoundException is read as 'not installed'.
 */
package com.britetix.assist.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.britetix.assist.app.AssistApp;
import com.britetix.assist.diagnostics.Logg;

public final class APK
{
	public static boolean isGooglePlayStoreInstalled()
	{
		// Finding either of the two store package names is enough.
		return isInstalled("com.google.market") || isInstalled("com.android.vending");
	}

	public static boolean isGooglePlayServicesInstalled() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SERVICE_MISSING counts as installed, so services that are present
        // but disabled or out of date still return true.
        return googleApiAvailability.isGooglePlayServicesAvailable(AssistApp.instance()) != ConnectionResult.SERVICE_MISSING;
    }

	/**
	 * Returns the package's versionCode, or defaultIfNotFound after logging the name when the
	 * package is absent.
	 */
	public static int versionCode(String packageName, int defaultIfNotFound)
	{
		try
		{
			final PackageManager packageManager = AssistApp.instance().getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logg.v("Assist", "Package name not found in mobile '" + packageName + "'");
		}

		return defaultIfNotFound;
	}

	private static boolean isInstalled(String packageName)
	{
		boolean installed = false;

		try
		{
			final PackageManager packageManager = AssistApp.instance().getPackageManager();
			packageManager.getPackageInfo(packageName, 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return installed;
	}
}
