/*
 * Puts a Baidu map behind the app's own map interface: the fragment inflates a Baidu MapView,
 * forwards lifecycle calls to it, and turns the app's LatLng, bounds, camera, circle, marker and
 * listener types into Baidu SDK calls and back. Every point going into the map passes through
 * toBaiduLatLng, which uses one static converter shared by all instances. Overlays come back
 * wrapped in inner classes holding the Baidu object. Callbacks registered on the base class run
 * once Baidu reports the map loaded, and getMap works only after onCreateView has set mapView.
 */
package com.britetix.assist.screen.locate.maps;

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
import com.britetix.assist.screen.locate.LocateImageActivity;
import com.lanvobex.jabraassist.R;

public class BaiduMapFragment extends MapFragment {

	private MapView mapView;
	
	/**
	 * Shared by every instance; each toBaiduLatLng call sets its source type and coordinate again
	 * before converting.
	 */
	private static CoordinateConverter converter = new CoordinateConverter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The Baidu SDK has to be initialized before the layout holding its MapView is inflated.
		SDKInitializer.initialize(getActivity().getApplicationContext());

		View v = inflater.inflate(R.layout.mapview_baidu, container, false);

		mapView = (MapView) v.findViewById(R.id.mapview);

		// Compass and zoom buttons are turned off, so the map shows neither control.
		getMap().getUiSettings().setCompassEnabled(false);
		mapView.showZoomControls(false);

		getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// Runs every callback added through setOnMapReadyCallback, in the order added;
				// callbacks added later are not run for this load.
				for (MapInterface.OnMapReadyCallback c : onMapReadyCallbacks) {
					c.onMapReady();
				}
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		// The MapView is resumed and paused before the fragment, but destroyed after it.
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
	public void animateCamera(LatLngBounds latLng, int duration) {
		// Builds the smallest Baidu bounds holding both corners, each converted from GPS first.
		com.baidu.mapapi.model.LatLngBounds latLngBounds = new com.baidu.mapapi.model.LatLngBounds.Builder()
		.include(toBaiduLatLng(latLng.northeast))
		.include(toBaiduLatLng(latLng.southwest))
		.build();
		
		// The duration is scaled by 100 before reaching Baidu, so a duration of 5 becomes 500
		// milliseconds.
		getMap().animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(latLngBounds), duration * 100);
	}

	@Override
	public void animateCamera(CameraPosition position) {
		// Starts from the current map status, so only zoom and target change while overlook and
		// rotation stay as they are.
		MapStatus ms = new MapStatus.Builder(getMap().getMapStatus()).zoom(position.zoom).target(toBaiduLatLng(position.target)).build();
		MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
		getMap().animateMapStatus(u);
	}

	@Override
	public BaiduMapCircle addOverlay(CircleOptions options) {
		// Baidu takes integer stroke width, radius and z-index, so fractions are dropped: a radius
		// of 12.7 becomes 12.
		com.baidu.mapapi.map.Circle circle = (com.baidu.mapapi.map.Circle) getMap().addOverlay(new com.baidu.mapapi.map.CircleOptions()
		.center(toBaiduLatLng(options.center))
		.fillColor(options.fillColor)
		.stroke(new Stroke((int)options.strokeWidth, options.strokeColor))
		.visible(options.visible)
		.radius((int)options.radius)
		.zIndex((int)options.zIndex));

		return new BaiduMapCircle(circle);
	}

	/**
	 * When a snippet is set it is stored as the Baidu title in place of the title, which
	 * getSnippet reads back; with snippet "A" and title "B" the marker carries "A".
	 */
	@Override
	public BaiduMapMarker addOverlay(MarkerOptions options) {
		// requires MarkerOptions.position object
		com.baidu.mapapi.map.Marker marker = (com.baidu.mapapi.map.Marker) getMap().addOverlay(new com.baidu.mapapi.map.MarkerOptions()
		.position(toBaiduLatLng(options.position))
		.visible(options.visible)
		.anchor(options.anchorX, options.anchorY)
		.draggable(options.draggable)
		.flat(options.flat)
		.rotate(options.rotation)
		.title(options.snippet != null ? options.snippet : options.title)
		.icon(BitmapDescriptorFactory.fromResource(options.iconResourceId)));

		return new BaiduMapMarker(marker);
	}

	@Override
	public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
		// Only the continuous change event is forwarded, so the listener hears every step of a
		// move; Baidu overlook and rotation fill the tilt and bearing slots of CameraPosition.
		mapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {
				// not needed
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				// not needed
			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {
				listener.onCameraChange(new CameraPosition(fromBaiduLatLng(mapStatus.target), mapStatus.zoom, mapStatus.overlook, mapStatus.rotate));
			}
		});
	}

	@Override
	public void setOnMapClickListener(final OnMapClickListener listener) {
		mapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				return false; // continue, not consumed
			}

			@Override
			public void onMapClick(com.baidu.mapapi.model.LatLng latLng) {
				
				// Any open info window is closed before the click reaches the listener, so tapping
				// the map dismisses it.
				getMap().hideInfoWindow();

				listener.onMapClick(new LatLng(latLng.latitude, latLng.longitude));
			}
		});
	}

	@Override
	public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
		mapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(com.baidu.mapapi.map.Marker marker) {
				// A new wrapper is made for each click, around the same Baidu marker.
				return listener.onMarkerClick(new BaiduMapMarker(marker));
			}
		});
	}

	@Override
	public void showInfoWindow(LatLng latLng, View layout, boolean hasImage) {
		// The layout must contain a Button with id map_info_window_button_image, since its click
		// handler is set without a check and always opens LocateImageActivity.
		InfoWindow mInfoWindow = new InfoWindow(layout, new com.baidu.mapapi.model.LatLng(latLng.latitude, latLng.longitude), -47);

		Button viewPhotoButton = (Button) layout.findViewById(R.id.map_info_window_button_image);
		viewPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), LocateImageActivity.class));
			}
		});
		getMap().showInfoWindow(mInfoWindow);
	}

	@Override
	public CameraPosition getCameraPosition() {
		MapStatus tmp = getMap().getMapStatus();
		// Overlook and rotation come back in the tilt and bearing slots, matching the
		// camera-change listener.
		return new CameraPosition(new LatLng(tmp.target.latitude, tmp.target.longitude), tmp.zoom, tmp.overlook, tmp.rotate);
	}

	/**
	 * Wraps a Baidu marker so callers handle only app LatLng values; positions set through it are
	 * converted from GPS like those of new overlays.
	 */
	class BaiduMapMarker implements Marker {
		com.baidu.mapapi.map.Marker m;

		public BaiduMapMarker(com.baidu.mapapi.map.Marker m) {
			this.m = m;
		}

		@Override
		public LatLng getPosition() {
			return fromBaiduLatLng(m.getPosition());
		}

		@Override
		public void setPosition(LatLng position) {
			m.setPosition(toBaiduLatLng(position));
		}

		@Override
		public String getSnippet() {
			return m.getTitle(); // the snippet is stored as the marker title
		}
	}

	/**
	 * Wraps a Baidu circle; the radius is cast to int on the way in, so setRadius(8.9) stores 8.
	 */
	class BaiduMapCircle implements Circle {

		com.baidu.mapapi.map.Circle m;

		public BaiduMapCircle(com.baidu.mapapi.map.Circle m) {
			this.m = m;
		}

		@Override
		public LatLng getCenter() {
			return fromBaiduLatLng(m.getCenter());
		}

		@Override
		public void setCenter(LatLng center) {
			m.setCenter(toBaiduLatLng(center));
		}

		@Override
		public double getRadius() {
			return m.getRadius();
		}

		@Override
		public void setRadius(double radius) {
			m.setRadius((int)radius);
		}
	}

	@Override
	public LatLngBounds extendLatLngBounds(LatLngBounds[] bounds) {
		// Collects both corners of every input into one builder, so the result covers all of them;
		// the returned corners are those of the converted points.
		com.baidu.mapapi.model.LatLngBounds.Builder builder = new com.baidu.mapapi.model.LatLngBounds.Builder();
		for (LatLngBounds latLngBounds : bounds) {
			builder
			.include(toBaiduLatLng(latLngBounds.northeast))
			.include(toBaiduLatLng(latLngBounds.southwest));
		}
		
		com.baidu.mapapi.model.LatLngBounds extendedBounds = builder.build();
		return new LatLngBounds(fromBaiduLatLng(extendedBounds.northeast), fromBaiduLatLng(extendedBounds.southwest));
	}

	private com.baidu.mapapi.model.LatLng toBaiduLatLng(LatLng latLng) {
		// converts GPS coordinates into the Baidu coordinate system
		return converter.from(CoordinateConverter.CoordType.GPS).coord(new com.baidu.mapapi.model.LatLng(latLng.latitude, latLng.longitude)).convert();
	}

	/**
	 * Copies the two values into the app's LatLng as they are.
	 */
	private LatLng fromBaiduLatLng(com.baidu.mapapi.model.LatLng latLng) {
		return new LatLng(latLng.latitude, latLng.longitude);
	}
}
