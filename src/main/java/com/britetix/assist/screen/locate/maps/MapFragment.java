/*
 * Keeps the map-ready callbacks that each map fragment subclass runs when its map finishes
 * loading.
 */
package com.britetix.assist.screen.locate.maps;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public abstract class MapFragment extends Fragment implements MapInterface {
	
	ArrayList<OnMapReadyCallback> onMapReadyCallbacks = new ArrayList<OnMapReadyCallback>();

	/**
	 * A callback added twice runs twice.
	 */
	public void setOnMapReadyCallback(OnMapReadyCallback callback) {
		onMapReadyCallbacks.add(callback);
	}
	
}
