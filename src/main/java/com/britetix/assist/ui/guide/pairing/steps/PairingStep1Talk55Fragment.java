/*
 * A three-step version of the first pairing page, with its own guide text and image for steps 1 to
 * 3. Next advances through steps 1 and 2 inside this fragment and hands off to the parent only at
 * step 3. Back steps down from 3 or 2 and finishes the activity at step 1, and any other step
 * value falls back to the parent's text and image.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import com.lanvobex.jabraassist.R;

public class PairingStep1Talk55Fragment extends PairingStep1Fragment {

    @Override protected int getGuideText() {
        switch (step) {
            case 1:
                return R.string.pairing_text_step_1_talk_55;
            case 2:
                return R.string.Assist_Helena_232;
            case 3:
                return R.string.Assist_Helena_233;
        }
        return super.getGuideText();
    }

    /**
     * Steps 1 and 2 share a branch; for example, step 2 becomes 3 and redraws without leaving.
     * Step 3 continues to the next page, and other values do nothing.
     */
    @Override protected void nextPage() {
        switch (step) {
            case 1:
            case 2:
                step++;
                updateUI();
                break;
            case 3:
                super.nextPage();
                break;
        }
    }

    /**
     * Steps 2 and 3 both decrement, so 3 goes back to 2 and 2 to 1. Only step 1 closes the
     * activity.
     */
    @Override protected void previousPage() {
        switch (step) {
            case 1:
                getActivity().finish();
                break;
            case 2:
            case 3:
                step--;
                updateUI();
                break;
        }
    }

    @Override protected int getImageResource() {
        switch (step) {
            case 1:
                return R.drawable.pairing_eclipse_4;
            case 2:
                return R.drawable.pairing_eclipse_step_2;
            case 3:
                return R.drawable.pairing_eclipse_step_3;
        }
        return super.getImageResource();
    }

    @Override protected boolean isSwipePossible() {
        return false;
    }
}
