package com.britetix.assist.diagnostics;

/**
 * The value of a diagnostics override preference, stored by its name (toString()). NoOverride
 * leaves the decision to the app; the other two force the result.
 */
public enum DiagnosticsOverrideState {
    NoOverride, ForceTrue, ForceFalse;

    /**
     * Maps a stored name back to its state. A null or unknown name gives NoOverride.
     */
    public static DiagnosticsOverrideState fromString(String name) {
        for (DiagnosticsOverrideState state : values()) {
            if (state.toString().equals(name)) {
                return state;
            }
        }
        return NoOverride;
    }

    public Boolean toBoolean() {
        switch (this) {
            case ForceTrue:
                return true;
            case ForceFalse:
                return false;
            case NoOverride:
                // null tells the caller to decide as if there were no override.
                return null;
            default:
                throw new IllegalStateException("Unknown value: " + this);
        }
    }
}
