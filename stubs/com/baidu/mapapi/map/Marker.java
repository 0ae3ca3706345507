// Stand-in for the Baidu map SDK, whose renderer can't be had here.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A marker on the map. It remembers the options it was added with; its position can move. */
public final class Marker extends Overlay {
    private final MarkerOptions options;
    private LatLng position;

    Marker(MarkerOptions options) {
        this.options = options;
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return options.getTitle();
    }

    /** The options the marker was added with. */
    public MarkerOptions getOptions() {
        return options;
    }
}
