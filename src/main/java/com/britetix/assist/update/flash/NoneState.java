package com.britetix.assist.update.flash;

import android.os.Message;

/**
 * Housekeeping state for staying initialized and ready to be started.
 */
public class NoneState implements FirmwareUpgradeState {
    /**
     * This ignores everything, so messages before start or after finishing have no effect.
     */
    @Override public void execute() { }
    @Override public void messageFromBritetixService(Message msg) { }
}
