/*
 * Base for features that need no context. Both context types are Void and both checks return true,
 * so under a ContextDependent toggle only the parent feature can disable it.
 */
package com.britetix.assist.features;

import com.britetix.assist.util.Func;

public class ContextFreeFeature extends Feature<Void, Void> {

    protected ContextFreeFeature(Feature parentFeature,
            Func<FeatureState> featureStateProvider) {
        // The cast to Void picks the Feature overload that takes a plain static value, which
        // funcOf wraps in a non-null provider, so the static check still runs.
        super(parentFeature, featureStateProvider, (Void)null);
    }

    protected ContextFreeFeature(Func<FeatureState> featureStateProvider) {
        super(featureStateProvider, (Void)null);
    }

    protected ContextFreeFeature(Feature parentFeature, FeatureState featureState) {
        super(parentFeature, featureState, (Void)null);
    }

    protected ContextFreeFeature(FeatureState featureState) {
        super(featureState, (Void)null);
    }

    @Override
    protected boolean checkStaticContextSatisfied(Void staticContext) {
        return true;
    }

    @Override
    protected boolean checkDynamicContextSatisfied(Void dynamicContext) {
        return true;
    }

}
