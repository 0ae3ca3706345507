/*
 * Serves as the last page of a pairing guide. Its setup marks the result as successful. Once the
 * pager shows it, it logs the pager position, sets activity result 1 and closes the host, which it
 * casts to GuideFragmentActivity.
 */
package com.britetix.assist.screen.guide.pairing.steps;

import android.support.v4.app.FragmentActivity;

import com.britetix.assist.screen.guide.GuideFragmentActivity;
import com.britetix.assist.screen.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.views.CustomViewPager;
import com.britetix.assist.diagnostics.AppLog;

public class PairingBlankFragment extends PairingFragment {
    @Override
    public void setupViews() {
        setResultCode(true);
    }

    @Override
    public String getHtml() {
        return "file:///android_asset/html/html/animations/blank.html";
    }

    /**
     * Finishes the guide activity as soon as this page becomes visible
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            FragmentActivity activity = getActivity();
            // The cast fails unless the host is a GuideFragmentActivity; the pager is read only
            // for the log line.
            CustomViewPager cvp = ((GuideFragmentActivity)activity).getViewPager();
            AppLog.msg("PairingBlank", isVisibleToUser, cvp.getCurrentItem(), cvp.getId());
            activity.setResult(1);
            activity.finish();
        }
    }
}
