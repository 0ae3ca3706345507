/*
 * Device categories shown as menu rows, each carrying a title string and a tile image resource.
 * menuList returns every category except NONE, in declaration order.
 */
package com.britetix.assist.ui.device.list;

import com.britetix.assist.ui.assistsupport.Highlightable;
import com.britetix.assist.ui.assistsupport.MenuItem;
import com.lanvobex.jabraassist.R;

import java.util.ArrayList;
import java.util.List;

public enum DeviceType implements MenuItem {

	/**
	 * NONE has no title or image and is left out of menuList.
	 */
	NONE(0, 0),
	MONO_EARPIECE(R.string.supported_devices_mono_earpiece, R.drawable.tile_device_type_earpiece_mono),
	NECKBANDS(R.string.supported_devices_neckbands, R.drawable.tile_device_type_neckband),
	SPEAKERPHONE(R.string.supported_devices_speakerphones, R.drawable.tile_device_type_speakerphone);

	private int title;
	private int leftImageResourceId;

	DeviceType(int title, int leftImageResourceId)
	{
		this.title = title;
		this.leftImageResourceId = leftImageResourceId;
	}
	@Override public int getTitle() {
		return title;
	}

	@Override public int getLeftImageResourceId() {
		return leftImageResourceId;
	}

	public static List<MenuItem> menuList()
	{
		List<MenuItem> result = new ArrayList<>();

		// Follows declaration order, so the menu shows the types in the order they are declared.
		for (DeviceType item : DeviceType.values())
			if (item != NONE)
				result.add(item);

		return result;
	}

	@Override
	public Highlightable getHighlightable() {
		return null;
	}

	@Override
	public int getRightImageResourceId()
	{
		// Type rows show R.drawable.next on the right, while device rows show an external cue.
		return R.drawable.next;
	}

}
