/*
 * Base for features checked without a dynamic context. The dynamic context type is Void and its
 * check always passes, leaving the toggle, the parent and the subclass's static check to decide.
 * The constructors forward unchanged to Feature's overloads. Callers use the no-argument
 * isEnabled, which passes null as the dynamic context, and that null is also handed to any parent
 * feature's isEnabled.
 */
package com.britetix.assist.features;

import com.britetix.assist.util.Func;

/**
 * A feature that does not depend on dynamic context. To check if the feature
 * is enabled, use {@link #isEnabled()} with no parameters.
 */
public abstract class StaticContextFeature<TStaticContext> extends Feature<TStaticContext, Void> {

    /**
     * A fixed state or fixed context is wrapped by funcOf and returned unchanged on each isEnabled
     * call, while a Func is invoked every time.
     */
    protected StaticContextFeature(Feature parentFeature,
                                   Func<FeatureState> featureStateProvider,
                                   Func<TStaticContext> staticContextProvider) {
        super(parentFeature, featureStateProvider, staticContextProvider);
    }

    protected StaticContextFeature(Feature parentFeature,
                                   Func<FeatureState> featureStateProvider,
                                   TStaticContext staticContext) {
        super(parentFeature, featureStateProvider, staticContext);
    }

    protected StaticContextFeature(Func<FeatureState> featureStateProvider,
                                   Func<TStaticContext> staticContextProvider) {
        super(featureStateProvider, staticContextProvider);
    }

    protected StaticContextFeature(Func<FeatureState> featureStateProvider,
                                   TStaticContext staticContext) {
        super(featureStateProvider, staticContext);
    }

    protected StaticContextFeature(Feature parentFeature,
                                   FeatureState featureState,
                                   Func<TStaticContext> staticContextProvider) {
        super(parentFeature, featureState, staticContextProvider);
    }

    protected StaticContextFeature(Feature parentFeature,
                                   FeatureState featureState,
                                   TStaticContext staticContext) {
        super(parentFeature, featureState, staticContext);
    }

    protected StaticContextFeature(FeatureState featureState,
                                   Func<TStaticContext> staticContextProvider) {
        super(featureState, staticContextProvider);
    }

    protected StaticContextFeature(FeatureState featureState, TStaticContext staticContext) {
        super(featureState, staticContext);
    }

    /**
     * Null is the only value a Void can hold, so this covers every call. Being final, it cannot be
     * changed by subclasses.
     */
    public final boolean isEnabled() {
        return isEnabled(null);
    }

    /**
     * Always true, so under ContextDependent only the parent and the static check can disable the
     * feature.
     */
    @Override
    protected boolean checkDynamicContextSatisfied(Void dynamicContext) {
        return true;
    }

}
