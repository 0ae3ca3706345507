package com.britetix.assist.update.flash;

import android.os.Message;

/**
 * execute runs once on entry. messageFromBritetixService receives every service message while the
 * state is current.
 */
public interface FirmwareUpgradeState {
    void execute();
    void messageFromBritetixService(Message msg);
}
