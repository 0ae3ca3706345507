/*
 * First driving guide page: gives the shared info-guide base the lock animation from the assets, a
 * step label and a body text as string resources, and turns on the right navigation arrow.
 */
package com.britetix.assist.screen.guide.info.rd;

import com.britetix.assist.screen.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

public class RDGuideS1Fragment extends InfoGuideFragment {
	@Override
	protected String getHtml() {
		return "file:///android_asset/html/html/animations/ResponsibleDriving/ResponsibleDriving_lock/ResponsibleDriving_lock.html";
	}

	@Override
	protected int getText2() {
		return R.string.guide_rd_text_s1_step;
	}

	@Override
	protected int getText3() {
		return R.string.guide_rd_text_s1;
	}

	@Override
	protected boolean isNavigationRightVisible() {
		return true;
	}
}
