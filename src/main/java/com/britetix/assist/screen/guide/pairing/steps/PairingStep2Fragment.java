/*
 * Finds the headset by Bluetooth discovery and pairs with it. While the page is visible, it holds
 * a wake lock and matches each found device name against the names listed for the device type.
 * Discovery restarts until 30 seconds have passed. A match stores the address and starts a
 * background thread that unbonds, then bonds. It waits for a bonded status from HeadsetStatus and
 * retries the bond once. Success or failure, claimed only once through finishPairing, adds the
 * matching pages on the UI thread and advances. Hiding the page releases the lock, unregisters the
 * receiver and cancels the thread.
 */
package com.britetix.assist.screen.guide.pairing.steps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.britetix.assist.screen.guide.GuideFragmentActivity;
import com.britetix.assist.screen.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.Devices;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.britetix.assist.diagnostics.AppLog;

public class PairingStep2Fragment extends PairingFragment implements HeadsetStatus.HeadsetStatusListener {
    /**
     * 1000 * 30 ms = 30000 ms, the whole search budget counted from mStartTime, not the length of
     * one discovery run.
     */
    private static final long SEARCH_DELAY = 1000 * 30L;
    /**
     * Volatile because it is written from the receiver and failure paths and read again when the
     * page is next shown.
     */
    private volatile boolean found = false;
    /**
     * Makes the show and hide work run once per transition, so the wake lock is never acquired
     * twice or released when not held.
     */
    private volatile boolean wasVisible = false;
    private PowerManager.WakeLock lock;
    private Context mContext;
    private StatusReceiver mStatusReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    private String mAddress;
    /**
     * On hide this is cancelled and set to null. A cancelled task that finds it still null drops
     * the HeadsetStatus listener; a task replaced by a newer one leaves the listener for its
     * successor.
     */
    private volatile ThreadPairingRunnable mPairingRunnable = null;
    private long mStartTime = 0;
    /**
     * Claimed by finishPairing, so exactly one of success or failure runs for each pairing
     * attempt.
     */
    private boolean mPairingInProgress = false;
    /**
     * While false, the pairing task sends an unbond command and waits 5 seconds before bonding.
     */
    private boolean alreadyUnBonded = false;


    /**
     * Cancellation is only a flag checked after each sleep; the thread is not interrupted, so a
     * cancelled task still sleeps out its current wait.
     */
    abstract class ThreadPairingRunnable implements Runnable {
        private volatile boolean mCancelled = false;

        public void cancelPairing() {
            mCancelled = true;
        }

        boolean isPairingCancelled() {
            AppLog.msg("PairingState:" + (mCancelled ? "CANCELLED" : "Still running"));
            return mCancelled;
        }
    }

    /**
     * Starts searching or pairing when the page becomes visible and stops it when hidden
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!wasVisible) {
                wasVisible = true;
                // Kept so the receiver is unregistered with the same context it was registered
                // with.
                mContext = getActivity();
                mStartTime = System.currentTimeMillis();
                PowerManager powManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                // Keeps the screen on, and turns it on, for the whole search and pairing; it is
                // released when the page is hidden.
                lock = powManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getCanonicalName());
                lock.acquire();
                // A device found on an earlier showing skips discovery and pairs again with the
                // stored mAddress.
                if (found) {
                    onPairingStart();
                } else {
                    // The receiver is registered and discovery started on each showing until a
                    // device is found.
                    registerBroadcastReceiver();
                    if (mBluetoothAdapter == null) {
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    }
                    // Results arrive in StatusReceiver as ACTION_FOUND broadcasts.
                    mBluetoothAdapter.startDiscovery();
                }
            }
        } else {
            if (wasVisible) {
                wasVisible = false;
                // The receiver may already be gone because processDevice unregisters it on a
                // match, so the exception is only logged.
                try {
                    mContext.unregisterReceiver(mStatusReceiver);
                } catch (IllegalArgumentException e) {
                    AppLog.msg("Not registered", mStatusReceiver);
                }
                lock.release();
                // The task stops after its current sleep; clearing the field lets it know no newer
                // task needs the listener.
                if (mPairingRunnable != null) {
                    mPairingRunnable.cancelPairing();
                    mPairingRunnable = null;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Runs the hide path so the wake lock and receiver are not left held after the fragment
        // goes away.
        if (wasVisible) {
            setUserVisibleHint(false);
        }
        HeadsetStatus.getInstance().unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Synchronized so the status callback and the pairing thread cannot both claim the attempt:
     * only the first caller after onPairingStart gets true.
     */
    private synchronized boolean finishPairing() {
        if (mPairingInProgress) {
            mPairingInProgress = false;
            return true;
        }
        return false;
    }

