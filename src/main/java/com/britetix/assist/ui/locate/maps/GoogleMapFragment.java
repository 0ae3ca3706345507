/*
 * Wraps the Google Maps MapView behind the app's shared map interface, so the locate screens can
 * call the same methods as for the other provider. onCreateView inflates the view and requests the
 * map asynchronously. The returned map is stored, and it is configured once it has loaded.
 * Callbacks registered through setOnMapReadyCallback run only after both steps. Every other method
 * reaches the map through getMap(), which is null until then, so callers must wait for those
 * callbacks. Positions are copied field by field between the app's types and the Google types.
 */
package com.britetix.assist.ui.locate.maps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.britetix.assist.ui.locate.LocateImageActivity;
import com.lanvobex.jabraassist.R;

/**
 * The fragment is its own info-window click listener; showInfoWindow switches it on only when the
 * window has an image to open.
 */
public class GoogleMapFragment extends MapFragment implements GoogleMap.OnInfoWindowClickListener {
    private MapView mapView;
    /**
     * Null until the map is delivered to the getMapAsync callback.
     */
    private GoogleMap googleMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mapview_google, container, false);
        mapView = (MapView) v.findViewById(R.id.mapview);
        // The MapView must receive onCreate before the map is requested, and the saved state is
        // passed through so it can restore itself.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity());
        mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Stores the map first, so the load callback and all later getMap() calls see it.
                setMap(googleMap);
                getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // UI settings are applied before the ready callbacks run, so callers see
                        // the map already in its final state.
                        getMap().getUiSettings().setCompassEnabled(false);
                        getMap().getUiSettings().setZoomControlsEnabled(false);
                        getMap().getUiSettings().setMapToolbarEnabled(false);
                        for (MapInterface.OnMapReadyCallback cb : onMapReadyCallbacks) {
                            cb.onMapReady();
                        }
                    }
                });
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView is only set once onCreateView runs, so this check avoids a NullPointerException
        // when the fragment is destroyed without a view.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        // Forwarded so the MapView can release cached data under memory pressure.
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void setMapType (int type) {
        getMap().setMapType(type);
    }

    @Override
    public GoogleMap getMap() {
        return googleMap;
    }

    private void setMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    @Override
    public void clear() {
        // The only map call here that tolerates a map not yet delivered; it does nothing until
        // then.
        if (getMap() != null) {
            getMap().clear();
        }
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        // Both fine and coarse location permissions must already be granted; otherwise the request
        // is silently ignored and the layer keeps its current state.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getMap().setMyLocationEnabled(enabled);
        }
    }

    @Override
    public void setOnMapClickListener(final OnMapClickListener listener) {
        getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
                listener.onMapClick(fromGoogleLatLng(latLng));
            }
        });
    }

    @Override
    public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
        getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(com.google.android.gms.maps.model.CameraPosition cameraPosition) {
                // Tilt and bearing map straight onto the shared CameraPosition fields.
                listener.onCameraChange(new CameraPosition(fromGoogleLatLng(cameraPosition.target),
                        cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing));
            }
        });
    }

    @Override
    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                return listener.onMarkerClick(new GoogleMapMarker(marker));
            }
        });
    }

    @Override
    public void showInfoWindow(LatLng latLng, final View layout, final boolean hasImage) {
        // Does not open a window itself. It installs an adapter that returns the given layout for
        // whichever marker's window the map shows next, so the position argument goes unused.
        getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                 // The click listener is reset each time a window is drawn, so only windows
                 // created with hasImage true open the image screen on tap.
                 getMap().setOnInfoWindowClickListener(hasImage?GoogleMapFragment.this:null);
                return layout;
            }

            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                // Null tells the map to rely on getInfoWindow, which already supplies the whole
                // window.
                return null;
            }
        });
    }

    @Override
    public CameraPosition getCameraPosition() {
        com.google.android.gms.maps.model.CameraPosition p = getMap().getCameraPosition();
        return new CameraPosition(fromGoogleLatLng(p.target), p.zoom, p.tilt, p.bearing);
    }

    @Override
    public void animateCamera(LatLngBounds bounds, int padding) {
        // The Google constructor takes the southwest corner first. The second argument is used as
        // edge padding in pixels, not as a duration.
        getMap().animateCamera(CameraUpdateFactory
                .newLatLngBounds(new com.google.android.gms.maps.model.LatLngBounds(toGoogleLatLng(bounds.southwest),
                        toGoogleLatLng(bounds.northeast)), padding));
    }

    @Override
    public void animateCamera (CameraPosition pos) {
        getMap().animateCamera(CameraUpdateFactory
                .newCameraPosition(new com.google.android.gms.maps.model.CameraPosition(
                        toGoogleLatLng(pos.target), pos.zoom, pos.tilt, pos.bearing)));
    }

    @Override
    public Circle addOverlay(CircleOptions options) {
        com.google.android.gms.maps.model.Circle c = getMap().addCircle(
                new com.google.android.gms.maps.model.CircleOptions()
                        .center(toGoogleLatLng(options.center))
                        .fillColor(options.fillColor)
                        .strokeColor(options.strokeColor)
                        .strokeWidth(options.strokeWidth)
                        .visible(options.visible)
                        .radius(options.radius)
                        .zIndex(options.zIndex));
        return new GoogleMapCircle(c);
    }

    @Override
    public GoogleMapMarker addOverlay(MarkerOptions options) {
        com.google.android.gms.maps.model.Marker m = getMap().addMarker(
                new com.google.android.gms.maps.model.MarkerOptions()
                        .position(toGoogleLatLng(options.position))
                        .visible(options.visible)
                        .alpha(options.alpha)
                        .anchor(options.anchorX, options.anchorY)
                        .draggable(options.draggable)
                        .flat(options.flat)
                        .rotation(options.rotation)
                        .snippet(options.snippet)
                        .title(options.title)
                        .icon(BitmapDescriptorFactory.fromResource(options.iconResourceId)));
        return new GoogleMapMarker(m);
    }

    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        // Reached only through the listener set in showInfoWindow when hasImage was true.
        startActivity(new Intent(getActivity(), LocateImageActivity.class));
    }

    @Override
    public LatLngBounds extendLatLngBounds(LatLngBounds[] latLngBounds) {
        // Collects both corners of every input box into the smallest box covering them all; the
        // first box's northeast also serves as the start corner.
        com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
        for (LatLngBounds bounds : latLngBounds) {
            builder.include(toGoogleLatLng(bounds.northeast))
                    .include(toGoogleLatLng(bounds.southwest));
        }

        com.google.android.gms.maps.model.LatLngBounds retBounds = builder.build();
        return new LatLngBounds(fromGoogleLatLng(retBounds.northeast), fromGoogleLatLng(retBounds.southwest));
    }

    /**
     * A plain field copy; the Google LatLng clamps latitude to -90..90 and wraps longitude into
     * -180..180.
     */
    static com.google.android.gms.maps.model.LatLng toGoogleLatLng (LatLng loc) {
        return new com.google.android.gms.maps.model.LatLng(loc.latitude, loc.longitude);
    }

    static LatLng fromGoogleLatLng (com.google.android.gms.maps.model.LatLng loc) {
        return new LatLng(loc.latitude, loc.longitude);
    }

    /**
     * Adapts a Google circle to the shared Circle interface; unlike the Baidu adapter, the radius
     * keeps its fractional part.
     */
    class GoogleMapCircle implements Circle {
        com.google.android.gms.maps.model.Circle circle;
        public GoogleMapCircle (com.google.android.gms.maps.model.Circle circle) {
            this.circle = circle;
        }

        @Override
        public LatLng getCenter() {
            return fromGoogleLatLng(circle.getCenter());
        }

        @Override
        public void setCenter( LatLng latLng) {
            circle.setCenter(toGoogleLatLng(latLng));
        }

        @Override
        public double getRadius() {
            return circle.getRadius();
        }

        @Override
        public void setRadius(double radius) {
            circle.setRadius(radius);
        }
    }

    /**
     * Adapts a Google marker to the shared Marker interface, reading the snippet from the marker's
     * own snippet field.
     */
    class GoogleMapMarker implements Marker {
        com.google.android.gms.maps.model.Marker marker;
        public GoogleMapMarker (com.google.android.gms.maps.model.Marker marker) {
            this.marker = marker;
        }

        @Override
        public LatLng getPosition() {
            return fromGoogleLatLng(marker.getPosition());
        }

        @Override
        public void setPosition(LatLng latLng) {
            marker.setPosition(toGoogleLatLng(latLng));
        }

        @Override
        public String getSnippet() {
            return marker.getSnippet();
        }
    }
}
