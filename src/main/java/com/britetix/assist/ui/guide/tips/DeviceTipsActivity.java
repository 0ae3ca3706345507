/*
 * Hosts the tip fragment of the currently connected device and closes itself once the primary
 * connection is reported as anything but connected. setUpViews looks up the device from the stored
 * device id and puts that device's single tip fragment into the pager. The headset status listener
 * is registered in onResume and removed in onPause, so connection updates only close the screen
 * while it is in the foreground. onReceive may arrive off the UI thread, so it posts its check to
 * the UI thread before calling finish.
 */
package com.britetix.assist.ui.guide.tips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.britetix.assist.app.ScreenId;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.guide.GuideFragment;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public final class DeviceTipsActivity extends GuideFragmentActivity implements DeviceTipFragment.DeviceTipFragmentClient, HeadsetStatus.HeadsetStatusListener {

    public static void startForResult(Activity context, BritetixDevices device) {
        final Intent intent = new Intent(context.getApplicationContext(), DeviceTipsActivity.class);
        intent.putExtra("guide_id", device.resDeviceName());
        // Request code 1 identifies this guide in the caller's onActivityResult.
        context.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HeadsetStatus.getInstance().unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HeadsetStatus.getInstance().registerListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected ScreenId setUpViews() {
        final List<GuideFragment> frags = new ArrayList<>();

        final BritetixDevices device = currentDevice();
        // Devices without tips leave the pager as set up by the superclass.
        if (device.hasDeviceTips()) {
            frags.add(device.deviceTipsCapability().deviceTipFragment());
            mPairingPagerAdapter.replaceFragments(frags);
        }

        return ScreenId.DEVICE_TIPS;
    }

    @Override
    public void setActionBarTitle(final int string) {
        super.setActionBarTitle(string);
    }

    @Override
    public void onReceive(final int type, final String value) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (type == ServiceModule.TYPE_CONNECTION_PRIMARY) {
                    // Any value other than exactly "connected", including null, ends the guide.
                    // Events of other types are ignored.
                    if (!"connected".equals(value)) {
                        finish();
                    }
                }
            }
        });
    }

    private BritetixDevices currentDevice() {
        // Falls back to -1 when no device id is stored, so the lookup then receives the string
        // "-1".
        return BritetixDevices.tryObtainFromNumericId(Integer.toString(Preferences.getInt("connected_device_id", -1)));
    }
}
