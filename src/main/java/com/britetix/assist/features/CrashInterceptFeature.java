/*
 * Crash interception is gated on AppInfo.isDevBuild(), read once at construction, unless its
 * toggle forces the answer.
 */
package com.britetix.assist.features;

import com.britetix.assist.app.AppInfo;

public final class CrashInterceptFeature extends SimpleStaticContextFeature {

    public CrashInterceptFeature() {
        super(FeatureToggles.FEATURE_Crash_Intercept,
                Boolean.valueOf(AppInfo.isDevBuild()));
    }

}
