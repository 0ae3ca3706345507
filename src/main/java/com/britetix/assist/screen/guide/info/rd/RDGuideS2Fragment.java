/*
 * Second driving guide page: gives the info-guide base the SMS animation from the assets, its step
 * label and body text, and turns on the left navigation arrow while leaving the right one to the
 * base class.
 */
package com.britetix.assist.screen.guide.info.rd;

import com.britetix.assist.screen.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

public class RDGuideS2Fragment extends InfoGuideFragment {
	@Override
	protected String getHtml() {
		return "file:///android_asset/html/html/animations/ResponsibleDriving/ResponsibleDriving_sms/ResponsibleDriving_sms.html";
	}

	@Override
	protected int getText2() {
		return R.string.guide_rd_text_s2_step;
	}

	@Override
	protected int getText3() {
		return R.string.guide_rd_text_s2;
	}

	@Override
	protected boolean isNavigationLeftVisible() {
		return true;
	}
}
