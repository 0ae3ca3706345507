/*
 * A device list row: optional icon resource, title string resource and an extra value.
 */
package com.britetix.assist.ui.device.list;

import com.britetix.assist.util.Maybe;

public interface DeviceListItem
{
	Maybe<Integer> icon();
	int title();
	Object extra();
}
