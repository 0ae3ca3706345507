/*
 * Last Responsible Driving slide: loads the SMS animation with its texts and shows both arrows.
 * Moving forward does not go to another page. It opens ResponsibleDrivingSettingsActivity and
 * finishes the hosting activity, so going back from settings does not return to the guide.
 */
package com.britetix.assist.ui.guide.info.rd;

import com.britetix.assist.ui.guide.info.InfoGuideFragment;
import com.britetix.assist.ui.settings.rd.ResponsibleDrivingSettingsActivity;
import com.lanvobex.jabraassist.R;

/**
 * Second slide for RD guide
 */

public class RDGuideS2Fragment extends InfoGuideFragment {

    @Override
    protected String getHtml() {
        return "file:///android_asset/html/html/animations/ResponsibleDriving/ResponsibleDriving_sms/ResponsibleDriving_sms.html";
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
        // The settings screen is started before finish so that it replaces the guide.
        ResponsibleDrivingSettingsActivity.start(getContext());

        // getActivity is null once the fragment is detached, and the check skips finish in that
        // case.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    protected int getText2() {
        return R.string.guide_rd_text_s2_step;
    }

    @Override
    protected int getText3() {
        return R.string.guide_rd_text_s2;
    }
}
