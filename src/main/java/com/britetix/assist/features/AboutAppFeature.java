/*
 * Feature gated on AppInfo.isDevBuild(), read once at construction, unless its toggle forces the
 * answer.
 */
package com.britetix.assist.features;

import com.britetix.assist.app.AppInfo;

public final class AboutAppFeature extends SimpleStaticContextFeature {

    public AboutAppFeature() {
        super(FeatureToggles.FEATURE_AboutApp, Boolean.valueOf(AppInfo.isDevBuild()));
    }

}
