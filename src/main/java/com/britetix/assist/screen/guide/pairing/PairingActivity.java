/*
 * Runs the headset pairing guide as a pager of step fragments inside the shared guide activity. A
 * caller starts it through startForResult with a guide id and an NFC flag stored as intent extras;
 * setUpViews then adds either a single NFC page or two manual steps, with a Helena-specific first
 * step when the guide id matches. If a REQUEST_ENABLE_BT request comes back cancelled, it sets a
 * failed result and finishes; other results go to the base class.
 */
package com.britetix.assist.screen.guide.pairing;

import android.app.Activity;
import android.content.Intent;

import com.baidu.navisdk.R;
import com.britetix.assist.nfc.PhoneNfcFeature;
import com.britetix.assist.screen.guide.GuideFragmentActivity;
import com.britetix.assist.screen.guide.pairing.steps.PairingNFCFragment;
import com.britetix.assist.screen.guide.pairing.steps.PairingStep1Fragment;
import com.britetix.assist.screen.guide.pairing.steps.PairingStep1HelenaFragment;
import com.britetix.assist.screen.guide.pairing.steps.PairingStep2Fragment;

public class PairingActivity extends GuideFragmentActivity {

	public static final int REQUEST_ENABLE_BT = 0x2BF8;

	public static void startForResult(Activity activity, int guideId, boolean nfc) {
		Intent intent = new Intent(activity, PairingActivity.class);
		intent.putExtra("guide_id", guideId);
		intent.putExtra("guide_nfc", nfc);
		// Request code 1 is the one PairingDeviceListActivity.onActivityResult checks to handle
		// results from this screen.
		activity.startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_CANCELED) {
				setResultCode(false);
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void setUpViews() {
		int titleId;
		if (isNFCEnabled()) {
			titleId = com.lanvobex.jabraassist.R.string.Assist_Helena_18;
			mCustomPagerAdapter.addNewFragment(new PairingNFCFragment());
		} else {
			titleId = com.lanvobex.jabraassist.R.string.panel_connect_title;
			mCustomPagerAdapter.addNewFragment(isHelenaDevice() ? new PairingStep1HelenaFragment() : new PairingStep1Fragment());
			mCustomPagerAdapter.addNewFragment(new PairingStep2Fragment());
		}

		getSupportActionBar().setTitle(getResources().getText(titleId));
	}

	private boolean isNFCEnabled() {
		// NFC pairing needs all three: a Helena guide id, NFC hardware on the phone, and the
		// caller's flag.
		return isHelenaDevice() && (new PhoneNfcFeature(this)).doesPhoneHaveNfc() && getIntent().getBooleanExtra("guide_nfc", false);
	}

	private boolean isHelenaDevice() {
		return getIntent().getIntExtra("guide_id", -1) == com.lanvobex.jabraassist.R.string.headset_helena;
	}
}
