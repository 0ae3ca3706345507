/*
 * Third FMC slide: loads the FMC_3 animation with its step and body texts. Both arrows are shown,
 * and the next step uses the inherited page navigation.
 */
package com.britetix.assist.ui.guide.info.fmc;

import com.britetix.assist.ui.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

/**
 * Third slide for FMC guide
 */
public class FMCGuideS3Fragment extends InfoGuideFragment {

    @Override
    protected String getHtml() {
        return "file:///android_asset/html/html/animations/FMC/FMC_3/FMC_3.html";
    }

    @Override
    protected boolean isNavigationLeftVisible() {
        // Both arrows are on, because this slide sits between the second and fourth slides.
        return true;
    }

    @Override
    protected boolean isNavigationRightVisible() {
        return true;
    }

    @Override
    protected int getText2() {
        return R.string.guide_fmc_text_s3_step;
    }

    @Override
    protected int getText3() {
        return R.string.guide_fmc_text_s3;
    }
}
