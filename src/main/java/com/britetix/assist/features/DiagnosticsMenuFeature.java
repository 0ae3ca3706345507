/*
 * The diagnostics menu is gated on AppInfo.isDevBuild(), read once at construction, unless its
 * toggle forces the answer.
 */
package com.britetix.assist.features;

import com.britetix.assist.app.AppInfo;

public final class DiagnosticsMenuFeature extends SimpleStaticContextFeature {

    public DiagnosticsMenuFeature() {
        super(FeatureToggles.FEATURE_Diagnostics_Menu,
                Boolean.valueOf(AppInfo.isDevBuild()));
    }

}
