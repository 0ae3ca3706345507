/*
 * Looks up the version name and code recorded for an installed package through the PackageManager,
 * and falls back to a shared placeholder when the package is not found. Instances are immutable
 * and print as the name plus the code.
 */
package com.britetix.assist.diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Class for getting app version info (the equivalent value as set in "manifest").
 */
public final class PackageVersionInfo {

	// This is the recommend fallback value for unknown version
	private static final PackageVersionInfo UNKNOWN;

	static {
		UNKNOWN = new PackageVersionInfo("?",0);
	}

	private final String versionName;
	private final int versionCode;

	public PackageVersionInfo(String aName,int aCode) {
		versionName = aName;
		versionCode = aCode;
	}
	

	public static PackageVersionInfo forApp(Context context)
	{
		return forPackage(context.getPackageName(),context);
	}
	
	public static PackageVersionInfo forPackage(String packageName,Context context) {
		PackageVersionInfo fb = UNKNOWN;
		try {
			PackageInfo info;
			PackageManager manager = context.getPackageManager();
			info = manager.getPackageInfo(packageName, 0);
			fb = new PackageVersionInfo(info.versionName,info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore
		}
		return fb;
	}
	
	public int versionCode() {
		return versionCode;
	}
	
	public String versionName() {
		return versionName;
	}

	@Override
	public String toString() {
		// A name of "1.2" with code 7 renders as "1.2 #7".
		return versionName + " #" + versionCode;
	}

}
