/*
 * Three-way toggle mapped to a nullable Boolean. True and false force the result, and null makes
 * Feature.isEnabled evaluate its context checks.
 */
package com.britetix.assist.features;

public enum FeatureState {
    AlwaysOn, AlwaysOff, ContextDependent;
    
    public Boolean toBoolean() {
        switch (this) {
            case AlwaysOn:
                return true;
            case AlwaysOff:
                return false;
            case ContextDependent:
                return null;
            default:
                throw new IllegalStateException("Unknown value: " + this);
        }
    }
}
