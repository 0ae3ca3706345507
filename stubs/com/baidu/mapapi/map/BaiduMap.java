// Stand-in for the Baidu map SDK, whose renderer can't be had here.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map without a renderer: it keeps the overlays, map status, map type and listeners that are set
 * on it. Status changes take effect at once and the status change listener is told on the main
 * thread afterwards. User input has no screen here, so the perform* methods stand for a tap on the
 * map or on a marker.
 */
public class BaiduMap {
    private static final float MIN_ZOOM = 4;
    private static final float MAX_ZOOM = 21;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus mapStatus = new MapStatus(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapStatusChangeListener onMapStatusChangeListener;
    private InfoWindow infoWindow;

    BaiduMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** There are no tiles to load, so the callback runs on the main thread right after this call. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** Removes every overlay and closes the info window. */
    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.owner = null;
        }
        overlays.clear();
        infoWindow = null;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Returns a Circle for CircleOptions and a Marker for MarkerOptions. */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.owner = overlays;
        overlays.add(overlay);
        return overlay;
    }

    /** The overlays on the map, in the order they were added. */
    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        animateMapStatus(update, 0);
    }

    /**
     * Moves the map at once; the duration is not used. Bounds are fitted by centring on them and
     * taking the zoom at which their larger span, in degrees, fills 360 / 2^zoom.
     */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        if (update.status != null) {
            mapStatus = update.status;
        } else {
            LatLngBounds b = update.bounds;
            LatLng target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            double span = Math.max(Math.abs(b.northeast.latitude - b.southwest.latitude),
                    Math.abs(b.northeast.longitude - b.southwest.longitude));
            float zoom = span > 0 ? (float) (Math.log(360 / span) / Math.log(2)) : MAX_ZOOM;
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
            mapStatus = new MapStatus(target, zoom, mapStatus.overlook, mapStatus.rotate);
        }
        final MapStatus moved = mapStatus;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onMapStatusChangeListener != null) {
                    onMapStatusChangeListener.onMapStatusChangeStart(moved);
                    onMapStatusChangeListener.onMapStatusChange(moved);
                    onMapStatusChangeListener.onMapStatusChangeFinish(moved);
                }
            }
        });
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        onMapStatusChangeListener = listener;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    /** The shown info window, or null. */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    /** A tap on the map: tells the map click listener. */
    public void performMapClick(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /** A tap on a marker: tells the marker click listener and returns what it returned. */
    public boolean performMarkerClick(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }
}
