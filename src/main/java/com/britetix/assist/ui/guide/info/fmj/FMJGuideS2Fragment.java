/*
 * Middle FMJ slide: loads the FMJ_2 animation with its step and body texts. Both arrows are shown,
 * so the user can go back to the first slide or forward.
 */
package com.britetix.assist.ui.guide.info.fmj;

import com.britetix.assist.ui.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

/**
 * Second slide for FMJ guide
 */
public class FMJGuideS2Fragment extends InfoGuideFragment {

    @Override
    protected String getHtml() {
        return "file:///android_asset/html/html/animations/FMJ/FMJ_2/FMJ_2.html";
    }

    @Override
    protected boolean isNavigationLeftVisible() {
        // The left arrow is enabled here, unlike on the first slide.
        return true;
    }

    @Override
    protected boolean isNavigationRightVisible() {
        return true;
    }

    @Override
    protected int getText2() {
        return R.string.guide_fmj_text_s2_step;
    }

    @Override
    protected int getText3() {
        return R.string.guide_fmj_text_s2;
    }
}
