package com.britetix.assist.devices.capabilities;

/**
 * Does the headset have settings for adjusting call equalizer settings?
 */
public interface CallEqualizerCapability {
}
