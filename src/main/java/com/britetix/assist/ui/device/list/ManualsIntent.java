/*
 * Device list action that opens the chosen device's manual. It builds a URL from the device's
 * manual string, then starts the activity's PDF controller with the device name as title.
 */
package com.britetix.assist.ui.device.list;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.util.IO;
import com.britetix.assist.util.Maybe;

import java.net.URL;

public class ManualsIntent extends DeviceIntent
{
	@Override
	public void perform(BritetixDevices device, final DeviceListActivity activity) {
		final Maybe<URL> url = IO.tryCreateUrl(activity.getString(device.resManualUrl()));
		activity.pdfTaskController().start(activity.getString(device.resDeviceName()), url.value());
	}
}
