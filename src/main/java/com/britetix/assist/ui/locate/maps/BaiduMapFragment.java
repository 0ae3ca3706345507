/*
 * Wraps the Baidu map SDK behind the app's shared map interface, so the locate screens can use one
 * set of calls for either map provider. The layout is inflated in onCreateView and its MapView is
 * kept; every later call reaches the map through getMap(). Positions going into the map pass
 * through toBaiduLatLng, which converts GPS coordinates. Positions coming back are copied
 * unchanged. Callbacks registered through setOnMapReadyCallback run once Baidu reports the map
 * loaded. Circles and markers are returned wrapped in inner adapter classes so callers never touch
 * SDK types.
 */
package com.britetix.assist.ui.locate.maps;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.britetix.assist.ui.locate.LocateImageActivity;
import com.lanvobex.jabraassist.R;

public class BaiduMapFragment extends MapFragment {
    private MapView mapView;
    /**
     * One converter is shared by every instance and call; toBaiduLatLng resets its source type and
     * coordinate on each use before converting.
     */
    private static CoordinateConverter converter = new CoordinateConverter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK must be initialised with the application context before the layout holding the
        // MapView is inflated, so this call has to stay ahead of inflate.
        SDKInitializer.initialize(getActivity().getApplicationContext());
        View v = inflater.inflate(R.layout.mapview_baidu, container, false);
        mapView = (MapView) v.findViewById(R.id.mapview);
        // getMap() depends on mapView, which is only set on the line above, so no map call can
        // move ahead of findViewById.
        getMap().getUiSettings().setCompassEnabled(false);
        mapView.showZoomControls(false);
        // Registered ready callbacks are deferred until the map has finished loading, so callers
        // only configure it once it can draw.
        getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                for (OnMapReadyCallback cb: onMapReadyCallbacks) {
                    cb.onMapReady();
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // Each lifecycle event is forwarded to the MapView so it can start and stop rendering in
        // step with the fragment.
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
        mapView.onDestroy();
    }

    @Override
    public BaiduMap getMap() {
        return mapView.getMap();
    }

    @Override
    public void clear() {
        getMap().clear();
    }

    @Override
    public void setMapType(int type) {
        getMap().setMapType(type);
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        getMap().setMyLocationEnabled(enabled);
    }

