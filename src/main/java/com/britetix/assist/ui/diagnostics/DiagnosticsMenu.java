package com.britetix.assist.ui.diagnostics;

import android.view.Menu;

import com.britetix.assist.features.DiagnosticsMenuFeature;
import com.lanvobex.jabraassist.R;

/**
 * The diagnostics entry of the options menu (R.menu.menu) is shown only while its feature is
 * enabled.
 */
public final class DiagnosticsMenu {

    private DiagnosticsMenu() {
    }

    public static void removeEntryUnlessFeatureIsEnabled(Menu menu, DiagnosticsMenuFeature feature) {
        if (!feature.isEnabled()) {
            menu.removeItem(R.id.menu_diagnostics);
        }
    }
}
