/*
 * A two-page variant of the first pairing step. Steps 1 and 2 each pick their own guide text and
 * image. Next moves from step 1 to 2 inside this fragment, and from step 2 it hands off to the
 * parent's page flow. Back from step 1 closes the activity, and any other step value falls back to
 * the parent's text and image.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import com.lanvobex.jabraassist.R;

public class PairingStep1HaloFreeFragment extends PairingStep1Fragment {

    @Override protected int getGuideText() {
        switch (step) {
            case 1:
                return R.string.pairing_guide_bt_coppola_step1;
            case 2:
                return R.string.pairing_guide_bt_coppola_step2;
        }
        return super.getGuideText();
    }

    /**
     * Step 1 only advances the counter and redraws without leaving the fragment. A step value
     * other than 1 or 2 makes next do nothing.
     */
    @Override protected void nextPage() {
        switch (step) {
            case 1:
                step++;
                updateUI();
                break;
            case 2:
                super.nextPage();
                break;
        }
    }

    /**
     * Replaces the parent's version with the same two-step walk, limited to steps 1 and 2; other
     * values are ignored.
     */
    @Override protected void previousPage() {
        switch (step) {
            case 1:
                getActivity().finish();
                break;
            case 2:
                step--;
                updateUI();
                break;
        }
    }

    @Override protected int getImageResource() {
        switch (step) {
            case 1:
                return R.drawable.pairing_coppola_1;
            case 2:
                return R.drawable.pairing_coppola_step_2;
        }
        return super.getImageResource();
    }

    @Override protected boolean isSwipePossible() {
        return false;
    }
}
