/*
 * Parent check shared by the find-my features. Under a ContextDependent toggle it passes for any
 * non-null context outside the international variant. In the international variant it passes only
 * when telephony reports a ready SIM and a non-blank network operator. The context is captured
 * once at construction.
 */
package com.britetix.assist.features;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.britetix.assist.app.AppVariant;

public class FindMyFeature extends StaticContextFeature<Context> {


    protected FindMyFeature(Context context) {
        super(FeatureToggles.FEATURE_FindMy, context);
    }

    @Override
    protected boolean checkStaticContextSatisfied(Context context) {
        // A null context fails before any telephony lookup.
        if (context != null) {
            if (AppVariant.isInternational()) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // trim() makes an operator string of only whitespace count as absent.
                boolean hasNetworkOperator = !telephonyManager.getNetworkOperator().trim().isEmpty();
                boolean isInstalled = (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) ? true : false; // Check if the device has a ready SIM card
                return isInstalled && hasNetworkOperator;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

}
