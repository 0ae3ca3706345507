/*
 * Shows the connected headset's header image and a battery bar whose fill and color follow the
 * device's thresholds. updateDeviceDetails loads the image resources and thresholds for a device
 * id, then replays the last stored level through updateBatteryLevel so the bar is recolored
 * against the new thresholds. updateBatteryLevel looks the device up again from the stored
 * preference id rather than from the id last passed in, and it shows the bar only when that device
 * reports battery and the level is above zero.
 */
package com.britetix.assist.ui.start;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.util.ViewUtils;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

public class ConnectedView extends LinearLayout {
    /**
     * Last level passed to updateBatteryLevel, kept even when the bar is hidden so
     * updateDeviceDetails can reapply it.
     */
    private int lastBatteryLevel = 0;
    /**
     * Color thresholds in percent; both start at 0 and are replaced only when a device with a
     * battery level is set, otherwise they keep whatever was set before.
     */
    private int redWhenThisPercentageOrBelow = 0;
    private int greenWhenThisPerentageOrAbove = 0;


    public ConnectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateBatteryLevel(int batteryLevel) {
        BritetixDevices device = currentDevice();
        boolean hasDeviceBatteryLevel = device != null && device.hasBatteryLevel();

        lastBatteryLevel = batteryLevel;

        // A level of 0 or below counts as no reading; INVISIBLE rather than GONE keeps the bar's
        // space in the layout.
        final boolean deviceHasBatteryLevel = hasDeviceBatteryLevel && batteryLevel > 0;
        final int deviceConnectionVisibility = deviceHasBatteryLevel ? View.VISIBLE : View.INVISIBLE;

        if(deviceConnectionVisibility == View.VISIBLE) {
            ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);

            if(batteryLevel > 0) {
                progressBar.setProgress(batteryLevel);
                // E.g. with red 20 and green 50, level 15 is red, 30 stays yellow and 80 is green;
                // with both thresholds still 0, any positive level is green.
                int drawableResourceId = R.drawable.battery_bar_yellow; // default
                if(batteryLevel <= redWhenThisPercentageOrBelow) {
                    drawableResourceId = R.drawable.battery_bar_red;
                } else if(batteryLevel >= greenWhenThisPerentageOrAbove) {
                    drawableResourceId = R.drawable.battery_bar_green;
                }

                progressBar.setProgressDrawable(AppCompatResources.getDrawable(getContext(), drawableResourceId));
            }
        }

        findViewById(R.id.main_view_connected_progressbar_view).setVisibility(deviceConnectionVisibility);
    }

    public void updateDeviceDetails(int connectedDeviceId) {
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(connectedDeviceId);

        boolean hasDevice = BritetixDevices.isValid(device);
        // Resource id 0 clears the header background and the image when the id maps to no valid
        // device.
        int deviceBackgroundResId = hasDevice ? device.resDeviceBackground() : 0;
        int deviceImageResId = hasDevice ? device.resDeviceImage() : 0;

        findViewById(R.id.connected_device_header_view).setBackgroundResource(deviceBackgroundResId);
        ((ImageView) findViewById(R.id.connected_device_image)).setImageResource(deviceImageResId);

        if(hasDevice && device.hasBatteryLevel()) {
            redWhenThisPercentageOrBelow = device.batteryLevel().redWhenThisPercentageOrBelow();
            greenWhenThisPerentageOrAbove = device.batteryLevel().greenWhenThisPerentageOrAbove();
        }

        // Recolors the bar against the thresholds just loaded.
        updateBatteryLevel(lastBatteryLevel);
    }

    public void setBatteryBarNavigationCueVisibility(boolean shouldBeVisible) {
        final View batteryBarNavigationCueView = ViewUtils.findTypedViewById(this, R.id.main_view_battery_details_navigation_cue);

        if(batteryBarNavigationCueView != null) {
            batteryBarNavigationCueView.setVisibility(
                    shouldBeVisible ? View.VISIBLE : View.GONE);
        }
    }

    public int lastBatteryLevel() {
        return lastBatteryLevel;
    }


    private BritetixDevices currentDevice() {
        // -1 is used when no id is stored; the int is turned into a string for the string overload
        // of the lookup.
        int deviceId = Preferences.getInt("connected_device_id", -1);
        return BritetixDevices.tryObtainFromNumericId(Integer.toString(deviceId));
    }
}
