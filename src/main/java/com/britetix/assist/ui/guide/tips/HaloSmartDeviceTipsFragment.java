/*
 * Walks through seven tips for one headset model, using the step counter from DeviceTipFragment.
 * Each getter maps steps 1 to 7 to resources numbered 1 to 7. Headers, bodies and images take
 * number 5 at step 4 and number 4 at step 5, while titles stay in plain order. nextPage and
 * previousPage keep step within 1 to 7, redraw through updateUI, and defer to the base class at
 * either end, which finishes the activity.
 */
package com.britetix.assist.ui.guide.tips;

import com.lanvobex.jabraassist.R;

/**
 * A fragment with an image and the description - meant to show different how-to tips of a device
 */
public class HaloSmartDeviceTipsFragment extends DeviceTipFragment {

    public HaloSmartDeviceTipsFragment() {
        // Seven steps, so isLastStep, and with it the finish label, holds only at step 7.
        super(7);
    }

    @Override
    protected int getGuideTitle() {
        switch (step) {
            case 1:
                return R.string.tips_audrey_title_1;
            case 2:
                return R.string.tips_audrey_title_2;
            case 3:
                return R.string.tips_audrey_title_3;
            case 4:
                return R.string.tips_audrey_title_4;
            case 5:
                return R.string.tips_audrey_title_5;
            case 6:
                return R.string.tips_audrey_title_6;
            case 7:
                return R.string.tips_audrey_title_7;
            default:
                // Only reached if step falls outside 1 to 7, which the navigation methods never
                // produce.
                return R.string.empty_string;
        }
    }

    @Override
    protected int getGuideHeader() {
        switch (step) {
            case 1:
                return R.string.tips_audrey_header_1;
            case 2:
                return R.string.tips_audrey_header_2;
            case 3:
                return R.string.tips_audrey_header_3;
            case 4:
                // Step 4 shows header 5 and step 5 shows header 4; the body and image getters swap
                // these two steps the same way.
                return R.string.tips_audrey_header_5;
            case 5:
                return R.string.tips_audrey_header_4;
            case 6:
                return R.string.tips_audrey_header_6;
            case 7:
                return R.string.tips_audrey_header_7;
            default:
                return R.string.empty_string;
        }
    }

    @Override
    protected int getGuideText() {
        switch (step) {
            case 1:
                return R.string.tips_audrey_body_1;
            case 2:
                return R.string.tips_audrey_body_2;
            case 3:
                return R.string.tips_audrey_body_3;
            case 4:
                return R.string.tips_audrey_body_5;
            case 5:
                // Step 5 uses body variant 4_a, to match header 4 shown at the same step.
                return R.string.tips_audrey_body_4_a;
            case 6:
                return R.string.tips_audrey_body_6;
            case 7:
                return R.string.tips_audrey_body_7;
            default:
                return R.string.empty_string;
        }
    }

    @Override
    protected void nextPage() {
        // For example, at step 6 step becomes 7 and updateUI redraws; at step 7 the base class
        // finishes the activity.
        switch (step) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                step++;
                updateUI();
                break;
            case 7:
                super.nextPage();
                break;
        }
    }

    @Override
    protected void previousPage() {
        // Step 1 leaves the guide through the base class. Steps 2 to 7 step back and redraw.
        switch (step) {
            case 1:
                super.previousPage();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                step--;
                updateUI();
                break;
        }
    }

    @Override
    protected int getImageResource() {
        switch (step) {
            case 1:
                return R.drawable.tip_audrey_1;
            case 2:
                return R.drawable.tip_audrey_2;
            case 3:
                return R.drawable.tip_audrey_3;
            case 4:
                // Follows the same swap as the texts, so step 4 shows image 5.
                return R.drawable.tip_audrey_5;
            case 5:
                return R.drawable.tip_audrey_4;
            case 6:
                return R.drawable.tip_audrey_6;
            case 7:
                return R.drawable.tip_audrey_7;
            default:
                return R.drawable.background;
        }
    }
}
