// Stand-in for the Baidu map SDK, whose renderer can't be had here.
package com.baidu.mapapi.map;

/** A point of interest on the map. The stand-in has none, so nothing makes one. */
public final class MapPoi {

    private MapPoi() {
    }
}
