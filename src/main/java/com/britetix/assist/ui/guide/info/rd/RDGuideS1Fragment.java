/*
 * Opening Responsible Driving slide: loads the lock animation, supplies its step and body texts,
 * and turns on only the right arrow, leaving the left arrow to the inherited default.
 */
package com.britetix.assist.ui.guide.info.rd;

import com.britetix.assist.ui.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

/**
 * First slide for RD guide
 */

public class RDGuideS1Fragment extends InfoGuideFragment {

    @Override
    protected String getHtml() {
        // Asset URL for the lock animation, loaded into the web view by the base class when the
        // page is visible.
        return "file:///android_asset/html/html/animations/ResponsibleDriving/ResponsibleDriving_lock/ResponsibleDriving_lock.html";
    }

    @Override
    protected boolean isNavigationRightVisible() {
        return true;
    }

    @Override
    protected int getText2() {
        return R.string.guide_rd_text_s1_step;
    }

    @Override
    protected int getText3() {
        return R.string.guide_rd_text_s1;
    }
}
