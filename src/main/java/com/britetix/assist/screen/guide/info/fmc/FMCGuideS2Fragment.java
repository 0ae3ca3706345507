/*
 * Second FMC guide page: hands the shared info-guide base its asset animation, its step label and
 * body text resources, and turns on both navigation arrows so the user can go back or forward.
 */
package com.britetix.assist.screen.guide.info.fmc;

import com.britetix.assist.screen.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

public class FMCGuideS2Fragment extends InfoGuideFragment {
	@Override
	protected String getHtml() {
		return "file:///android_asset/html/html/animations/FMC/FMC_2/FMC_2.html";
	}

	@Override
	protected int getText2() {
		return R.string.guide_fmc_text_s2_step;
	}

	@Override
	protected int getText3() {
		return R.string.guide_fmc_text_s2;
	}

	@Override
	protected boolean isNavigationLeftVisible() {
		return true;
	}

	@Override
	protected boolean isNavigationRightVisible() {
		return true;
	}
}
