// Stand-in for the Baidu map SDK, whose renderer can't be had here.
package com.baidu.mapapi.map;

/** Options of something that BaiduMap.addOverlay puts on the map. */
public abstract class OverlayOptions {

    abstract Overlay newOverlay();
}