    /**
     * Handles headset status updates
     *
     * @param type of command
     * @param data from device
     */
    @Override
    public void onReceive(int type, String data) {
        switch (type) {
        case 3001:
            // A bonded status after a timeout has claimed the attempt is ignored.
            if ("bonded".equals(data) && finishPairing()) {
                onSuccess();
            }
            break;
        }
    }

    @Override
    protected int getGuideText() {
        // Device types not listed keep this default text.
        int id = R.string.pairing_text_s2_s;
        switch (getDeviceType()) {
        case CLASSIC:
        case MINI:
        case HELENA:
        case STORM:
        case CHARLIE:
        case STEALTH:
        case STYLE:
            id = R.string.pairing_text_s2_h;
            break;
        }
        return id;
    }

    @Override
    protected String getHtml() {
        switch (getDeviceType()) {
        case CLASSIC:
            return "file:///android_asset/html/html/animations/Classic/headset_connecting/headset_connecting.html";
        case MINI:
            return "file:///android_asset/html/html/animations/Mini/Mini_connecting/Mini_connecting.html";
        case STYLE:
            return "file:///android_asset/html/html/animations/Style/headset_connecting_B/headset_connecting_B.html";
        case STEALTH:
            return "file:///android_asset/html/html/animations/Stealth/Sophia_connecting/Sophia_connecting.html";
        case STORM:
            return "file:///android_asset/html/html/animations/Storm/Storm_connecting/Storm_connecting.html";
        case CHARLIE:
            return "file:///android_asset/html/html/animations/Boost/Boost_connecting/Boost_connecting.html";
        }
        return "";
    }

    @Override
    protected int getImageResource() {
        switch (getDeviceType()) {
        case HELENA:
            return com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_search_space_horizontal;
        default:
            return super.getImageResource();
        }
    }

    /**
     * Each device type maps to a fixed Devices entry; an unknown type gets an empty array, so no
     * device name is accepted.
     */
    private String[] getAcceptableNames() {
        switch (getDeviceType()) {
        case CLASSIC:
            return Devices.getDevice(5).bluetooth_names;
        case MINI:
            return Devices.getDevice(6).bluetooth_names;
        case HELENA:
            return Devices.getDevice(11).bluetooth_names;
        case STORM:
            return Devices.getDevice(7).bluetooth_names;
        case CHARLIE:
            return Devices.getDevice(10).bluetooth_names;
        case STYLE:
            return Devices.getDevice(1).bluetooth_names;
        case STEALTH:
            return Devices.getDevice(8).bluetooth_names;
        }
        return new String[0];
    }

    private void handleFoundDevice(BluetoothDevice device) {
        if (device.getName() != null) {
            AppLog.msg("DEVICE: " + device.getName());
            boolean accepted_name = false;
            for (String accepted_bluetooth_name : getAcceptableNames()) {
                // Case-insensitive substring test; for example the name "My Headset X100" is
                // accepted by a listed name "x100".
                if (device.getName().toLowerCase().contains(accepted_bluetooth_name.toLowerCase())) {
                    accepted_name = true;
                    break;
                }
            }
            if (accepted_name) {
                AppLog.msg("Found", device.getAddress());
                processDevice(device.getAddress(), device.getName());
            }
        } else {
            AppLog.msg("DEVICE: <NULL>");
        }
    }

    /**
     * The found check makes repeated broadcasts, for the same or another matching device, start
     * pairing only once.
     */
    private void processDevice(String address, String name) {
        if (!found) {
            found = true;
            AppLog.msg("Found device: " + name + "(" + address + ")");
            mAddress = address;
            try {
                // Unregistering stops further found events and discovery restarts while pairing
                // runs.
                mContext.unregisterReceiver(mStatusReceiver);
            } catch (IllegalArgumentException e) {
                AppLog.msg("Not registered", mStatusReceiver);
            }
            onPairingStart();
        }
    }

