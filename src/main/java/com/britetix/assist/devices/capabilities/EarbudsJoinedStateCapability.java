/*
 * Marker interface with no methods; a device opts in only by implementing it.
 */
package com.britetix.assist.devices.capabilities;

public interface EarbudsJoinedStateCapability {
}
