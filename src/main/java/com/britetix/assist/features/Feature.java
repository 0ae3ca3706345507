/*
 * Decides whether a feature is on by combining a toggle state with context checks. isEnabled first
 * reads the state provider: AlwaysOn or AlwaysOff answers at once, while ContextDependent requires
 * both the parent feature's full isEnabled and this feature's own static and dynamic checks to
 * pass. Subclasses supply the two checks. Every constructor funnels into the first one, and fixed
 * values are wrapped by funcOf, so state and static context are read through providers on each
 * call.
 */
package com.britetix.assist.features;

import com.britetix.assist.util.Func;

public abstract class Feature<TStaticContext, TDynamicContext> {

    /**
     * toBoolean() gives null for ContextDependent, so comparing against this null marker detects
     * that case.
     */
    private static final Boolean CONTEXT_DEPENDENT = null;

    private final Feature<TStaticContext, TDynamicContext> parentFeature;
    private final Func<FeatureState> featureStateProvider;
    private final Func<TStaticContext> staticContextProvider;

    protected Feature(Feature parentFeature, Func<FeatureState> featureStateProvider, Func<TStaticContext> staticContextProvider) {
        this.parentFeature = parentFeature;
        this.featureStateProvider = featureStateProvider;
        this.staticContextProvider = staticContextProvider;
    }

    protected Feature(Feature parentFeature,
                      Func<FeatureState> featureStateProvider,
                      TStaticContext staticContext) {
        this(parentFeature, featureStateProvider, funcOf(staticContext));
    }

    protected Feature(Func<FeatureState> featureStateProvider, Func<TStaticContext> staticContextProvider) {
        this(null, featureStateProvider, staticContextProvider);
    }

    protected Feature(Func<FeatureState> featureStateProvider, TStaticContext staticContext) {
        this(featureStateProvider, funcOf(staticContext));
    }

    protected Feature(Feature parentFeature, FeatureState featureState, Func<TStaticContext> staticContextProvider) {
        this(parentFeature, funcOf(featureState), staticContextProvider);
    }

    protected Feature(Feature parentFeature, FeatureState featureState, TStaticContext staticContext) {
        this(parentFeature, featureState, funcOf(staticContext));
    }

    protected Feature(FeatureState featureState, Func<TStaticContext> staticContextProvider) {
        this(null, featureState, staticContextProvider);
    }

    protected Feature(FeatureState featureState, TStaticContext staticContext) {
        this(featureState, funcOf(staticContext));
    }

    public final boolean isEnabled(TDynamicContext dynamicContext) {
        Boolean isEnabled = featureStateProvider.invoke().toBoolean();
        if (isEnabled == CONTEXT_DEPENDENT) {
            // Both checks run even when the parent is disabled, because neither result
            // short-circuits the other. For example, LoggingFeature under ContextDependent on a
            // non-dev build has no parent (true) and a static Boolean of false, so the result is
            // false.
            boolean parentEnabled = checkParentEnabled(dynamicContext);
            boolean selfEnabled = checkSelfEnabled(dynamicContext);
            return parentEnabled && selfEnabled;
        } else {
            // Unboxing is reached only with a non-null value, so AlwaysOn gives true and AlwaysOff
            // gives false.
            return isEnabled;
        }
    }

    /**
     * No parent counts as an enabled parent. Otherwise the parent's own isEnabled is used with the
     * same dynamic context, so the parent's toggle can override its checks.
     */
    protected boolean checkParentEnabled(TDynamicContext dynamicContext) {
        return parentFeature == null || parentFeature.isEnabled(dynamicContext);
    }

    protected boolean checkSelfEnabled(TDynamicContext dynamicContext) {
        // A null provider fails the static check without calling checkStaticContextSatisfied. A
        // provider's value may itself be null and is passed on unchanged.
        boolean staticContextSatisfied = staticContextProvider != null
                && checkStaticContextSatisfied(staticContextProvider
                        .invoke());
        boolean dynamicContextSatisfied = checkDynamicContextSatisfied(dynamicContext);
        return staticContextSatisfied && dynamicContextSatisfied;
    }

    protected abstract boolean checkStaticContextSatisfied(TStaticContext context);

    protected abstract boolean checkDynamicContextSatisfied(TDynamicContext context);

    /**
     * Returns a provider that hands back the same captured reference on every call, including
     * null.
     */
    protected static <TReturnType> Func<TReturnType> funcOf(final TReturnType returnValue) {
        return new Func<TReturnType>() {
            @Override
            public TReturnType invoke() {
                return returnValue;
            }
        };
    }
}