    private void onPairingStart() {
        // Set before the thread starts so a bonded status is accepted from the first moment.
        mPairingInProgress = true;
        mPairingRunnable = new ThreadPairingRunnable() {
            public void run() {
                if (!alreadyUnBonded) {
                    AppLog.msg("Un bonding");
                    BritetixServiceUtils.set("command_unbond", mAddress);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isPairingCancelled()) {
                        return;
                    }
                }
                AppLog.msg("Bonding");
                // The listener is registered before the bond command so an early bonded status is
                // not missed.
                HeadsetStatus.getInstance().registerListener(PairingStep2Fragment.this);
                BritetixServiceUtils.set("command_bond", mAddress);
                try {
                    // Worst case the task waits 5 + 30 + 30 = 65 seconds before reporting failure.
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isPairingCancelled()) {
                    if (mPairingRunnable == null) {
                        HeadsetStatus.getInstance().unregisterListener(PairingStep2Fragment.this);
                    }
                } else {
                    AppLog.msg("Still bonding???");
                    // False here means a bonded status already claimed the attempt, so no second
                    // bond is sent.
                    if (mPairingInProgress) {
                        BritetixServiceUtils.set("command_bond", mAddress);
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (isPairingCancelled()) {
                            if (mPairingRunnable == null) {
                                HeadsetStatus.getInstance().unregisterListener(PairingStep2Fragment.this);
                            }
                        } else {
                            AppLog.msg("It seems we have failed");
                            // Failure is reported only if no late bonded status claimed the
                            // attempt first.
                            if (finishPairing()) {
                                onFailure();
                            }
                        }
                    }
                }
            }
        };
        Thread t = new Thread(mPairingRunnable);
        t.start();
    }

    private void onSuccess() {
        AppLog.msg("Pairing success");
        HeadsetStatus.getInstance().unregisterListener(PairingStep2Fragment.this);
        try {
            // Page changes are posted to the UI thread; a null activity throws inside this try and
            // is only logged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (getDeviceType()) {
                    case HELENA:
                        // HELENA gets result 1 and skips the step 3 and 4 success pages; the blank
                        // page then finishes the activity.
                        getActivity().setResult(1);
                        break;
                    default:
                        ((GuideFragmentActivity)getActivity()).addNewFragment(new PairingStep3SuccessFragment());
                        ((GuideFragmentActivity)getActivity()).addNewFragment(new PairingStep4SuccessFragment());
                    }
                    ((GuideFragmentActivity)getActivity()).addNewFragment(new PairingBlankFragment());
                    nextPage();
                }
            });
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            AppLog.msg("Activity left us???");
        }
    }

    private void onFailure() {
        // Resetting found makes the next showing search again instead of reusing mAddress.
        found = false;
        alreadyUnBonded = false;
        AppLog.msg("Pairing failure");
        HeadsetStatus.getInstance().unregisterListener(PairingStep2Fragment.this);
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((GuideFragmentActivity)getActivity()).addNewFragment(new PairingStep3FailedFragment());
                    nextPage();
                }
            });
        } catch (NullPointerException npe) {
            AppLog.msg("Activity left us???");
        }
    }

    /**
     * ACL connected is handled like a found device, so a headset that connects without being
     * discovered is still matched; the other actions fall through to default.
     */
    private void registerBroadcastReceiver() {
        mStatusReceiver = new StatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mStatusReceiver, filter);
    }

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
            case BluetoothDevice.ACTION_FOUND:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                handleFoundDevice(device);
                break;

            // For example, a run ending 12 s after mStartTime leaves 18 s, so discovery restarts;
            // one ending at 36 s reports failure.
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                if (!found) {
                    AppLog.msg("Left till stop:", mStartTime + SEARCH_DELAY - System.currentTimeMillis());
                    if (mStartTime + SEARCH_DELAY < System.currentTimeMillis()) {
                        // This path does not go through finishPairing, because no pairing attempt
                        // exists yet.
                        onFailure();
                    } else {
                        BluetoothAdapter.getDefaultAdapter().startDiscovery();
                    }
                }
                break;

            default:
                break;
            }
        }
    }
}
