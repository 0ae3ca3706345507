/*
 * Three-screen first step of the guide that reuses one fragment and changes its text and image by
 * the inherited step counter. Forward moves 1 to 2 to 3 inside the page, and only step 3 passes on
 * to the parent's nextPage. Back from step 1 leaves the guide by finishing the activity.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import androidx.annotation.DrawableRes;

import com.lanvobex.jabraassist.R;

public class PairingStep1EclipseFragment extends PairingStep1Fragment {

    @Override
    protected int getGuideText() {
        // Each step value 1 to 3 has its own text, and any other value uses the parent's text.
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
        // For example, step 2 becomes 3 and the UI is redrawn, while step 3 hands over to the
        // parent to advance.
        if (step == 1 || step == 2) {
            step++;
            updateUI();
        } else if (step == 3) {
            super.nextPage();
        }
    }

    @Override
    protected void previousPage() {
        if (step == 1) {
            getActivity().finish();
        } else if (step == 2 || step == 3) {
            step--;
            updateUI();
        }
    }

    /**
     * Swiping is turned off, so nextPage and previousPage are the only ways to change step.
     */
    protected boolean isSwipePossible() { return false; }

    protected @DrawableRes int getImageResource() {
        // Picks one image per step, with the parent's image for any other value.
        switch (step) {
        case 1:
            return R.drawable.pairing_eclipse_4;
        case 2:
            return R.drawable.pairing_eclipse_step_2;
        case 3:
            return R.drawable.pairing_eclipse_step_3;
            default:
                return super.getImageResource();
        }
    }
}
