// Stand-in for the Baidu map SDK, whose renderer can't be had here.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A circle on the map. It remembers the options it was added with; centre and radius can move. */
public final class Circle extends Overlay {
    private final CircleOptions options;
    private LatLng center;
    private int radius;

    Circle(CircleOptions options) {
        this.options = options;
        center = options.getCenter();
        radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /** The options the circle was added with. */
    public CircleOptions getOptions() {
        return options;
    }
}
