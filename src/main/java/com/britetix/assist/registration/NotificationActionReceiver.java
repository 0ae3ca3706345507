/*
 * Handles broadcasts fired from notifications, dispatching on the intent action. The
 * permanent-notification action opens the call equalizer, the music equalizer or the main screen,
 * depending on the audio mode and the connected device. The registration dismiss action cancels
 * the notification whose id travels in the intent. The rate action marks the product as rated in
 * preferences and opens a feedback page in a browser, using the extras that
 * RateProductNotification puts on its intent.
 */
package com.britetix.assist.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.britetix.assist.devices.HeadsetIdentity;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.rateproduct.RateProductNotification;
import com.britetix.assist.rateproduct.RatedProduct;
import com.britetix.assist.rateproduct.RatedProductRepo;
import com.britetix.assist.rateproduct.RatedProductRepoImpl;
import com.britetix.assist.ui.equalizer.CallEqualizerActivity;
import com.britetix.assist.ui.equalizer.MusicEqualizerActivity;
import com.britetix.assist.ui.start.MainActivity;
import com.britetix.assist.ui.util.UrlUtils;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

/**
 * Receiver for actions triggered from notifications: opening the matching screen from the permanent notification,
 * dismissing the product registration notification and opening the product feedback page.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    /**
     * These action strings must match the ones set on the PendingIntents that target this
     * receiver.
     */
    public static final String ACTION_HANDLE_PERMANENT_NOTIFICATION = "ACTION_HANDLE_PERMANENT_NOTIFICATION";
    public static final String ACTION_RATE_PRODUCT = "ACTION_RATE_PRODUCT";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Any action not listed here is ignored.
        switch (action) {
            case ACTION_HANDLE_PERMANENT_NOTIFICATION:
                navigateToCorrectActivity(context);
                break;
            case ProductRegistrationNotification.ACTION_PRODUCT_REGISTRATION_DISMISS:
                dismissProductRegistrationNotification(context, intent);
                break;
            case ACTION_RATE_PRODUCT:
                HeadsetIdentity headsetIdentity = intent.getParcelableExtra(RateProductNotification.ARG_HEADSET_IDENTITY);
                // A missing pid yields 0. The rated-product repository returns null for 0, so
                // nothing is marked as rated.
                int numericPid = intent.getIntExtra(RateProductNotification.ARG_HEADSET_PID, 0);
                // Without an identity, neither the rated flag nor the feedback page is touched.
                if (headsetIdentity != null) {
                    // The product is marked rated before the page opens. The scheduler's isRated
                    // check then stops further prompts even if the user never uses the page.
                    markProductRated(numericPid);
                    startRateProductActivity(context, numericPid, headsetIdentity);
                }
                break;
        }
    }

    private void startRateProductActivity(Context context, int numericPid, HeadsetIdentity headsetIdentity) {
        // The sku stays empty unless the pid maps to a known device that reports a real pid.
        Maybe<Integer> sku = new Maybe<>();

        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(numericPid);

        if (device != null && device.device().isRealPid()) sku = new Maybe<>(numericPid);

        Maybe<String> fwVersion = new Maybe<>(headsetIdentity.mVersion);
        Maybe<String> serialNumber = new Maybe<>(headsetIdentity.mCleanSerial);
        Maybe<String> skuString = new Maybe<>(headsetIdentity.mSku);
        Maybe<String> variantType = new Maybe<>(headsetIdentity.mVariantType);
        String attributes = "";

        // The attributes stay an empty string when no device matches the pid.
        if (device != null) attributes = device.getDeviceName();

        // Registration state is looked up by raw serial. The preference repository returns a
        // default, unregistered product when nothing is stored.
        Product product = new PreferenceProductRepository().getProduct(headsetIdentity.mRawSerial);

        context.startActivity(
            UrlUtils.createBrowserIntent(
                UrlUtils.getBritetixProductFeedbackUrl(
                    sku,
                    fwVersion,
                    serialNumber,
                    skuString,
                    variantType,
                    attributes,
                    product != null && product.isRegistered()
                )
            )
        );
    }

    /**
     * Loading through a new repository also stamps a first-connect time if none was stored. The
     * record is then written back with rated set to true.
     */
    private void markProductRated(int numericPid) {
        RatedProductRepo ratedProductRepo = new RatedProductRepoImpl();
        RatedProduct product = ratedProductRepo.getProduct(numericPid);
        if (product != null) {
            product.setRated(true);
            ratedProductRepo.saveProduct(product, numericPid);
        }
    }

    private void dismissProductRegistrationNotification(Context context, Intent intent) {
        // Without the extra nothing is cancelled, so a default id of 0 is never passed to cancel.
        if (intent.hasExtra(ProductRegistrationNotification.INTENT_KEY_NOTIFICATION_ID)) {
            ProductRegistrationNotification.dismissNotification(context, intent.getIntExtra(ProductRegistrationNotification.INTENT_KEY_NOTIFICATION_ID, 0));
        }
    }

    /**
     * The call equalizer wins when a call is active, and the music equalizer is checked next. For
     * example, music playing on a connected headset that has a music equalizer, with no call in
     * progress, opens the music equalizer; with neither condition met, the main screen opens.
     */
    private void navigateToCorrectActivity(Context context) {
        if (shouldGotoCallEq(context)) {
            startActivity(context, CallEqualizerActivity.class);
        } else if (shouldGoToMusicEq(context)) {
            startActivity(context, MusicEqualizerActivity.class);
        } else {
            startActivity(context, MainActivity.class);
        }
    }

    private void startActivity(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        // A receiver's context is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from such a context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private boolean shouldGoToMusicEq(Context context) {
        return isMusicActive(context) &&
                HeadsetStatus.getInstance().isConnected() &&
                connectedDevice().hasMusicEqualizer();
    }

    private boolean shouldGotoCallEq(Context context) {
        return isCallActive(context) &&
                HeadsetStatus.getInstance().isConnected() &&
                connectedDevice().hasCallEqualizer();
    }

    /**
     * Reads the stored connected device id, defaulting to -1, and falls back to NONE. The
     * equalizer checks therefore never call methods on null.
     */
    private BritetixDevices connectedDevice() {
        final int id = Preferences.getInt("connected_device_id", -1);
        BritetixDevices connected = BritetixDevices.tryObtainFromNumericId(id);
        if (connected == null) {
            connected = BritetixDevices.NONE;
        }
        return connected;
    }

    private boolean isCallActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts as a call, so MODE_IN_COMMUNICATION does not open the call
        // equalizer.
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    private boolean isMusicActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMusicActive();
    }
}
