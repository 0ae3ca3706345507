/*
 * Base for guide pages that show a web animation with up to two text lines. Subclasses supply the
 * HTML location, two string resource ids and which navigation arrows show. When the pager makes
 * the page visible, it pushes mResult to the hosting GuideFragmentActivity, enables swiping and
 * loads mHtml into the web view. When the page is hidden, it passes null so the animation is
 * cleared.
 */
package com.britetix.assist.ui.guide.info;

import android.view.View;
import android.widget.TextView;

import com.britetix.assist.ui.guide.GuideFragment;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.lanvobex.jabraassist.R;

/**
 * Guide page showing a web animation with two optional text lines.
 */
public abstract class InfoGuideFragment extends GuideFragment {

    /**
     * Reloads the animation when the page becomes visible and clears it when hidden.
     *
     * @param isVisible whether the page is now visible
     */
    @Override
    public void onPageVisibility(boolean isVisible) {
        super.onPageVisibility(isVisible);
        mIsVisible = isVisible;
        if (isVisible) {
            ((GuideFragmentActivity) getActivity()).setResultCode(mResult);
            // isSwipePossible is always true here unless a subclass overrides it.
            setSwipeNavigation(isSwipePossible());
            updateWebView(mHtml);
        } else {
            // A page that is hidden and then shown again reloads from mHtml.
            updateWebView(null);
        }
    }

    @Override
    protected void updateNavigationArrows() {
        // INVISIBLE rather than GONE keeps each arrow's space, so the layout stays put when an
        // arrow is hidden.
        leftNavigationButton.setVisibility(isNavigationLeftVisible() ? View.VISIBLE : View.INVISIBLE);
        rightNavigationButton.setVisibility(isNavigationRightVisible() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void initGuideTexts(View transformation) {
        // A resource id of 0 means no text, and the matching line is then hidden.
        int extraStep1 = getText2();

        int extraStep2 = getText3();

        TextView guideText = (TextView) transformation.findViewById(R.id.guide_view_text);
        if (extraStep1 != 0) {
            guideText.setText(getResources().getText(extraStep1));
        }

        guideText.setVisibility(extraStep1 == 0 ? View.INVISIBLE : View.VISIBLE);

        guideText = (TextView) transformation.findViewById(R.id.guide_view_text_03);
        if (extraStep2 != 0) {
            guideText.setText(getResources().getText(extraStep2));
        }
        guideText.setVisibility(extraStep2 != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected int getLayout() {
        return R.layout.guide_web_activity;
    }

    @Override
    protected boolean isSwipePossible() {
        return true;
    }

    /**
     * String resource id for the guide_view_text line, or 0 to hide it.
     */
    protected abstract int getText2();

    /**
     * String resource id for the guide_view_text_03 line, or 0 to hide it.
     */
    protected abstract int getText3();
}
