/*
 * Shows one page of a swipeable guide. It inflates a subclass layout, sizes a picture area to the
 * screen width, and sets up a WebView the user cannot touch. It also wires two arrow buttons to
 * move the host pager, and subclasses fill in the texts. onCreateView runs these steps in a fixed
 * order. Later visibility changes reload or clear the WebView through updateWebView, which zooms
 * by the scale that initViewSize computed. Paging and swipe control go through the host activity,
 * which must be a GuideFragmentActivity because each of those calls casts getActivity() to it.
 */
package com.britetix.assist.screen.guide;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.views.CustomViewPager;
import com.britetix.assist.diagnostics.AppLog;

public abstract class GuideFragment extends Fragment {

    protected boolean mIsVisible;
    protected WebView mWebView;
    protected View mImageViewRight;
    protected View mImageViewLeft;
    protected double mScale;
    protected String mHtml;
    protected boolean mResult;

    public GuideFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayout(), null, false);
        FontSetter.setRobotoLight(view);

        initGuideWebView(view, getHtml());
        initViewSize(view);
        initGuideTexts(view);
        initGuideControls(view);

        // This reads the arrow fields, so it must come after initGuideControls, which assigns
        // them; run earlier, it would throw on null views.
        updateNavigationArrows();
        return view;
    }

    protected void initGuideControls(View view) {
        mImageViewRight = view.findViewById(R.id.guide_right_arrow);
        mImageViewRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });
        mImageViewLeft = view.findViewById(R.id.guide_left_arrow);
        mImageViewLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage();
            }
        });
    }

    /**
     * The empty default makes updateWebView load a blank page; subclasses return the address to
     * show.
     */
    protected String getHtml() {
        return "";
    }

    /**
     * These three hooks default to false, so arrows stay hidden and swiping stays off unless a
     * subclass overrides them.
     */
    protected boolean isNavigationLeftVisible() {
        return false;
    }
    protected boolean isNavigationRightVisible() {
        return false;
    }
    protected boolean isSwipePossible() {
        return false;
    }

    protected void updateNavigationArrows() {
        mImageViewLeft.setVisibility(isNavigationLeftVisible() ? View.VISIBLE : View.GONE);
        mImageViewRight.setVisibility(isNavigationRightVisible() ? View.VISIBLE : View.GONE);
    }

    protected void nextPage() {
        FragmentActivity activity = getActivity();
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        CustomViewPager viewPager = ((GuideFragmentActivity) activity).getViewPager();
        // This moves one page forward with animation; previousPage mirrors it one page back.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    protected void previousPage() {
        FragmentActivity activity = getActivity();
        CustomViewPager viewPager = ((GuideFragmentActivity) activity).getViewPager();
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    /**
     * It only stores the flag; InfoGuideFragment passes it to the activity when the page becomes
     * visible.
     */
    protected void setResultCode(boolean result) {
        mResult = result;
    }

    protected void updateWebView(String html) {
        if (mWebView != null) {
            // mScale is a percentage of the 680-pixel-wide picture, so the page starts zoomed to
            // fit the scaled area.
            mWebView.setInitialScale((int) mScale);
            // An empty or null string loads an empty HTML document, which blanks a hidden page;
            // any other string goes to loadUrl, so it is treated as an address.
            if (TextUtils.isEmpty(html)) {
                mWebView.loadData("<HTML></HTML>", "text/html", "UTF8");
            } else {
                mWebView.loadUrl(html);
            }
        }
    }


    protected void initGuideWebView(View view, String html) {
        mHtml = html;
        mWebView = (WebView) view.findViewById(R.id.animation_webview);
        // The software layer type needs API level 11; if it fails, the exception is logged and
        // setup goes on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception ignored) {
                AppLog.msg("Exception", ignored);
            }
        }

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // Returning true consumes every touch, so the user cannot scroll, zoom or tap the page.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Only a page already marked visible loads its content at creation; hidden pages wait for
        // a visibility change to load.
        if (mIsVisible) {
            setSwipeNavigation(isSwipePossible());
            updateWebView(html);
        }
    }

    protected void setSwipeNavigation(boolean swipe) {
        CustomViewPager viewPager = ((GuideFragmentActivity) getActivity()).getViewPager();
        viewPager.setSwipe(swipe);
    }

    protected void initViewSize(final View view) {
        LinearLayout scaleViewLayout = (LinearLayout) view.findViewById(R.id.scaleViewLayout);
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) scaleViewLayout.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // The usable width is the display width minus the layout's side margins.
        final int screenWidth = metrics.widthPixels - layout.leftMargin - layout.rightMargin;

        // height to width ratio of the 680x590 picture
        final double PICTURE_ASPECT_RATIO = 590.0 / 680;
        // For example, a 1080-pixel width with no margins gives a height of 590/680 × 1080 ≈
        // 937.06, truncated to 937.
        layout.height = (int) (PICTURE_ASPECT_RATIO * screenWidth);
        scaleViewLayout.setLayoutParams(layout);

        // For the same 1080 pixels, 1080/680 × 100 ≈ 158.8, which setInitialScale later truncates
        // to 158.
        mScale = ((double) screenWidth / (double) 680) * 100;
        AppLog.msg("mScale", mScale);
    }

    protected abstract int getLayout();

    protected abstract void initGuideTexts(View view);
}
