/*
 * Shows toasts from a background thread. create starts a new HandlerThread on each call and binds
 * the handler to that thread's looper. The make methods queue a message that carries the text, and
 * handleMessage later shows the toast on that thread. The message code chooses the toast duration.
 */
package com.britetix.assist.ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

public class ToastHandler extends Handler implements Toaster {

    private static final int DISPLAY_SHORT_TOAST = 1;
    private static final int DISPLAY_LONG_TOAST = 2;

    private final Context context;

    private ToastHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    public static Toaster create(Context context) {
        HandlerThread ht = new HandlerThread(ToastHandler.class.getSimpleName());
        ht.start();
        return new ToastHandler(context, ht.getLooper());
    }

    @Override
    public void handleMessage(Message message) {
        // Messages with any other code are ignored.
        switch (message.what) {
            case DISPLAY_SHORT_TOAST:
                Toast.makeText(context, (String)message.obj, Toast.LENGTH_SHORT).show();
                break;

            case DISPLAY_LONG_TOAST:
                Toast.makeText(context, (String)message.obj, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void makeShortToast(String text) {
        // obtainMessage takes a pooled message already targeted at this handler; sendMessage
        // returns at once, without waiting for the toast.
        Message message = obtainMessage(DISPLAY_SHORT_TOAST);
        message.obj = text;
        sendMessage(message);
    }

    @Override
    public void makeLongToast(String text) {
        Message message = obtainMessage(DISPLAY_LONG_TOAST);
        message.obj = text;
        sendMessage(message);
    }
}
