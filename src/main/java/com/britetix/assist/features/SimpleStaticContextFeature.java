/*
 * Feature whose static context is a Boolean, either fixed at construction or supplied by a Func
 * that is read on every check. It inherits the always-passing dynamic check from
 * StaticContextFeature, so under a ContextDependent toggle the result is the parent's isEnabled
 * AND this Boolean. The eight constructors mirror the parent's overloads one to one, letting
 * subclasses choose a parent feature, a fixed or computed state, and a fixed or computed flag.
 */
package com.britetix.assist.features;

import com.britetix.assist.util.Func;

/**
 * A feature which only depends on a Boolean flag to be enabled.
 */
public class SimpleStaticContextFeature extends StaticContextFeature<Boolean> {

    /**
     * With a parent, a ContextDependent toggle also requires the parent's isEnabled, which is
     * evaluated by its own toggle and checks.
     */
    protected SimpleStaticContextFeature(Feature parentFeature,
                                         Func<FeatureState> featureStateProvider,
                                         Func<Boolean> staticContextProvider) {
        super(parentFeature, featureStateProvider, staticContextProvider);
    }

    protected SimpleStaticContextFeature(Feature parentFeature,
                                         Func<FeatureState> featureStateProvider,
                                         Boolean staticContext) {
        super(parentFeature, featureStateProvider, staticContext);
    }

    /**
     * A Func flag is invoked anew on each isEnabled call, so a stored preference can change the
     * result without rebuilding the feature.
     */
    protected SimpleStaticContextFeature(Func<FeatureState> featureStateProvider,
                                         Func<Boolean> staticContextProvider) {
        super(featureStateProvider, staticContextProvider);
    }

    /**
     * A fixed Boolean is captured once, so a value such as isDevBuild() is frozen at construction.
     */
    protected SimpleStaticContextFeature(Func<FeatureState> featureStateProvider,
                                         Boolean staticContext) {
        super(featureStateProvider, staticContext);
    }

    protected SimpleStaticContextFeature(Feature parentFeature,
                                         FeatureState featureState,
                                         Func<Boolean> staticContextProvider) {
        super(parentFeature, featureState, staticContextProvider);
    }

    protected SimpleStaticContextFeature(Feature parentFeature,
                                         FeatureState featureState,
                                         Boolean staticContext) {
        super(parentFeature, featureState, staticContext);
    }

    protected SimpleStaticContextFeature(FeatureState featureState,
                                         Func<Boolean> staticContextProvider) {
        super(featureState, staticContextProvider);
    }

    protected SimpleStaticContextFeature(FeatureState featureState, Boolean staticContext) {
        super(featureState, staticContext);
    }

    @Override
    protected boolean checkStaticContextSatisfied(Boolean staticContext) {
        // A null Boolean, whether fixed as null or returned by a provider, counts as false instead
        // of failing on unboxing. For example, isDevBuild() false gives false here, so
        // LoggingFeature is off under ContextDependent.
        return staticContext != null ? staticContext : false;
    }

}
