// Stand-in for the Google Maps SDK (play-services-maps), whose renderer can't be had here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** The stand-in needs no set-up, so this does nothing. */
    public static void initialize(Context context) {
    }
}
