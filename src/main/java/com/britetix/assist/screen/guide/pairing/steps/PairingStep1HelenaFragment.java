/*
 * Runs three Helena sub-steps inside one pager page, with step counting from 1 to 3. The guide
 * text, image and left button label are chosen from step, and each change redraws through
 * updateUI. Forward moves through the sub-steps before handing over to the normal page advance at
 * step 3. Back from step 1 closes the activity. Swiping is off, so only the navigation buttons
 * move through the steps.
 */
package com.britetix.assist.screen.guide.pairing.steps;

import com.lanvobex.jabraassist.R;

public class PairingStep1HelenaFragment extends PairingStep1Fragment {
    /**
     * Kept between 1 and 3 by nextPage and previousPage; values outside that range fall back to
     * the parent's text and image.
     */
    private int step = 1;

    @Override
    protected boolean isNavigationLeftVisible() {
        return true;
    }

    @Override
    protected boolean isSwipePossible() {
        return false;
    }

    @Override
    protected int getNavigationLeftString() {
        switch (step) {
        case 1:
            return R.string.map_button_cancel;
        default:
            return super.getNavigationLeftString();
        }
    }

    @Override
    protected int getGuideText() {
        switch (step) {
        case 1:
            return R.string.Assist_Helena_231;
        case 2:
            return R.string.Assist_Helena_232;
        case 3:
            return R.string.Assist_Helena_233;
        default:
            return super.getGuideText();
        }
    }

    @Override
    protected void nextPage() {
        // Steps 1 and 2 only redraw this page; step 3 leaves it through the pager.
        switch (step) {
        case 1:
        case 2:
            step++;
            updateUI();
            break;
        case 3:
            super.nextPage();
            break;
        default:
            break;
        }
    }

    @Override
    protected void previousPage() {
        switch (step) {
        case 1:
            // At step 1 the left button reads cancel, so back closes the whole guide instead of
            // going to an earlier page.
            getActivity().finish();
            break;
        case 2:
            step--;
            updateUI();
            break;
        case 3:
            step--;
            updateUI();
            break;
        default:
            break;
        }
    }

    @Override
    protected int getImageResource() {
        switch (step) {
        case 1:
            return com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_routeplan_horizontal;
        case 2:
            return com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_satellite_gray;
        case 3:
            return com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_satellite_green;
        default:
            return super.getImageResource();
        }
    }

    /**
     * Image, texts and arrows are refreshed together so all three match the new step; getView()
     * must be non-null, which holds while the page is shown.
     */
    private void updateUI() {
        updateImageView();
        initGuideTexts(getView());
        updateNavigationArrows();
    }
}