    @Override
    public void animateCamera(LatLngBounds bounds, int durationMs) {
        // Both corners go through the GPS converter, so the fitted area is expressed in the map's
        // own coordinates.
        com.baidu.mapapi.model.LatLngBounds b =
                new com.baidu.mapapi.model.LatLngBounds
                        .Builder()
                        .include(toBaiduLatLng(bounds.northeast))
                        .include(toBaiduLatLng(bounds.southwest))
                        .build();
        // The duration passed to the SDK is the argument times 100, so 3 becomes 300.
        getMap().animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(b), durationMs * 100);
    }

    @Override
    public void animateCamera (CameraPosition pos) {
        // Starts from the current map status so overlook and rotation are kept, and only zoom and
        // target are replaced.
        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder(getMap().getMapStatus())
                        .zoom(pos.zoom)
                        .target(toBaiduLatLng(pos.target)).build());
        getMap().animateMapStatus(u);
    }

    @Override
    public BaiduMapCircle addOverlay(CircleOptions options) {
        // Radius, stroke width and z-index are truncated to int by the casts, so a radius of 12.7
        // becomes 12.
        com.baidu.mapapi.map.Circle c = (com.baidu.mapapi.map.Circle) getMap().addOverlay(
                new com.baidu.mapapi.map.CircleOptions()
                        .center(toBaiduLatLng(options.center))
                        .fillColor(options.fillColor)
                        .stroke(new Stroke((int)options.strokeWidth, options.strokeColor))
                        .visible(options.visible)
                        .radius((int)options.radius)
                        .zIndex((int)options.zIndex));
        return new BaiduMapCircle(c);
    }

    @Override
    public BaiduMapMarker addOverlay(MarkerOptions options) {
        com.baidu.mapapi.map.Marker m = (com.baidu.mapapi.map.Marker) getMap().addOverlay(
                new com.baidu.mapapi.map.MarkerOptions()
                        .position(toBaiduLatLng(options.position))
                        .visible(options.visible)
                        .anchor(options.anchorX, options.anchorY)
                        .draggable(options.draggable)
                        .flat(options.flat)
                        .rotate(options.rotation)
                        .title(options.snippet != null? options.snippet:options.title)
                        .icon(BitmapDescriptorFactory.fromResource(options.iconResourceId)));
        return new BaiduMapMarker(m);
    }

    @Override
    public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
        mapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) { }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) { }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) { }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                // Fires continuously while the map moves; overlook and rotate fill the tilt and
                // bearing slots of CameraPosition.
                listener.onCameraChange(new CameraPosition(fromBaiduLatLng(mapStatus.target),
                        mapStatus.zoom, mapStatus.overlook, mapStatus.rotate));
            }
        });
    }

    @Override
    public void setOnMapClickListener(final OnMapClickListener listener) {
        mapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.baidu.mapapi.model.LatLng loc) {
                // Any open info window is closed before the click is passed on, so tapping the map
                // dismisses it.
                getMap().hideInfoWindow();
                listener.onMapClick(new LatLng(loc.latitude, loc.longitude));
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // Returning false leaves point-of-interest taps unhandled here.
                return false;
            }
        });
    }

    @Override
    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        mapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.baidu.mapapi.map.Marker marker) {
                // Wraps the SDK marker in a new adapter on each click, so the listener receives a
                // fresh object every time and cannot rely on identity.
                return listener.onMarkerClick(new BaiduMapMarker(marker));
            }
        });
    }

    @Override
    public void showInfoWindow(LatLng latLng, View mapInfoWindow, boolean hasImage) {
        // The view is anchored to the given position with a fixed offset of -47, and shown right
        // away.
        InfoWindow infoWindow = new InfoWindow(mapInfoWindow,
                new com.baidu.mapapi.model.LatLng(latLng.latitude, latLng.longitude), -47);
        // The supplied view must contain the image button id, or the listener call below throws a
        // NullPointerException.
        Button imageButton = (Button) mapInfoWindow.findViewById(R.id.map_info_window_button_image);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LocateImageActivity.class));
            }
        });
        getMap().showInfoWindow(infoWindow);
    }

    @Override
    public CameraPosition getCameraPosition() {
        MapStatus ms = getMap().getMapStatus();
        return new CameraPosition(new LatLng(ms.target.latitude, ms.target.longitude),
                ms.zoom, ms.overlook, ms.rotate);
    }

    @Override
    public LatLngBounds extendLatLngBounds(LatLngBounds[] latLngBounds) {
        // Collects both corners of every input box, so the result is the smallest box covering
        // them all. For example, NE(10,10)/SW(0,0) with NE(5,20)/SW(-5,5) gives NE(10,20) and
        // SW(-5,0). Values are copied without the GPS conversion.
        com.baidu.mapapi.model.LatLngBounds.Builder builder = new com.baidu.mapapi.model.LatLngBounds.Builder();
        for (LatLngBounds bounds : latLngBounds) {
            builder.include(new com.baidu.mapapi.model.LatLng(bounds.northeast.latitude, bounds.northeast.longitude))
                    .include(new com.baidu.mapapi.model.LatLng(bounds.southwest.latitude, bounds.southwest.longitude));
        }
        com.baidu.mapapi.model.LatLngBounds retBounds = builder.build();
        return new LatLngBounds(fromBaiduLatLng(retBounds.northeast), fromBaiduLatLng(retBounds.southwest));
    }

    private com.baidu.mapapi.model.LatLng toBaiduLatLng(LatLng loc) {
        return converter
                .from(CoordinateConverter.CoordType.GPS)
                .coord(new com.baidu.mapapi.model.LatLng(loc.latitude, loc.longitude)).convert();
    }

    /**
     * Copies the values without reversing the GPS conversion applied by toBaiduLatLng.
     */
    private LatLng fromBaiduLatLng(com.baidu.mapapi.model.LatLng loc) {
        return new LatLng(loc.latitude, loc.longitude);
    }

    /**
     * Adapts an SDK circle to the shared Circle interface, converting positions on the way in.
     */
    class BaiduMapCircle implements Circle {
        com.baidu.mapapi.map.Circle circle;
        public BaiduMapCircle (com.baidu.mapapi.map.Circle circle) {
            this.circle = circle;
        }

        @Override
        public LatLng getCenter() {
            return fromBaiduLatLng(circle.getCenter());
        }

        @Override
        public void setCenter(LatLng latLng) {
            circle.setCenter(toBaiduLatLng(latLng));
        }

        @Override
        public double getRadius() {
            return circle.getRadius();
        }

        @Override
        public void setRadius(double radius) {
            // The radius is truncated to whole units, so getRadius may return less than the value
            // set.
            circle.setRadius((int)radius);
        }
    }

    /**
     * Adapts an SDK marker to the shared Marker interface; the snippet is held in the SDK title
     * field, matching addOverlay.
     */
    class BaiduMapMarker implements Marker {
        com.baidu.mapapi.map.Marker marker;
        public BaiduMapMarker (com.baidu.mapapi.map.Marker marker) {
            this.marker = marker;
        }

        @Override
        public LatLng getPosition() {
            return fromBaiduLatLng(marker.getPosition());
        }

        @Override
        public void setPosition(LatLng latLng) {
            marker.setPosition(toBaiduLatLng(latLng));
        }

        @Override
        public String getSnippet() {
            return marker.getTitle();
        }
    }
}
