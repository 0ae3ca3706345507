/*
 * Shared base that stores map-ready callbacks; subclasses invoke them all once their map has
 * loaded.
 */
package com.britetix.assist.ui.locate.maps;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public abstract class MapFragment extends Fragment implements MapInterface {
    ArrayList<OnMapReadyCallback> onMapReadyCallbacks = new ArrayList<>();

        @Override
        public void setOnMapReadyCallback(OnMapReadyCallback cb) {
            onMapReadyCallbacks.add(cb);
        }
}
