// Stand-in for the Google Maps SDK (play-services-maps), whose renderer can't be had here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Maven Central serves com.google.android.gms:play-services-maps:19.0.0, but its classes only front
 * the renderer inside the Google Play services app, which is loaded at run time and is not present
 * under Robolectric, so this plain view stands in for it. It draws no map tiles; it holds one
 * {@link GoogleMap} that keeps what the app sets on it.
 */
public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // There is no renderer to create, resume, pause, release or trim, so the lifecycle calls do nothing.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /**
     * Delivers this view's map to the callback on the main thread, after the current message, as
     * the real SDK does. Every call gets the same map.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap();
        }
        final GoogleMap readyMap = map;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }
}
