/*
 * Two-screen first step of the guide that reuses one fragment and switches its text and image on
 * the inherited step counter. Forward from step 1 moves to step 2 within the page, and step 2
 * passes on to the parent's nextPage. Back from step 1 finishes the activity, and back from step 2
 * returns to step 1.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import androidx.annotation.DrawableRes;

import com.lanvobex.jabraassist.R;

public class PairingStep1Elite25EFragment extends PairingStep1Fragment {

    @Override
    protected int getGuideText() {
        // Steps 1 and 2 each have their own text, and other values fall back to the parent's text.
        switch (step) {
        case 1:
            return R.string.pairing_guide_bt_audrey_step1;
        case 2:
            return R.string.pairing_guide_bt_audrey_step2;
        default:
            return super.getGuideText();
        }
    }

    @Override
    protected void nextPage() {
        if (step == 1) {
            step++;
            updateUI();
        } else if (step == 2) {
            super.nextPage();
        }
    }

    @Override
    protected void previousPage() {
        if (step == 1) {
            getActivity().finish();
        } else if (step == 2) {
            step--;
            updateUI();
        }
    }

    /**
     * Swiping is disabled, so step changes only come through nextPage and previousPage.
     */
    protected boolean isSwipePossible() { return false; }

    protected @DrawableRes int getImageResource() {
        // Picks one image per step, with the parent's image for any other value.
        switch (step) {
        case 1:
            return R.drawable.connect_1_elite_25e;
        case 2:
            return R.drawable.pairing_elite25e_step_2;
        default:
            return super.getImageResource();
        }
    }
}
