package com.lanvobex.jabraassist.service.modules;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.io.Serializable;

/**
 * Rebroadcasts events as a "BritetixAssistIntentFilter" intent carrying eventType under "type" and
 * data under "data".
 */
public class BroadcastSender implements ServiceModule{

    private static final String CLASS_NAME = BroadcastSender.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String INTENT_KEY_TYPE = "type";
    private static final String INTENT_KEY_DATA = "data";

    /**
     * Static, so the last value sent per event id is shared by all instances.
     */
    private static final SparseArray<String> sValues = new SparseArray<String>();

    public BroadcastSender() {

    }

    @Override
    public void onEvent(Context context, int eventType, String data, boolean forced, Serializable usage) {
        // When forced is true, a repeat is sent anyway. The first value for an id, or null
        // data, is always sent.
        if(!forced) { // false means don't send update for repeated values
            String oldValue = sValues.get(eventType);
            if(oldValue != null && oldValue.equals(data)) {
                return;
            }
        }
        log(eventType, data);

        Intent intent = new Intent("BritetixAssistIntentFilter");
        intent.putExtra(INTENT_KEY_TYPE, eventType);
        intent.putExtra(INTENT_KEY_DATA, data);

        context.sendBroadcast(intent);

        // Recorded only after sending.
        sValues.put(eventType, data);
    }

    private static void log(int eventType, String data) {
        if(DEBUG) {
            if(com.britetix.assist.diagnostics.Logg.DEBUG) {
                com.britetix.assist.diagnostics.Logg.d(CLASS_NAME, "eventID: " + eventType + " | value1: " + data);
            }
        }
    }
}
