/*
 * Opening FMC slide: loads the FMC_1 animation, supplies its step and body texts, and turns on
 * only the right arrow, leaving the left arrow to the inherited default.
 */
package com.britetix.assist.ui.guide.info.fmc;

import com.britetix.assist.ui.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

/**
 * First slide for FMC guide
 */
public class FMCGuideS1Fragment extends InfoGuideFragment {

    @Override
    protected String getHtml() {
        // Asset URL that the base class loads into the web view when the page becomes visible.
        return "file:///android_asset/html/html/animations/FMC/FMC_1/FMC_1.html";
    }

    @Override
    protected boolean isNavigationRightVisible() {
        return true;
    }

    @Override
    protected int getText2() {
        return R.string.guide_fmc_text_s1_step;
    }

    @Override
    protected int getText3() {
        return R.string.guide_fmc_text_s1;
    }
}
