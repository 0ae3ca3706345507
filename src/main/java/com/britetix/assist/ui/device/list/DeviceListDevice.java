/*
 * Wraps one BritetixDevices value as a row for both the RecyclerView list and the menu list
 * adapter, exposing its name resource as title and its icon resource as an optional icon. The
 * static factories scan the enum constants, drop those BritetixDevices.isValid rejects, and wrap
 * the rest. devicesOfType also filters by DeviceType and sorts the rows by their localized names.
 */
package com.britetix.assist.ui.device.list;

import android.content.Context;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.assistsupport.Highlightable;
import com.britetix.assist.ui.assistsupport.MenuItem;
import com.britetix.assist.util.Func1;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.Predicate;
import com.britetix.assist.util.collections.Iterate;
import com.lanvobex.jabraassist.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class DeviceListDevice implements DeviceListItem, MenuItem {
	public DeviceListDevice(BritetixDevices device) {
		this.device = device;
		// Resource ids of zero or below are replaced by null before wrapping, so such devices
		// carry no icon.
		this.icon = new Maybe<Integer>(device.resDeviceIcon() > 0 ? device.resDeviceIcon() : null);
		this.title = device.resDeviceName();
	}

	private final BritetixDevices device;
	private final Maybe<Integer> icon;
	private final int title;
	
	@Override
	public Maybe<Integer> icon() {
		return icon;
	}

	@Override
	public int title() {
		return title;
	}
	
	public BritetixDevices device()
	{
		return device;
	}

	/**
	 * Every valid BritetixDevices constant, in enum order, wrapped as a list row.
	 */
	public static List<DeviceListItem> devices(Context ctx)
	{
		return Iterate.listFrom(Iterate.collect(Iterate.select(Iterate.iterableFrom(BritetixDevices.class), new Predicate<BritetixDevices>() {
			@Override public boolean check(BritetixDevices dev) {
				return BritetixDevices.isValid(dev);
			}
		}), new Func1<DeviceListItem, BritetixDevices>() {
			@Override public DeviceListDevice invoke(BritetixDevices dev) {
				return new DeviceListDevice(dev);
			}
		}));
	}

	public static List<MenuItem> devicesOfType(final Context context, final DeviceType deviceType)
	{
		// Keeps only valid devices whose deviceType matches the requested one, so a type with no
		// devices yields an empty list.
		List<MenuItem> filteredList = Iterate.listFrom(Iterate.collect(Iterate.select(Iterate.iterableFrom(BritetixDevices.class), new Predicate<BritetixDevices>() {
			@Override public boolean check(BritetixDevices dev) {
				return BritetixDevices.isValid(dev) && dev.deviceType() == deviceType;
			}
		}), new Func1<MenuItem, BritetixDevices>() {
			@Override public MenuItem invoke(BritetixDevices dev) {
				return new DeviceListDevice(dev);
			}
		}));

		// Compares the translated name text, not the resource ids, so the order follows the
		// current locale's strings. String.compareTo is case-sensitive, so uppercase letters sort
		// before lowercase.
		Collections.sort(filteredList, new Comparator<MenuItem>() {
			@Override
			public int compare(MenuItem lhs, MenuItem rhs) {
				return context.getString(lhs.getTitle()).compareTo(context.getString(rhs.getTitle()));
			}
		});

		return filteredList;
	}

	@Override
	public Object extra()
	{
		return null;
	}

	@Override
	public int getTitle()
	{
		return title();
	}

	@Override
	public int getLeftImageResourceId()
	{
		// Checks the raw resource again and returns 0 for a device without an icon, instead of
		// reading the icon Maybe.
		return device.resDeviceIcon() > 0 ? icon().value() : 0;
	}

	@Override
	public int getRightImageResourceId()
	{
		// Device rows show an external-navigation cue on the right, while DeviceType rows show
		// R.drawable.next.
		return R.drawable.cue_navigation_external;
	}

	@Override
	public Highlightable getHighlightable()
	{
		return null;
	}
}
