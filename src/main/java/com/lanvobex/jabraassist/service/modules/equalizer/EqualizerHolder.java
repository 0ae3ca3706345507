package com.lanvobex.jabraassist.service.modules.equalizer;

import com.cylarex.jabraservice.EqualizerParameters;
import com.cylarex.jabraservice.Headset;

import java.io.Serializable;

/**
 * Helper class used for transferring EqualizerParameters and Headset objects together.
 */
public class EqualizerHolder implements Serializable {

    /**
     * Both references are stored as passed, with no null check; EqualizerModule accepts a null
     * equalizerParameters here and then broadcasts null.
     */
    private final EqualizerParameters equalizerParameters;
    private final Headset headset;

    /**
     * Public constructor, creates a new instance containing the passed parameters.
     * 
     * @param equalizerParameters the EqualizerParameters object to store
     * @param headset the Headset object to store
     */
    public EqualizerHolder(EqualizerParameters equalizerParameters, Headset headset) {
        this.equalizerParameters = equalizerParameters;
        this.headset = headset;
    }

    /**
     * Static factory that does the same as the constructor and adds no validation or defaults.
     */
    public static EqualizerHolder createHolder(EqualizerParameters equalizerParameters,
            Headset headset) {
        return new EqualizerHolder(equalizerParameters, headset);
    }

    /**
     * Gets the stored EqualizerParameters object.
     * 
     * @return the stored EqualizerParameters object
     */
    public EqualizerParameters getEqualizerParameters() {
        return equalizerParameters;
    }

    /**
     * Gets the stored Headset object.
     * 
     * @return the stored Headset object
     */
    public Headset getHeadset() {
        return headset;
    }

}
