/*
 * Third FMJ guide page: gives the info-guide base its asset animation, step label and body text,
 * and turns on the left navigation arrow while leaving the right one to the base class.
 */
package com.britetix.assist.screen.guide.info.fmj;

import com.britetix.assist.screen.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

public class FMJGuideS3Fragment extends InfoGuideFragment {
	@Override
	protected String getHtml() {
		return "file:///android_asset/html/html/animations/FMJ/FMJ_3/FMJ_3.html";
	}

	@Override
	protected int getText2() {
		return R.string.guide_fmj_text_s3_step;
	}

	@Override
	protected int getText3() {
		return R.string.guide_fmj_text_s3;
	}

	@Override
	protected boolean isNavigationLeftVisible() {
		return true;
	}
}
