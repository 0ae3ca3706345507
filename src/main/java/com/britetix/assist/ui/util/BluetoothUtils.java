/*
 * Converts between Bluetooth addresses and colon-free serial strings, and looks up a remote
 * device's name from its address through the default adapter. Both converters call validateInput
 * first, so null or empty input throws IllegalArgumentException.
 */
package com.britetix.assist.ui.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.util.Maybe;

public final class BluetoothUtils {

	private static final String TAG = "BluetoothUtils";

	public static Maybe<String> tryLookupBluetoothNameFromAddress(String address) {

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		String btName = null;
		// With no adapter or no address the lookup is skipped, and the result wraps null.
		if (btAdapter != null && address != null) {
			BluetoothDevice btDevice = null;
			try {
				Logg.d(TAG, "Trying to resolve BT address " + address + " to device");
				// getRemoteDevice throws IllegalArgumentException for a malformed address; it is
				// logged below and btDevice stays null.
				btDevice = btAdapter.getRemoteDevice(address);
			}
			catch (IllegalArgumentException ignored) {
				Logg.w(TAG, "Unable to resolve BT address " + address + " to device");
			}
			if (btDevice != null) {
				btName = btDevice.getName();
				Logg.d(TAG, "Resolved BT address " + address + " to device with BT name: " + btName);
			}
		}
		return new Maybe<String>(btName);
	}

    public static String bluetoothAddressToSerial(String address) throws IllegalArgumentException
    {
        validateInput(address);
        // For example, 00:11:22:33:44:55 becomes 001122334455.
        return address.replace(":","");
    }

    public static String serialToBluetoothAddress(String serial) throws IllegalArgumentException
    {
        validateInput(serial);
        // Each pair of characters gets a leading colon and then the first colon is dropped:
        // 001122334455 becomes :00:11:22:33:44:55, then 00:11:22:33:44:55.
        return serial.replaceAll("..", ":$0").replaceFirst(":", "");
    }

    private static void validateInput(String serial) {
        if (serial == null || serial.isEmpty()) {
            throw new IllegalArgumentException("serial == null");
        }
        if (serial.isEmpty()) {
            throw new IllegalArgumentException("serial is empty");
        }
    }
}
