// Stand-in for the Baidu map SDK, whose renderer can't be had here.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {

    private SDKInitializer() {
    }

    /** The stand-in needs no set-up, so this does nothing. */
    public static void initialize(Context context) {
    }
}
