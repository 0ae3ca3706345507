/*
 * Fourth FMC guide page: gives the info-guide base its asset animation, step label and body text,
 * and turns on the left navigation arrow while leaving the right one to the base class.
 */
package com.britetix.assist.screen.guide.info.fmc;

import com.britetix.assist.screen.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

public class FMCGuideS4Fragment extends InfoGuideFragment {
	@Override
	protected String getHtml() {
		return "file:///android_asset/html/html/animations/FMC/FMC_4/FMC_4.html";
	}

	@Override
	protected int getText2() {
		return R.string.guide_fmc_text_s4_step;
	}

	@Override
	protected int getText3() {
		return R.string.guide_fmc_text_s4;
	}

	@Override
	protected boolean isNavigationLeftVisible() {
		return true;
	}
}
