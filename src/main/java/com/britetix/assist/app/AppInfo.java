/*
 * Static accessors for build and version facts: the build time formatted as year-month-day
 * hour:minute, version name, code and stamp read through PackageVersionInfo, fixed CI values, and
 * the build type. Each version accessor calls PackageVersionInfo.forApp afresh, so versionName and
 * versionCode look the info up separately.
 */
package com.britetix.assist.app;

import android.content.Context;

import com.britetix.assist.diagnostics.PackageVersionInfo;
import com.lanvobex.jabraassist.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Locale;


public final class AppInfo
{
    // ------------------------------ FIELDS ------------------------------

    private final static SimpleDateFormat buildTimestampFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm", Locale.ENGLISH);


    // -------------------------- PUBLIC STATIC METHODS --------------------------

    public static String buildTimestamp(Context context)
    {
        return buildTimestampFormat.format(BuildConfig.CONFIG_BUILDTIME);
    }

    public static int ciBuildNumber()
    {
        return 0;
    }

    public static String ciJobName()
    {
        return "local";
    }

    public static String ciVcsBranch()
    {
        return "?";
    }

    public static String ciVcsCommit()
    {
        return "?";
    }

    public static boolean isDevBuild()
    {
        return false;
    }

    public static String versionStamp(Context context)
    {
        return PackageVersionInfo.forApp(context).toString();
    }

    public static String versionName(Context context)
    {
        final PackageVersionInfo info = PackageVersionInfo.forApp(context);
        return info.versionName();
    }

    public static int versionCode(Context context)
    {
        final PackageVersionInfo info = PackageVersionInfo.forApp(context);
        return info.versionCode();
    }

    public static BuildType buildType()
    {
        // Upper-casing with Locale.ENGLISH turns "release" into "RELEASE" whatever the device
        // locale is. valueOf then returns BuildType.RELEASE, and it would throw
        // IllegalArgumentException for a name with no matching constant.
        return BuildType.valueOf("release".toUpperCase(Locale.ENGLISH));
    }
}
