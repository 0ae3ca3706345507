package com.lanvobex.jabraassist.service;

import android.os.Bundle;

/**
 * Callback used to send messages to the Britetix service
 */

public interface SendBritetixServiceMessage {

    /**
     * One call carries a message code, two message arguments and extras.
     */
    void sendServiceMessage(int what, int arg1, int arg2, Bundle bundle);
}
