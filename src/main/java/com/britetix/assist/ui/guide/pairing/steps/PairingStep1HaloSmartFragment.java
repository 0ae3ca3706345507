/*
 * A two-step version of the first pairing page with its own guide text and picture for each step.
 * Moving forward from step 1 redraws in place, and moving forward from step 2 uses the parent's
 * page change. Going back from step 1 finishes the activity, and steps outside 1 to 2 use the
 * parent's resources.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import com.lanvobex.jabraassist.R;

public class PairingStep1HaloSmartFragment extends PairingStep1Fragment {
    
    @Override protected int getGuideText() {
        switch (step) {
        case 1:
            return R.string.pairing_guide_bt_audrey_step1;
        case 2:
            return R.string.pairing_guide_bt_audrey_step2;
        }
        return super.getGuideText();
    }
    
    /**
     * Only step 2 calls the inherited nextPage; step 1 just increments and redraws through
     * updateUI.
     */
    @Override
    protected void nextPage() {
        switch (step) {
        case 1:
            step ++;
            updateUI();
            break;
        case 2:
            super.nextPage();
            break;
        }
    }
    
    /**
     * Unrecognised step values are ignored, so back does nothing for them.
     */
    @Override
    protected void previousPage() {
        switch(step) {
        case 1:
            getActivity().finish();
            break;
        case 2:
            step --;
            updateUI();
            break;
        }
    }
    
    @Override protected int getImageResource() {
        switch (step) {
        case 1:
            return R.drawable.pairing_audrey_1;
        case 2:
            return R.drawable.pairing_audrey_step_2;
        }
        return super.getImageResource();
    }

    @Override protected boolean isSwipePossible() {
        return false;
    }
}
