/*
 * Headset variant of find-my. Its parent is a FindMyFeature built on the same context, so under
 * ContextDependent that parent's check must also pass.
 */
package com.britetix.assist.features;

import android.content.Context;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.util.Func;
import com.lanvobex.jabraassist.utils.Preferences;

public final class FindMyBritetixFeature extends SimpleStaticContextFeature {

    /**
     * Uses the app-wide context from AssistApp.
     */
    public FindMyBritetixFeature() {
        this(AssistApp.instance().context());
    }

    public FindMyBritetixFeature(Context context) {
        super(new FindMyFeature(context), FeatureToggles.FEATURE_FindMy_Britetix,
                new Func<Boolean>() {
                    @Override
                    public Boolean invoke() {
                        // Read again on every isEnabled call. A missing key defaults to 0, which
                        // fails the check.
                        return Preferences.getInt(
                                "HEADSET_WAS_CONNECTED", 0) != 0;
                    }
                });
    }

}
