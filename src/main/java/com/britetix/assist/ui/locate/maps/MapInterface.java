/*
 * Gives the locate screen a map that does not depend on the drawing SDK. It uses its own value
 * types for positions, bounds and camera state, and its own circle and marker options, plus
 * listener interfaces for map events. Callers register listeners, move the camera, and add
 * overlays; each addOverlay call returns a Circle or Marker handle that can be read or moved
 * afterwards. getMap exposes the SDK object for anything this interface does not cover.
 */
package com.britetix.assist.ui.locate.maps;

import android.view.View;

/**
 * The map as the locate screen uses it, whatever SDK draws it. The fragments convert these types
 * to and from the SDK's own.
 */
public interface MapInterface {

    /**
     * onMapReady takes no argument, so the callback reaches the map through this interface or
     * getMap.
     */
    void setOnMapReadyCallback(OnMapReadyCallback cb);

    /** The SDK's own map object. */
    Object getMap();

    void clear();

    void setMapType(int type);

    void setMyLocationEnabled(boolean enabled);

    void animateCamera(LatLngBounds bounds, int padding);

    void animateCamera(CameraPosition pos);

    /**
     * Returns a handle whose setCenter and setRadius change the circle after it is drawn, without
     * adding a new overlay.
     */
    Circle addOverlay(CircleOptions options);

    /**
     * Returns a handle whose setPosition moves the marker; getSnippet gives back the snippet from
     * the options.
     */
    Marker addOverlay(MarkerOptions options);

    void setOnCameraChangeListener(OnCameraChangeListener listener);

    void setOnMapClickListener(OnMapClickListener listener);

    void setOnMarkerClickListener(OnMarkerClickListener listener);

    /** Shows the given view as the info window of the marker at latLng. */
    void showInfoWindow(LatLng latLng, View mapInfoWindow, boolean hasImage);

    CameraPosition getCameraPosition();

    /** Returns the smallest bounds that hold all the given bounds. */
    LatLngBounds extendLatLngBounds(LatLngBounds... latLngBounds);

    interface OnMapReadyCallback {
        void onMapReady();
    }

    interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    interface Circle {
        LatLng getCenter();

        void setCenter(LatLng latLng);

        double getRadius();

        void setRadius(double radius);
    }

    interface Marker {
        LatLng getPosition();

        void setPosition(LatLng latLng);

        String getSnippet();
    }

    /**
     * An immutable pair of coordinates; both fields are final, so a changed position needs a new
     * LatLng.
     */
    class LatLng {
        public final double latitude;
        public final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            // For example, new LatLng(55.5, 12.5) prints as "(55.5, 12.5)"; it is also used inside
            // CameraPosition.toString.
            return "(" + latitude + ", " + longitude + ")";
        }
    }

    /** North-east corner first, as the fragments build it from the SDK bounds. */
    class LatLngBounds {
        public final LatLng northeast;
        public final LatLng southwest;

        public LatLngBounds(LatLng northeast, LatLng southwest) {
            this.northeast = northeast;
            this.southwest = southwest;
        }
    }

    class CameraPosition {
        public final LatLng target;
        public final float zoom;
        public final float tilt;
        public final float bearing;

        public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
            this.target = target;
            this.zoom = zoom;
            this.tilt = tilt;
            this.bearing = bearing;
        }

        @Override
        public String toString() {
            // For example, target (1.0, 2.0) at zoom 15 with no tilt or bearing prints "target
            // (1.0, 2.0), zoom 15.0, tilt 0.0, bearing 0.0".
            return "target " + target + ", zoom " + zoom + ", tilt " + tilt + ", bearing " + bearing;
        }
    }

    class CircleOptions {
        public LatLng center;
        public double radius;
        public int fillColor;
        public int strokeColor;
        public float strokeWidth;
        /**
         * zIndex and visible have no builder methods, so callers set these fields directly;
         * visible starts as true.
         */
        public float zIndex;
        public boolean visible = true;

        public CircleOptions center(LatLng center) {
            this.center = center;
            return this;
        }

        public CircleOptions radius(double radius) {
            this.radius = radius;
            return this;
        }

        public CircleOptions fillColor(int color) {
            this.fillColor = color;
            return this;
        }

        public CircleOptions strokeColor(int color) {
            this.strokeColor = color;
            return this;
        }

        public CircleOptions strokeWidth(float width) {
            this.strokeWidth = width;
            return this;
        }
    }

    /**
     * Position and icon are required by the constructor. Only snippet and anchor have builder
     * methods; title, alpha, rotation, draggable, flat and visible are set as fields.
     */
    class MarkerOptions {
        public LatLng position;
        public int iconResourceId;
        public String title;
        public String snippet;
        /**
         * Until changed, alpha is 1 and the anchor is 0.5, 1; anchor() overwrites both values
         * together.
         */
        public float alpha = 1;
        public float anchorX = 0.5f;
        public float anchorY = 1;
        public float rotation;
        public boolean draggable;
        public boolean flat;
        public boolean visible = true;

        public MarkerOptions(LatLng position, int iconResourceId) {
            this.position = position;
            this.iconResourceId = iconResourceId;
        }

        public MarkerOptions snippet(String snippet) {
            this.snippet = snippet;
            return this;
        }

        public MarkerOptions anchor(float anchorX, float anchorY) {
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            return this;
        }

        /**
         * Returns the stored LatLng object itself, not a copy, so this tracks any later
         * reassignment of the public position field.
         */
        public LatLng getPosition() {
            return position;
        }
    }
}
