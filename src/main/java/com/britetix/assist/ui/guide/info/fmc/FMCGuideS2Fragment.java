/*
 * Second FMC slide: loads the FMC_2 animation with its step and body texts. Both arrows are shown,
 * so the user can go back to the first slide or forward.
 */
package com.britetix.assist.ui.guide.info.fmc;

import com.britetix.assist.ui.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

/**
 * Second slide for FMC guide
 */
public class FMCGuideS2Fragment extends InfoGuideFragment {

    @Override
    protected String getHtml() {
        return "file:///android_asset/html/html/animations/FMC/FMC_2/FMC_2.html";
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
        return R.string.guide_fmc_text_s2_step;
    }

    @Override
    protected int getText3() {
        return R.string.guide_fmc_text_s2;
    }
}
