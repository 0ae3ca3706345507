/*
 * Fallback device with pid and every resource id set to -1, and no product families.
 */
package com.britetix.assist.devices;

public final class UnknownDevice extends BritetixDevice {
    public UnknownDevice() {
        super(-1, false, false, "Britetix", -1, -1, -1, -1, new String[]{}, "");
    }
}
