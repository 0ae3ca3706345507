/*
 * Logging is gated on AppInfo.isDevBuild(), read once at construction, unless its toggle forces
 * the answer.
 */
package com.britetix.assist.features;

import com.britetix.assist.app.AppInfo;

public final class LoggingFeature extends SimpleStaticContextFeature {

    public LoggingFeature() {
        super(FeatureToggles.FEATURE_Logging,
                Boolean.valueOf(AppInfo.isDevBuild()));
    }

}
