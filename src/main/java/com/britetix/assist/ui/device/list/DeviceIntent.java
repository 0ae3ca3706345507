/*
 * Serializable action run on the device a user picks, carried to the list screen as an Intent
 * extra.
 */
package com.britetix.assist.ui.device.list;

import com.britetix.assist.devices.BritetixDevices;

import java.io.Serializable;

public abstract class DeviceIntent implements Serializable{
	public abstract void perform(BritetixDevices device, DeviceListActivity activity);
}
