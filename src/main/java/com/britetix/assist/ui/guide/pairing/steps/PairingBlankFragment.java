/*
 * The last page appended after a successful Bluetooth or NFC pairing. It shows a blank animation
 * and, as soon as it becomes visible, closes the guide with result 1.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import androidx.fragment.app.FragmentActivity;

import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.britetix.assist.ui.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.views.CustomViewPager;

public class PairingBlankFragment extends PairingFragment {
    @Override
    public void setupViews() {
        // Sets the step's result code to true as soon as the views are set up.
        setResultCode(true);

    }

    @Override
    public void onPageVisibility(boolean isVisible) {
        super.onPageVisibility(isVisible);
        // Logs the pager position and view id first, then hands result 1 back to the caller and
        // finishes the activity, so the page is only on screen for a moment.
        if (isVisible) {
            final FragmentActivity activity = getActivity();
            final CustomViewPager cvp = ((GuideFragmentActivity) activity)
                    .getViewPager();

            AppLog.msg("PairingBlank", isVisible, cvp.getCurrentItem(),
                    cvp.getId());
            activity.setResult(1);
            activity.finish();
        }
    }

    @Override
    public String getHtml() {
        return "file:///android_asset/html/html/animations/blank.html";
    }

}
