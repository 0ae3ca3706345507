/*
 * Base for guide pages that load their animation only while they are the visible pager page and
 * blank it otherwise. The pager's visibility hint drives everything: it records mIsVisible, pushes
 * this page's result flag to the host activity, turns swiping on and reloads or clears the
 * WebView. Subclasses supply two string resource ids for the page texts, with 0 meaning no text.
 */
package com.britetix.assist.screen.guide.info;

import android.view.View;
import android.widget.TextView;

import com.britetix.assist.screen.guide.GuideFragment;
import com.britetix.assist.screen.guide.GuideFragmentActivity;
import com.lanvobex.jabraassist.R;

public abstract class InfoGuideFragment extends GuideFragment {

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint may arrive before onCreateView; updateWebView then does nothing, but this flag
        // lets initGuideWebView load the content once the view exists.
        mIsVisible = isVisibleToUser;
        if (isVisibleToUser) {
            ((GuideFragmentActivity) getActivity()).setResultCode(mResult);
            setSwipeNavigation(isSwipePossible());
            updateWebView(mHtml);
        } else {
            updateWebView(null);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.guide_web_activity;
    }

    @Override
    protected boolean isSwipePossible() {
        return true;
    }

    @Override
    protected void updateNavigationArrows() {
        // INVISIBLE instead of GONE keeps the arrows' space, so the layout does not shift between
        // pages that show different arrows.
        mImageViewLeft.setVisibility(isNavigationLeftVisible() ? View.VISIBLE : View.INVISIBLE);
        mImageViewRight.setVisibility(isNavigationRightVisible() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void initGuideTexts(View view) {
        final int pairing_text_step = getText2();
        final int pairing_text = getText3();

        TextView tutorial_pairing_textView_02 = (TextView) view.findViewById(R.id.guide_view_text);
        // A resource id of 0 means no text: the view keeps its layout text but is hidden while
        // still taking up space.
        if (pairing_text_step != 0) {
            tutorial_pairing_textView_02.setText(getResources().getText(pairing_text_step));
        }
        tutorial_pairing_textView_02.setVisibility(pairing_text_step != 0 ? View.VISIBLE : View.INVISIBLE);

        TextView tutorial_pairing_textView_03 = (TextView) view.findViewById(R.id.guide_view_text_03);
        if (pairing_text != 0) {
            tutorial_pairing_textView_03.setText(getResources().getText(pairing_text));
        }
        tutorial_pairing_textView_03.setVisibility(pairing_text != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    protected abstract int getText2();
    protected abstract int getText3();
}
