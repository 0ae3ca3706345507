// Stand-in for the Baidu map SDK, whose renderer can't be had here.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain view in place of the Baidu map view. It draws no map tiles; it holds one
 * {@link BaiduMap} that keeps what the app sets on it.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();
    private boolean zoomControlsShown = true;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    public boolean isZoomControlsShown() {
        return zoomControlsShown;
    }

    // There is no renderer to resume, pause or release, so the lifecycle calls do nothing.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
