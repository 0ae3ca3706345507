/*
 * Waits for an NFC headset to report that it is bonded, and gives up after one minute. When the
 * page is shown with NFC on, it registers with HeadsetStatus and starts a timeout on a Handler.
 * With NFC off, it shows a one-time dialog that either opens the NFC settings, with a recheck in
 * onResume, or finishes the activity. A bonded status adds the success pages and the blank closing
 * page, then advances. The timeout adds the failure page instead unless found is already set;
 * onDestroy removes the listener and any pending timeout.
 */
package com.britetix.assist.screen.guide.pairing.steps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.navisdk.R;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.nfc.NfcFeature;
import com.britetix.assist.nfc.PhoneNfcFeature;
import com.britetix.assist.screen.guide.GuideFragmentActivity;
import com.britetix.assist.screen.guide.pairing.PairingActivity;
import com.britetix.assist.screen.guide.pairing.PairingFragment;
import com.britetix.assist.ui.Router;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

public class PairingNFCFragment extends PairingFragment implements HeadsetStatus.HeadsetStatusListener {
    /**
     * 1000 * 60 ms = 60000 ms, so the failure page appears one minute after the listener starts if
     * no bonded status arrives.
     */
    private static final long SEARCH_DELAY = 1000 * 60L;
    /**
     * Cleared once the dialog is shown, so it appears at most once per fragment instance even if
     * the page is shown again with NFC still off.
     */
    private boolean showNfcDialog = true;
    /**
     * Set when the user is sent to NFC settings, so the next onResume (returning from settings)
     * rechecks NFC instead of doing nothing.
     */
    private boolean updateNFC = false;
    private NfcFeature nfc;
    private Handler handler;
    /**
     * Set on success so the pending timeout, which is not removed on success, does not also add
     * the failure page.
     */
    private boolean found = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfc = new PhoneNfcFeature(getActivity());
    }

    @Override
    public void onDestroy() {
        HeadsetStatus.getInstance().unregisterListener(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * This is called when this Fragment is open
     */
    @Override
    public void onResume() {
        super.onResume();
        if (updateNFC) {
            if (nfc.isNfcEnabled()) {
                startDeviceStatusListener();
            } else {
                nfcNotEnabled();
            }
            // Reset so later resumes, such as after a screen-off, do not recheck or finish the
            // activity again.
            updateNFC = false;
        }
    }

    /**
     * Handles headset status updates
     *
     * @param type of command
     * @param data from device
     */
    @Override
    public void onReceive(int type, String data) {
        Logg.d("Assist", "PairingNFCFragment.onReceive(" + type +", " + data + ")");
        switch (type) {
        case 3001:
            // Any type-3001 message stops listening, even if the data is not "bonded"; in that
            // case only the timeout will move the guide on.
            HeadsetStatus.getInstance().unregisterListener(this);
            if ("bonded".equals(data)) {
                onSuccess();
            }
            break;
        }
    }

    /**
     * Starts waiting for the headset, or asks to enable NFC, once the page is visible
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isAdded()) {
            if (nfc.isNfcEnabled()) {
                startDeviceStatusListener();
            } else {
                enableNfc();
            }
        }
    }

    @Override
    protected int getImageResource() {
        switch (getDeviceType()) {
        case HELENA:
            return com.lanvobex.jabraassist.R.drawable.nfc_pairing_helena;
        default:
            return super.getImageResource();
        }
    }

    @Override
    protected int getGuideText() {
        switch (getDeviceType()) {
        case HELENA:
            return com.lanvobex.jabraassist.R.string.Assist_Helena_1;
        default:
            return super.getGuideText();
        }
    }

    private void startDeviceStatusListener() {
        // A non-null handler means the listener and timeout are already running, so showing the
        // page again starts neither a second time.
        if (handler == null) {
            handler = new Handler();
            HeadsetStatus.getInstance().registerListener(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread one minute later unless onDestroy removed it
                    // first.
                    onFailure();
                }
            } , SEARCH_DELAY);

        }
    }

    /**
     * Show dialog asking user to enable nfc to phone
     */
    private void enableNfc() {
        //If we haven't shown dialog yet
        if (showNfcDialog) {

            new AlertDialog.Builder(getActivity())
            .setTitle(com.lanvobex.jabraassist.R.string.connect_nfc_enable_dialog_title_a)
            .setMessage(com.lanvobex.jabraassist.R.string.connect_nfc_enable_dialog_body_a)
            .setPositiveButton(com.lanvobex.jabraassist.R.string.connect_nfc_enable_dialog_yes_a,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       Router.gotoNfcSettings(getActivity());
                                       // The flag is set after the settings screen is launched;
                                       // the check happens in onResume when this fragment comes
                                       // back.
                                       updateNFC = true;
                                       dialog.cancel();
                                   }
                               })
            .setNegativeButton(com.lanvobex.jabraassist.R.string.connect_nfc_enable_dialog_no_a,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       // Declining leaves the guide at once through the same path
                                       // as NFC staying off after the settings screen.
                                       nfcNotEnabled();
                                       dialog.cancel();
                                   }
                               })
            .show();
            showNfcDialog = false;
        }
    }

    private void nfcNotEnabled() {
        setResultCode(false);
        // Finishes with result code 20132 and a failed result code, so the caller can tell this
        // exit from the blank page's result 1.
        getActivity().setResult(20132);
        getActivity().finish();
    }

    private void onSuccess() {
        // Set before the UI work is posted so a timeout firing in between already sees it.
        found = true;
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // HELENA skips the step 3 and 4 success pages and goes straight to the closing
                    // blank page.
                    switch (getDeviceType()) {
                    case HELENA:
                        break;
                    default:
                        ((PairingActivity)getActivity()).addNewFragment(new PairingStep3SuccessFragment());
                        ((PairingActivity)getActivity()).addNewFragment(new PairingStep4SuccessFragment());
                        break;
                    }
                    ((GuideFragmentActivity)getActivity()).addNewFragment(new PairingBlankFragment());
                    nextPage();
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void onFailure() {
        HeadsetStatus.getInstance().unregisterListener(this);
        // No failure page after a success, or when the fragment has no activity any more.
        if (!found && getActivity() != null) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PairingActivity)getActivity()).addNewFragment(new PairingStep3FailedFragment());
                        nextPage();
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
