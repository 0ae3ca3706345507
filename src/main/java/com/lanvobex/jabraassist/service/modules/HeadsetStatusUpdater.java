/*
 * Logs every service event and passes its type, data and forced flag unchanged to the
 * HeadsetStatus singleton; context and usage are not used.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.Context;

import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import java.io.Serializable;

public class HeadsetStatusUpdater implements ServiceModule {

    private static final String TAG = "HeadsetStatusUpdater";

    @Override
    public void onEvent(Context context, int eventType, String data, boolean forced, Serializable usage) {
        AppLog.msg(TAG, "onEvent - Type", eventType, "Data", data, "Forced", forced);
        HeadsetStatus.getInstance().sendData(eventType, data, forced);
    }
}
