/*
 * On each headset-identity update, saves the connected headset's identity and records the product
 * id for products whose isRomDevice is true. It then asks the rate-product scheduler whether to
 * prompt, passing the current time and the product's numeric id.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.Context;

import com.cylarex.jabraservice.Headset;
import com.britetix.assist.app.AssistApp;
import com.britetix.assist.devices.HeadsetIdentity;
import com.britetix.assist.devices.HeadsetIdentityRepository;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.devices.PrefsHeadsetIdentityRepository;
import com.britetix.assist.rateproduct.RateProductNotification;
import com.britetix.assist.rateproduct.RateProductPromptScheduler;
import com.britetix.assist.rateproduct.RatedProductRepoImpl;

import java.io.Serializable;

public class HeadsetIdentityModule implements ServiceModule {

    private RateProductPromptScheduler promptScheduler;

    @Override
    public void onEvent(Context context, int eventID, String extraString, boolean extraBoolean, Serializable extraObject) {
        switch (eventID) {
            case TYPE_HEADSET_IDENTITY_UPDATED:
                handleNewHeadsetIdentity(extraObject);
                break;
        }
    }

    // Stores the identity of the connected headset and schedules the rate-product prompt
    private void handleNewHeadsetIdentity(Serializable extraObject) {
        // extraObject must be a Headset or the cast throws ClassCastException; the identity is
        // saved even when the Bluetooth name matches no product.
        Headset connectedHeadset = (Headset) extraObject;
        HeadsetIdentity identity = new HeadsetIdentity(connectedHeadset);
        HeadsetIdentityRepository headsetIdentityRepository = new PrefsHeadsetIdentityRepository();
        headsetIdentityRepository.setLastConnectedIdentity(identity);

        BritetixDevices product = BritetixDevices.tryObtainFromBluetoothName(connectedHeadset.bluetoothName);

        if (product != null && product.isRomDevice()) {
            headsetIdentityRepository.setLastConnectedIdentityPID(product.numericId());
        }

        // An unmatched name skips both the product id and the prompt.
        if (product != null) {
            promptScheduler().promptIfNecessary(System.currentTimeMillis(), product.numericId(), identity, new RatedProductRepoImpl());
        }
    }

    /**
     * Created on first use and reused afterwards, so its notification helper is built only once.
     */
    private RateProductPromptScheduler promptScheduler() {
        if (promptScheduler == null) {
            promptScheduler = new RateProductPromptScheduler(new RateProductNotification(AssistApp.instance().getApplicationContext()));
        }
        return promptScheduler;
    }
}
