/*
 * Searches for nearby Bluetooth devices and pairs with the first one whose name contains one of
 * the accepted names for the current device type. Discovery broadcasts go to StatusReceiver, and a
 * match leads to onPairingStart. That method starts a worker thread which sends unbond and bond
 * commands through the service and sleeps between them. Meanwhile HeadsetStatus calls onReceive
 * when the device reports that it is bonded. The UI thread, the receiver and the worker share
 * found, mAddress and mPairingInProgress, and takePairingInProgress makes sure only one of
 * onSuccess or onFailure runs. Showing the page takes the wake lock and the receiver, and hiding
 * it releases them and cancels the worker.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.britetix.assist.ui.guide.pairing.PairingFragment;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import java.util.Locale;

public class PairingBluetoothFragment extends PairingFragment
	implements HeadsetStatus.HeadsetStatusListener {
    /**
     * Total discovery window in milliseconds (40 s), measured from mStartTime. Until it runs out,
     * discovery is restarted each time a scan finishes.
     */
    private static final long         SEARCH_DELAY = 40000;
    /**
     * Set once a device matches, and cleared only by onFailure. If it is still true when the page
     * is shown again, pairing restarts with the stored mAddress and no discovery.
     */
    private volatile boolean          found        = false;

    /**
     * Makes show and hide events pair up. A second show without a hide returns early, and so does
     * a hide without a show.
     */
    private volatile boolean          wasVisible   = false;

    private BluetoothAdapter          mBluetoothAdapter;
    private PowerManager.WakeLock     lock;
    private Context                   mContext;
    private long                      mStartTime            = 0;
    private StatusReceiver            mStatusReceiver;
    private ThreadPairingRunnable     mPairingRunnable      = null;
    private String                    mAddress;
    /**
     * Read and cleared through takePairingInProgress, so a "bonded" report and the worker's
     * failure path cannot both act.
     */
    private volatile boolean          mPairingInProgress    = false;
    /**
     * While false, the worker sends an unbond command and waits 5 s before it bonds.
     */
    private boolean                   alreadyUnBonded       = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View v = super.onCreateView(inflater, container, savedInstanceState);
	// findViewById may return null when the layout has no connecting indicator. The Maybe wrapper
	// lets the indicator be shown only when it is present.
	Maybe<View> loadingView = new Maybe<View>(
		v.findViewById(R.id.bluetooth_connecting));

	if(loadingView.hasValue()) {
	    loadingView.value().setVisibility(View.VISIBLE);
	}

	return v;
    }

    @Override
    public void onPageVisibility(boolean isVisible) {
	super.onPageVisibility(isVisible);
	if(isVisible) {
	    if(wasVisible) {
		return;
	    }
	    wasVisible = true;
	    mContext = getActivity();
	    mStartTime = System.currentTimeMillis();

	    PowerManager mgr = (PowerManager) mContext.getSystemService(
		    Context.POWER_SERVICE);
	    // Keeps the screen on, and wakes it, for the whole search and bond sequence. The lock is
	    // released when the page is hidden.
	    lock = mgr.newWakeLock(
		    PowerManager.FULL_WAKE_LOCK |
			    PowerManager.ACQUIRE_CAUSES_WAKEUP,
		    getClass().getCanonicalName());
	    lock.acquire();
	    // A device was already matched on an earlier showing, so bonding restarts directly with
	    // mAddress.
	    if(found) {
		onPairingStart();
	    } else {
		if(mBluetoothAdapter == null) {
		    // The receiver is registered before discovery starts so that early ACTION_FOUND
		    // broadcasts are not lost. Both steps only happen while no adapter is stored.
		    registerBroadcastReceiver();
		    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		    mBluetoothAdapter.startDiscovery();
		}
	    }
	} else {
	    if(!wasVisible) {
		return;
	    }
	    wasVisible = false;
	    try {
		// processDevice may already have unregistered the receiver. The IllegalArgumentException
		// thrown in that case is caught and only logged.
		mContext.unregisterReceiver(mStatusReceiver);
	    } catch(IllegalArgumentException err) {
		AppLog.msg("Not registered", mStatusReceiver);
	    }
	    lock.release();
	    if(mPairingRunnable != null) {
		// The worker checks this flag only after each sleep, so it can keep sleeping for up to 30
		// s before it returns.
		mPairingRunnable.cancelPairing();
		mPairingRunnable = null;
	    }
	}
    }

    @Override
    public void onStop() {
	super.onStop();
    }

    @Override
    public void onDestroy() {
	// Leaving the guide while this page shows delivers no hide, so the wake lock, the receiver
	// and the worker are released here.
	if(wasVisible) {
	    onPageVisibility(false);
	}
	super.onDestroy();
    }

    /**
     * The flag is volatile because the UI thread sets it and the worker thread reads it. Each
     * check is logged.
     */
    abstract class ThreadPairingRunnable implements Runnable {
        private volatile boolean mCancelled = false;

        public void cancelPairing() {
            mCancelled = true;
        }

        boolean isPairingCancelled() {
            AppLog.msg("PairingState:"
                    + (mCancelled ? "CANCELLED" : "Still running"));
            return mCancelled;
        }
    }

    /**
     * Devices without a name are skipped. Matching is a case-insensitive substring test using
     * Locale.US: a device named "ABC Talk 45" is accepted if the list contains "talk".
     */
    private void handleFoundDevice(final BluetoothDevice remoteDevice) {
	if(remoteDevice.getName() == null) {
	    AppLog.msg("DEVICE: <NULL>");
	    return;
	}

	AppLog.msg("DEVICE: " + remoteDevice.getName());

	boolean foundNameInList = false;

	for(final String name : getAcceptableNames()) {
	    if(remoteDevice.getName().toLowerCase(Locale.US)
		    .contains(name.toLowerCase(Locale.US))) {
		foundNameInList = true;
		break;
	    }
	}

	if(foundNameInList) {
	    AppLog.msg("Found", remoteDevice.getAddress());
	    processDevice(remoteDevice.getAddress(), remoteDevice.getName());
	}
    }

    private void processDevice(final String address, final String name) {
	// Only the first match counts. Unregistering the receiver stops further discovery events, and
	// any later calls do nothing because found is already true.
	if(!found) {
	    found = true;
	    AppLog.msg("Found device: " + name + "(" + address + ")");
	    mAddress = address;
	    try {
		mContext.unregisterReceiver(mStatusReceiver);
	    } catch(IllegalArgumentException err) {
		AppLog.msg("Not registered", mStatusReceiver);
	    }
	    onPairingStart();
	}
    }

    private void onPairingStart() {
	mPairingInProgress = true;
	// Timeline: unbond, wait 5 s, bond, wait 30 s, bond again, wait 30 s, then fail. With
	// unbonding that is at most about 65 s before onFailure.
	mPairingRunnable = new ThreadPairingRunnable() {

	    public void run() {
		if(!alreadyUnBonded) {
		    AppLog.msg("Un bonding");
		    BritetixServiceUtils.set("command_unbond", mAddress);
		    try {
			Thread.sleep(5000);
		    } catch(InterruptedException e) {
			e.printStackTrace();
		    }
		    if(isPairingCancelled()) {
			return;
		    }

		}
		AppLog.msg("Bonding");
		// The listener is registered before the first bond command so that a quick "bonded" report
		// still reaches onReceive.
		HeadsetStatus.getInstance().registerListener(
			PairingBluetoothFragment.this);
		BritetixServiceUtils.set("command_bond", mAddress);
		try {
		    Thread.sleep(30000);
		} catch(InterruptedException e) {
		    e.printStackTrace();
		}
		if(isPairingCancelled()) {

		    HeadsetStatus.getInstance().unregisterListener(
			    PairingBluetoothFragment.this);
		    return;
		}
		AppLog.msg("Still bonding???");
		// onSuccess has already taken the in-progress flag, so no retry is needed.
		if(!mPairingInProgress) {
		    return;
		}
		BritetixServiceUtils.set("command_bond", mAddress);
		try {
		    Thread.sleep(30000);
		} catch(InterruptedException e) {
		    e.printStackTrace();
		}

		if(isPairingCancelled()) {
		    HeadsetStatus.getInstance().unregisterListener(
			    PairingBluetoothFragment.this);
		    return;
		}

		AppLog.msg("It seems we have failed");
		// Claims the outcome. If onReceive has already taken it, failure is not reported.
		if(!takePairingInProgress()) {
		    return;
		}

		onFailure();

	    }
	};
	// Each attempt runs on a new thread so that the long sleeps stay off the UI thread.
	new Thread(mPairingRunnable).start();
    }

    private String[] getAcceptableNames() {
	return getDeviceType().bluetoothNames();
    }

    /**
     * Called from onReceive, off the UI thread, so the page changes are posted to the UI thread.
     * ECLIPSE only sets result 1. Other types append the step 3 and step 4 success pages. The
     * blank page always goes last, and nextPage moves to the first page that was added.
     */
    private void onSuccess() {
	AppLog.msg("Pairing success");
	HeadsetStatus.getInstance().unregisterListener(this);
	try {
	    getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    switch(getDeviceType()) {
		    case ECLIPSE:
			getActivity().setResult(1);
			break;
		    default:
			((GuideFragmentActivity) getActivity()).addNewFragment(new PairingStep3SuccessFragment());
			((GuideFragmentActivity) getActivity()).addNewFragment(new PairingStep4SuccessFragment());
			break;
		    }

		    ((GuideFragmentActivity) getActivity())
			    .addNewFragment(new PairingBlankFragment());
		    nextPage();
		}
	    });
	} catch(NullPointerException err) {
	    err.printStackTrace();
	    AppLog.msg("Activity left us???");
	}

    }

    /**
     * Clears found and alreadyUnBonded so that the next showing runs discovery and unbonding
     * again. It then appends a failed page that carries this step's retry method.
     */
    private void onFailure() {
	found = false;
	alreadyUnBonded = false;
	AppLog.msg("Pairing failure");
	HeadsetStatus.getInstance().unregisterListener(this);
	try {
	    getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    ((GuideFragmentActivity) getActivity())
			    .addNewFragment(PairingFailedFragment.initialize(getRetryPairingMethod()));
		    nextPage();
		}
	    });
	} catch(NullPointerException err) {
	    AppLog.msg("Activity left us???");
	}
    }

    /**
     * Synchronized read-and-clear: after pairing starts, only the first caller gets true.
     */
    private synchronized boolean takePairingInProgress() {
	boolean wasInProgress = mPairingInProgress;
	mPairingInProgress = false;
	return wasInProgress;
    }

    @Override
    public void onReceive(final int type, final String data) {
	// Only type TYPE_BONDING with data "bonded" counts. Clearing mPairingInProgress first makes
	// success fire once.
	if(type == ServiceModule.TYPE_BONDING) {
	    if("bonded".equals(data)) {
		if(takePairingInProgress()) {
		    onSuccess();
		}
	    }
	}
    }

    /**
     * Found and ACL-connected events both go through name matching. When a scan finishes without a
     * match, discovery restarts inside the window. Example: start at 0, finish at 25000 leaves
     * 15000, so the scan restarts. Finish at 41000 is past 40000, so onFailure runs.
     */
    private class StatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();

	    switch(action) {
	    case BluetoothDevice.ACTION_FOUND:
	    case BluetoothDevice.ACTION_ACL_CONNECTED:
		handleFoundDevice(intent.getParcelableExtra(
			BluetoothDevice.EXTRA_DEVICE));
		break;
	    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
		if(!found) {
		    AppLog.msg("Left till stop:",
			    SEARCH_DELAY + mStartTime - System.currentTimeMillis());
		    if(mStartTime + SEARCH_DELAY < System.currentTimeMillis()) {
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

    private void registerBroadcastReceiver() {
	mStatusReceiver = new StatusReceiver();

	// Six actions are registered. Any action other than found, ACL connected or discovery finished
	// reaches the default branch and is ignored.
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
	intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
	intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
	mContext.registerReceiver(mStatusReceiver, intentFilter);
    }

    @Override
    protected boolean isSwipePossible() {
        // Swiping is disabled, so this page only advances through the success or failure path.
        return false;
    }

    @Override
    protected int getGuideText() {
        BritetixDevices currentDevice = getDeviceType();
        if (currentDevice.isHeadset()) {
            return R.string.pairing_text_s2_h;
        } else if (currentDevice.isSpeakerPhone()) {
            return R.string.pairing_text_s2_s;
        }
        // Device types that are neither a headset nor a speakerphone get the empty string.
        return R.string.empty_string;
    }

    @Override
    protected String getHtml() {
        return getDeviceType().htmlAnimConnecting();
    }

    @Override
    protected @DrawableRes
    int getImageResource() {
        BritetixDevices currentDevice = getDeviceType();
        // Falls back to the parent's image when the device type is not valid.
        return BritetixDevices.isValid(currentDevice)
                ? currentDevice.resDeviceImage() : super.getImageResource();
    }

}
