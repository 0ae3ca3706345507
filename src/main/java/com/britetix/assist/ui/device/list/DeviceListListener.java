/*
 * Host callbacks for a device type tapped in the type list, or a device tapped in a device list.
 */
package com.britetix.assist.ui.device.list;

import com.britetix.assist.devices.BritetixDevices;

public interface DeviceListListener
{
	void deviceTypeSelected(DeviceType item);

	void deviceSelected(BritetixDevices device);
}
