/*
 * Last FMC slide: loads the FMC_4 animation with its texts and shows both arrows. Moving forward
 * leaves the guide: it opens GooglePlayServicesTestActivity tagged "FMC" and closes the hosting
 * activity.
 */
package com.britetix.assist.ui.guide.info.fmc;

import com.britetix.assist.ui.GooglePlayServicesTestActivity;
import com.britetix.assist.ui.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

/**
 * Fourth slide for FMC guide
 */
public class FMCGuideS4Fragment extends InfoGuideFragment {

    @Override
    protected String getHtml() {
        return "file:///android_asset/html/html/animations/FMC/FMC_4/FMC_4.html";
    }

    @Override
    protected boolean isNavigationLeftVisible() {
        return true;
    }

    @Override
    protected boolean isNavigationRightVisible() {
        return true;
    }

    @Override
    protected void nextPage() {
        // Starts the test screen with the "FMC" tag before finishing, so the guide is replaced by
        // that screen rather than by the next pager page.
        GooglePlayServicesTestActivity.start(getContext(), "FMC");

        // getActivity is null once the fragment is detached, and the check skips finish in that
        // case.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    protected int getText2() {
        return R.string.guide_fmc_text_s4_step;
    }

    @Override
    protected int getText3() {
        return R.string.guide_fmc_text_s4;
    }
}
