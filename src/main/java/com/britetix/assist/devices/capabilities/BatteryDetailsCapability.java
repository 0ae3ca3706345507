/*
 * Gives nominal talk, music and standby times in minutes; any of them may be an empty Maybe.
 */
package com.britetix.assist.devices.capabilities;

import com.britetix.assist.util.Maybe;

public interface BatteryDetailsCapability {
    Maybe<Integer> nominalTalkTimeMinutes();
    Maybe<Integer> nominalMusicTimeMinutes();
    Maybe<Integer> nominalStandbyTimeMinutes();
}
