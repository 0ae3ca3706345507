// Stand-in for the Google Maps SDK (play-services-maps), whose renderer can't be had here.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map. It remembers the options it was added with; its position can move. */
public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private LatLng position;

    /** Made by GoogleMap.addMarker, which passes the map's list of markers. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** The options the marker was added with. */
    public MarkerOptions getOptions() {
        return options;
    }

    public void remove() {
        owner.remove(this);
    }
}
