/*
 * Car variant of find-my. Its parent is a FindMyFeature built on the same context, so under
 * ContextDependent that parent's check must also pass.
 */
package com.britetix.assist.features;

import android.content.Context;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.util.Func;
import com.lanvobex.jabraassist.utils.Preferences;

public final class FindMyCarFeature extends SimpleStaticContextFeature {

    public FindMyCarFeature() {
        // Uses the app-wide context from AssistApp.
        this(AssistApp.instance().context());
    }

    public FindMyCarFeature(Context context) {
        super(new FindMyFeature(context), FeatureToggles.FEATURE_FindMy_Car,
                new Func<Boolean>() {
                    @Override
                    public Boolean invoke() {
                        // Read again on every isEnabled call. A missing key defaults to 0, which
                        // fails the check.
                        return Preferences.getInt(
                                "SPEAKERPHONE_WAS_CONNECTED", 0) != 0;
                    }
                });
    }

}
