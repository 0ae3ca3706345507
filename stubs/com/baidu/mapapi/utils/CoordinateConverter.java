// Stand-in for the Baidu map SDK, whose renderer can't be had here.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * Converts coordinates into the map's coordinate system. The stand-in map treats GPS coordinates
 * and its own as identical, so convert() returns the coordinate unchanged.
 */
public class CoordinateConverter {

    public enum CoordType {
        GPS
    }

    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        return coord;
    }
}
