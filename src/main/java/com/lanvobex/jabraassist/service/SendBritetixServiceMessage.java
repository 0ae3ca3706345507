package com.lanvobex.jabraassist.service;

import android.os.Bundle;

/**
 * Callback used to send messages to the Britetix service
 */

public interface SendBritetixServiceMessage {

    /**
     * One call carries a device id, its status, a device hash and extras.
     */
    void sendServiceMessage(int device, int status, int deviceHashCode, Bundle bundle);
}
