/*
 * First FMJ guide page: gives the shared info-guide base an asset animation, a step label and a
 * body text as string resources, and turns on the right navigation arrow.
 */
package com.britetix.assist.screen.guide.info.fmj;

import com.britetix.assist.screen.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

public class FMJGuideS1Fragment extends InfoGuideFragment {
	@Override
	protected String getHtml() {
		return "file:///android_asset/html/html/animations/FMJ/FMJ_1/FMJ_1.html";
	}

	@Override
	protected int getText2() {
		return R.string.guide_fmj_text_s1_step;
	}

	@Override
	protected int getText3() {
		return R.string.guide_fmj_text_s1;
	}

	@Override
	protected boolean isNavigationRightVisible() {
		return true;
	}
}
