/*
 * Third FMC guide page: supplies the info-guide base with an asset animation and two string
 * resources for the step label and body text, and turns on both the left and right navigation
 * arrows.
 */
package com.britetix.assist.screen.guide.info.fmc;

import com.britetix.assist.screen.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

public class FMCGuideS3Fragment extends InfoGuideFragment {
	@Override
	protected String getHtml() {
		return "file:///android_asset/html/html/animations/FMC/FMC_3/FMC_3.html";
	}

	@Override
	protected int getText2() {
		return R.string.guide_fmc_text_s3_step;
	}

	@Override
	protected int getText3() {
		return R.string.guide_fmc_text_s3;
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
