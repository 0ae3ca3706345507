/*
 * Last FMJ slide: loads the FMJ_3 animation with its texts and shows both arrows. Moving forward
 * leaves the guide: it opens GooglePlayServicesTestActivity tagged "FMJ" and closes the hosting
 * activity.
 */
package com.britetix.assist.ui.guide.info.fmj;

import com.britetix.assist.ui.GooglePlayServicesTestActivity;
import com.britetix.assist.ui.guide.info.InfoGuideFragment;
import com.lanvobex.jabraassist.R;

/**
 * Third slide for FMJ guide
 */
public class FMJGuideS3Fragment extends InfoGuideFragment {

    @Override
    protected String getHtml() {
        return "file:///android_asset/html/html/animations/FMJ/FMJ_3/FMJ_3.html";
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
        // The "FMJ" tag tells the test screen which guide it came from, in the same way the FMC
        // guide passes "FMC".
        GooglePlayServicesTestActivity.start(getContext(), "FMJ");
        // getActivity is null once the fragment is detached, and the check skips finish in that
        // case.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    protected int getText2() {
        return R.string.guide_fmj_text_s3_step;
    }

    @Override
    protected int getText3() {
        return R.string.guide_fmj_text_s3;
    }
}
