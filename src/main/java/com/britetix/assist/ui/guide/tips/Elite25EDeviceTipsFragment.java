/*
 * Walks through six tips for one headset model, using the step counter from DeviceTipFragment.
 * Each getter maps steps 1 to 6 to resources. Titles use numbers 1 to 6, while headers, bodies and
 * images start at number 2. Headers and bodies take number 5 before number 4. nextPage and
 * previousPage keep step within 1 to 6 and hand off to the base class at either end, which
 * finishes the activity.
 */
package com.britetix.assist.ui.guide.tips;

import com.lanvobex.jabraassist.R;

/**
 * A fragment with an image and the description - meant to show different how-to tips of a device
 */
public class Elite25EDeviceTipsFragment extends DeviceTipFragment {

    public Elite25EDeviceTipsFragment() {
        // Six steps, so isLastStep and the finish label apply at step 6.
        super(6);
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
            default:
                // Reached only if step leaves 1 to 6, which the navigation methods here never do.
                return R.string.empty_string;
        }
    }

    @Override
    protected int getGuideHeader() {
        switch (step) {
            case 1:
                // Header numbers run one ahead of the step; for example, step 1 shows header 2.
                return R.string.tips_audrey_header_2;
            case 2:
                return R.string.tips_audrey_header_3;
            case 3:
                // Step 3 shows header 5 and step 4 shows header 4, matching the body order below.
                return R.string.tips_audrey_header_5;
            case 4:
                return R.string.tips_audrey_header_4;
            case 5:
                return R.string.tips_audrey_header_6;
            case 6:
                return R.string.tips_audrey_header_7;
            default:
                return R.string.empty_string;
        }
    }

    @Override
    protected int getGuideText() {
        switch (step) {
            case 1:
                return R.string.tips_audrey_body_2;
            case 2:
                return R.string.tips_audrey_body_3;
            case 3:
                return R.string.tips_audrey_body_5;
            case 4:
                // Step 4 uses the variant body 4_a to go with header 4.
                return R.string.tips_audrey_body_4_a;
            case 5:
                return R.string.tips_audrey_body_6;
            case 6:
                return R.string.tips_audrey_body_7;
            default:
                return R.string.empty_string;
        }
    }

    @Override
    protected void nextPage() {
        // For example, at step 5 step becomes 6 and the page redraws; at step 6 the base class
        // finishes the activity.
        switch (step) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                step++;
                updateUI();
                break;
            case 6:
                super.nextPage();
                break;
        }
    }

    @Override
    protected void previousPage() {
        // At step 1 this leaves the guide. Steps 2 to 6 go back one step and redraw.
        switch (step) {
            case 1:
                super.previousPage();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                step--;
                updateUI();
                break;
        }
    }

    @Override
    protected int getImageResource() {
        switch (step) {
            case 1:
                // Images follow the same shift as headers, so step 1 shows tip image 2 and step 6
                // shows image 7.
                return R.drawable.tip_2_elite_25e;
            case 2:
                return R.drawable.tip_3_elite_25e;
            case 3:
                return R.drawable.tip_4_elite_25e;
            case 4:
                return R.drawable.tip_5_elite_25e;
            case 5:
                return R.drawable.tip_6_elite_25e;
            case 6:
                return R.drawable.tip_7_elite_25e;
            default:
                return R.drawable.background;
        }
    }
}
