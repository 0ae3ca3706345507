/*
 * Callbacks a list host gives: rewriting the rows and handling a tapped row.
 */
package com.britetix.assist.ui.device.list;

import java.util.List;

public interface DeviceListClient
{


	List<DeviceListItem> populateList(List<DeviceListItem> items);

	void onItemSelected(DeviceListItem item);
}
