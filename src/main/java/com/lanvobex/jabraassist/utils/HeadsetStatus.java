/*
 * A process-wide singleton that caches the latest headset value for each control key and passes
 * every update to its listeners. registerListener and unregisterListener only queue the change,
 * which the next sendData call applies before it notifies anyone. Both of those methods also
 * request command_current_status through BritetixServiceUtils. isConnected reads the cached
 * primary-connection value.
 */
package com.lanvobex.jabraassist.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.service.modules.ServiceModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeadsetStatus {

    public interface HeadsetStatusListener {
        void onReceive(int key, String value);
    }

    private static final HeadsetStatus sInstance = new HeadsetStatus();

    public static HeadsetStatus getInstance() {
        return sInstance;
    }

    /**
     * Keeping the pending lists apart lets onReceive register or unregister listeners without
     * touching mListeners while it is being iterated.
     */
    private final List<HeadsetStatusListener> mListeners = Collections.synchronizedList(new ArrayList<HeadsetStatusListener>());
    private final List<HeadsetStatusListener> mRemovableListeners = Collections.synchronizedList(new ArrayList<HeadsetStatusListener>());
    private final List<HeadsetStatusListener> mAddableListeners = Collections.synchronizedList(new ArrayList<HeadsetStatusListener>());
    private final SparseArray<String> mData = new SparseArray<>();

    public void registerListener(HeadsetStatusListener listener) {
        synchronized (mAddableListeners) {
            AppLog.msg("Listener added", listener);
            mAddableListeners.add(listener);
        }
        BritetixServiceUtils.get("command_current_status");
    }

    public void unregisterListener(HeadsetStatusListener listener) {
        synchronized (mRemovableListeners) {
            AppLog.msg("Listener marked for removal", listener);
            mRemovableListeners.add(listener);
        }
        BritetixServiceUtils.get("command_current_status");
    }

    public void sendData(int control, String data, boolean forced) {
        synchronized (mListeners) {
            synchronized (mRemovableListeners) {
                // Removals are drained before additions. So a listener that is unregistered and
                // then registered again before the next sendData ends up registered. A listener
                // registered twice is held twice and gets each update twice.
                while (mRemovableListeners.size() > 0) {
                    AppLog.msg("Listener removed", mRemovableListeners.get(0));
                    mListeners.remove(mRemovableListeners.remove(0));
                }
            }
            synchronized (mAddableListeners) {
                while (mAddableListeners.size() > 0) {
                    AppLog.msg("Listener added", mAddableListeners.get(0));
                    mListeners.add(mAddableListeners.remove(0));
                }
            }
        }

        synchronized (mData) {
            // A primary-connection update with any value other than "connected", including null,
            // clears every cached value first, so readings from an earlier connection don't
            // linger. A null value is never stored, so it reads back as absent.
            if (control == ServiceModule.TYPE_CONNECTION_PRIMARY && !"connected".equals(data)) {
                mData.clear();
            }
            if (data != null) {
                mData.put(control, data);
            }
        }

        // Callbacks run on the caller's thread while the mListeners lock is held, so a slow
        // listener delays other sendData calls.
        synchronized (mListeners) {
            for (HeadsetStatusListener listener : mListeners) {
                listener.onReceive(control, data);
            }
        }
    }

    public String getLastData(int control) {
        synchronized (mData) {
            return mData.get(control);
        }
    }

    public boolean isConnected() {
        return TextUtils.equals("connected", HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_CONNECTION_PRIMARY));
    }

}
