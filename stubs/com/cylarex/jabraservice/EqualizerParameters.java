// Stand-in client class of the companion service app (com.cylarex.jabraservice), which can't be had here.
package com.cylarex.jabraservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Band equalizer settings of a headset, sent in Bundles under
 * "com.cylarex.jabraservice.band_eq_params".
 */
public class EqualizerParameters implements Serializable {

    public float masterGain;
    public List<Parameter> parameters = new ArrayList<>();

    /** One band; ids start at 1. */
    public static class Parameter implements Serializable {
        public final byte id;
        public float gain;
        public float quality;
        public long frequency;

        public Parameter(byte id) {
            this.id = id;
        }
    }
}
