package com.britetix.assist.devices.capabilities;

/**
 * Does the headset have settings for adjusting music equalizer settings?
 */
public interface MusicEqualizerCapability {
}
