/*
 * Has no parent. Under a ContextDependent toggle it is on only when the stored
 * SPEAKERPHONE_WAS_CONNECTED value, read on each check, is non-zero. A missing key counts as 0.
 */
package com.britetix.assist.features;

import com.britetix.assist.util.Func;
import com.lanvobex.jabraassist.utils.Preferences;

public final class ResponsibleDrivingFeature extends SimpleStaticContextFeature {

    public ResponsibleDrivingFeature() {
        super(FeatureToggles.FEATURE_ResponsibleDriving, new Func<Boolean>() {
            @Override
            public Boolean invoke() {
                return Preferences.getInt(
                        "SPEAKERPHONE_WAS_CONNECTED", 0) != 0;
            }
        });
    }

}
