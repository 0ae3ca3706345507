// Stand-in for the Baidu map SDK, whose renderer can't be had here.
package com.baidu.mapapi.map;

import java.util.List;

/** Something on the map: a marker or a circle. */
public abstract class Overlay {
    List<Overlay> owner;

    public void remove() {
        if (owner != null) {
            owner.remove(this);
            owner = null;
        }
    }
}
