// Stand-in for the Google Maps SDK (play-services-maps), whose renderer can't be had here.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on the map. It remembers the options it was added with; centre and radius can move. */
public final class Circle {
    private final CircleOptions options;
    private final List<Circle> owner;
    private LatLng center;
    private double radius;

    /** Made by GoogleMap.addCircle, which passes the map's list of circles. */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.options = options;
        this.owner = owner;
        center = options.getCenter();
        radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    /** The options the circle was added with. */
    public CircleOptions getOptions() {
        return options;
    }

    public void remove() {
        owner.remove(this);
    }
}
