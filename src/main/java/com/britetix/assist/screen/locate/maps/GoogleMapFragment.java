/*
 * Puts a Google map behind the app's own map interface: the fragment inflates a Google MapView,
 * forwards lifecycle calls to it and turns the app's LatLng, bounds, camera, circle, marker and
 * listener types into Google Maps calls by copying values one to one. Controls are switched off
 * and the base class's map-ready callbacks run once the map reports it has loaded. Info windows
 * work through an adapter that returns a caller-supplied layout, with this fragment acting as the
 * click listener when the window has an image.
 */
package com.britetix.assist.screen.locate.maps;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.britetix.assist.screen.locate.LocateImageActivity;
import com.lanvobex.jabraassist.R;

public class GoogleMapFragment extends MapFragment implements GoogleMap.OnInfoWindowClickListener {

	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.mapview_google, container, false);

		mapView = (MapView) v.findViewById(R.id.mapview);
		// Google's MapView needs the saved state passed on here before its map is used.
		mapView.onCreate(savedInstanceState);

		// Initializing Maps makes factories such as BitmapDescriptorFactory usable before
		// addOverlay runs.
		MapsInitializer.initialize(getActivity());

		getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// The controls are disabled only after loading, then the registered callbacks run
				// in the order they were added.
				getMap().getUiSettings().setCompassEnabled(false);
				getMap().getUiSettings().setZoomControlsEnabled(false);
				
				for (MapInterface.OnMapReadyCallback c : onMapReadyCallbacks) {
					c.onMapReady();
				}
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		// Lifecycle events reach the MapView only through these forwards, resuming and pausing it
		// before the fragment.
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
		// mapView stays null when the view was never created, so destroy checks it first.
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	@Override
	public void setMapType(int type) {
		getMap().setMapType(type);
	}
	
	@Override
	public GoogleMap getMap() {
		return mapView.getMap();
	}
	
	@Override
	public void clear() {
		getMap().clear();
	}
	
	@Override
	public void setMyLocationEnabled(boolean enabled) {
		getMap().setMyLocationEnabled(enabled);
	}
	
	@Override
	public void setOnMapClickListener(final OnMapClickListener listener) {
		// Map clicks pass straight through; unlike the Baidu fragment, no info window is closed
		// first.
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
				// Google tilt and bearing fill the same CameraPosition slots as Baidu overlook and
				// rotation.
				listener.onCameraChange(new CameraPosition(fromGoogleLatLng(cameraPosition.target), cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing));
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
	public void showInfoWindow(final LatLng latLng, final View layout, final boolean hasImage) {
		// Nothing is shown here: the adapter is installed, and Google calls getInfoWindow when a
		// marker's window opens, getting this layout for every marker until another adapter
		// replaces it.
		getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
				// The click listener is reset each time a window is built, so only windows with an
				// image open LocateImageActivity when tapped.
				getMap().setOnInfoWindowClickListener(hasImage ? GoogleMapFragment.this : null);
				return layout;
			}
			
			@Override
			public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
				// Google consults this only when getInfoWindow returns null.
				return null;
			}
		});
	}

	@Override
	public CameraPosition getCameraPosition() {
		com.google.android.gms.maps.model.CameraPosition tmp = getMap().getCameraPosition();
		return new CameraPosition(fromGoogleLatLng(tmp.target), tmp.zoom, tmp.tilt, tmp.bearing);
	}
	
	
	@Override
	public void animateCamera(LatLngBounds latLng, int duration) {
		getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(
				new com.google.android.gms.maps.model.LatLngBounds(toGoogleLatLng(latLng.northeast), toGoogleLatLng(latLng.southwest)), duration));
	}

	@Override
	public void animateCamera(CameraPosition position) {
		// Target, zoom, tilt and bearing are all carried over, unlike the Baidu version, which
		// keeps the current overlook and rotation.
		getMap().animateCamera(CameraUpdateFactory.newCameraPosition(
				new com.google.android.gms.maps.model.CameraPosition(toGoogleLatLng(position.target), position.zoom, position.tilt, position.bearing)));
	}
	
	@Override
	public Circle addOverlay(CircleOptions options) {
		// Google keeps stroke width, radius and z-index as fractions, so nothing is truncated.
		com.google.android.gms.maps.model.Circle circle = getMap().addCircle(
				new com.google.android.gms.maps.model.CircleOptions()
				.center(toGoogleLatLng(options.center))
				.fillColor(options.fillColor)
				.strokeColor(options.strokeColor)
				.strokeWidth(options.strokeWidth)
				.visible(options.visible)
				.radius(options.radius)
				.zIndex(options.zIndex));

		return new GoogleMapCircle(circle);
	}
	
	@Override
	public GoogleMapMarker addOverlay(MarkerOptions options) {
		// Snippet and title go to separate fields and alpha is applied, so getSnippet returns the
		// snippet itself.
		com.google.android.gms.maps.model.Marker marker = getMap().addMarker(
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

		return new GoogleMapMarker(marker);
	}

	
	/**
	 * Wraps a Google marker, copying positions one to one in both directions.
	 */
	class GoogleMapMarker implements Marker {
		com.google.android.gms.maps.model.Marker m;

		public GoogleMapMarker(com.google.android.gms.maps.model.Marker m) {
			this.m = m;
		}

		@Override
		public LatLng getPosition() {
			return fromGoogleLatLng(m.getPosition());
		}
		
		@Override
		public void setPosition(LatLng position) {
			m.setPosition(toGoogleLatLng(position));
		}

		@Override
		public String getSnippet() {
			return m.getSnippet();
		}
	}

	/**
	 * Wraps a Google circle; the radius keeps its fraction, so setRadius(8.9) stores 8.9.
	 */
	class GoogleMapCircle implements Circle {
		com.google.android.gms.maps.model.Circle m;

		public GoogleMapCircle(com.google.android.gms.maps.model.Circle m) {
			this.m = m;
		}

		@Override
		public LatLng getCenter() {
			return fromGoogleLatLng(m.getCenter());
		}

		@Override
		public void setCenter(LatLng center) {
			m.setCenter(toGoogleLatLng(center));
		}

		@Override
		public double getRadius() {
			return m.getRadius();
		}

		@Override
		public void setRadius(double radius) {
			m.setRadius(radius);
		}
	}

	@Override
	public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
		// Runs only while this fragment is the info-window click listener, which getInfoWindow
		// sets when hasImage is true.
		startActivity(new Intent(getActivity(), LocateImageActivity.class));
	}

	@Override
	public LatLngBounds extendLatLngBounds(LatLngBounds[] bounds) {
		// Every corner of every input goes into one builder; bounds NE(2,2)/SW(0,0) and
		// NE(5,1)/SW(3,-1) give NE(5,2) and SW(0,-1).
		com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();

		for (LatLngBounds latLngBounds : bounds) {
			builder
			.include(toGoogleLatLng(latLngBounds.northeast))
			.include(toGoogleLatLng(latLngBounds.southwest));
		}
		
		com.google.android.gms.maps.model.LatLngBounds extendedBounds = builder.build();
		return new LatLngBounds(fromGoogleLatLng(extendedBounds.northeast), fromGoogleLatLng(extendedBounds.southwest));
	}
	
	/**
	 * Copies latitude and longitude unchanged, as does fromGoogleLatLng below.
	 */
	static com.google.android.gms.maps.model.LatLng toGoogleLatLng(LatLng latLng) {
		return new com.google.android.gms.maps.model.LatLng(latLng.latitude, latLng.longitude);
	}
	
	static LatLng fromGoogleLatLng(com.google.android.gms.maps.model.LatLng latLng) {
		return new LatLng(latLng.latitude, latLng.longitude);
	}
}
