package com.lanvobex.jabraassist.service.modules;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.io.Serializable;

/**
 * Rebroadcasts events as a "BritetixAssistIntentFilter" intent carrying eventID under "type" and
 * value1 under "data".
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
    public void onEvent(Context context, int eventID, String value1, boolean value2, Serializable valueObject) {
        // When value2 is true, a repeat is sent anyway. The first value for an id, or a null
        // value1, is always sent.
        if(!value2) { // false means don't send update for repeated values
            String oldValue = sValues.get(eventID);
            if(oldValue != null && oldValue.equals(value1)) {
                return;
            }
        }
        log(eventID, value1);

        Intent intent = new Intent("BritetixAssistIntentFilter");
        intent.putExtra(INTENT_KEY_TYPE, eventID);
        intent.putExtra(INTENT_KEY_DATA, value1);

        context.sendBroadcast(intent);

        // Recorded only after sending.
        sValues.put(eventID, value1);
    }

    private static void log(int eventID, String value1) {
        if(DEBUG) {
            if(com.britetix.assist.diagnostics.Logg.DEBUG) {
                com.britetix.assist.diagnostics.Logg.d(CLASS_NAME, "eventID: " + eventID + " | value1: " + value1);
            }
        }
    }
}
