package com.britetix.assist.ui.guide;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.views.CustomViewPager;

/**
 * A guide fragment, i.e. the base fragment for a guide screen.
 */
public abstract class GuideFragment extends Fragment {
    protected boolean mIsVisible;
    protected boolean mResult;
    protected WebView mWebView;
    protected double mScale;
    protected String mHtml;
    protected View rightNavigationButton;
    protected View leftNavigationButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout attributes on the root that need a parent's layout
        // params are not applied.
        View view = inflater.inflate(getLayout(), null, false);
        FontSetter.setRobotoLight(view);

        // Also sets swipe on the host's pager, so this needs an attached host of type
        // GuideFragmentActivity.
        initGuideWebView(view, getHtml());
        // Computes mScale, which stays 0 until this runs and is used by updateWebView.
        initViewSize(view);
        initGuideTexts(view);
        initGuideControls(view);
        // Must run after initGuideControls, which assigns both arrow fields read here.
        updateNavigationArrows();
        return view;
    }

    /**
     * Returns the URL of the page shown in the web view.
     *
     * @return The page URL, empty by default
     */
    @NonNull
    protected String getHtml() {
        return "";
    }

    /**
     * Returns the layout resource used for the root view.
     */
    @LayoutRes
    protected abstract int getLayout();

    /** Sets the strings of this guide screen. */
    protected abstract void initGuideTexts(View view);

    /** Initialises the navigation arrows. */
    protected void initGuideControls(View view) {
        rightNavigationButton = view.findViewById(R.id.guide_right_arrow);
        rightNavigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        leftNavigationButton = view.findViewById(R.id.guide_left_arrow);
        leftNavigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage();
            }
        });
    }

    /**
     * @return True when the left arrow is shown. False otherwise.
     */
    protected boolean isNavigationLeftVisible() {
        return false;
    }

    /**
     * @return True when the right arrow is shown. False otherwise.
     */
    protected boolean isNavigationRightVisible() {
        return false;
    }

    protected void updateNavigationArrows() {
        // Both arrows are hidden by default; subclasses override the visibility methods to show
        // them.
        leftNavigationButton.setVisibility(isNavigationLeftVisible() ? View.VISIBLE : View.GONE);
        rightNavigationButton.setVisibility(isNavigationRightVisible() ? View.VISIBLE : View.GONE);
    }

    protected void nextPage() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The host must be a GuideFragmentActivity. There is no bounds check here, so moving
            // past the last page is left to the pager.
            CustomViewPager viewPager = ((GuideFragmentActivity) activity).getViewPager();
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }

    protected void previousPage() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // There is no bounds check here, so moving before the first page is left to the pager.
            CustomViewPager viewPager = ((GuideFragmentActivity) activity).getViewPager();
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
    }

    protected void setResultCode(boolean result) {
        mResult = result;
    }

    /**
     * Updates WebView content with the new URL.
     *
     * @param newUrl URL to load; an empty value loads an empty page
     */
    protected void updateWebView(@Nullable String newUrl) {
        if (mWebView != null) {
            // The initial scale is a percentage, truncated. For example, a width of 1020 px gives
            // mScale 150.0, which becomes 150.
            mWebView.setInitialScale((int) mScale);
            if (TextUtils.isEmpty(newUrl)) {
                // An empty or null URL shows a blank page instead of calling loadUrl with it.
                mWebView.loadData("<HTML></HTML>", "text/html", "UTF8");
            } else {
                mWebView.loadUrl(newUrl);
            }
        }
    }

    /**
     * When not being displayed, it's possible to halt certain actions.
     * @param isVisible True if page is visible.
     */
    public void onPageVisibility(boolean isVisible) {

    }

    /**
     * Initialises an instance of WebView.
     *
     * @param view    A parent view
     * @param htmlUrl A resource location {@link #getHtml()}
     */
    @SuppressWarnings("all")
    protected void initGuideWebView(final View view, @NonNull final String htmlUrl) {
        mHtml = htmlUrl;

        mWebView = view.findViewById(R.id.animation_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(htmlUrl);
        // Tells the page's JavaScript that there is no network connection.
        mWebView.setNetworkAvailable(false);

        try {
            // A failure here is only logged, and the rest of the setup continues.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            AppLog.msg("Exception", e);
        }

        // A transparent background lets the layout behind the web view show through.
        mWebView.setBackgroundColor(0x00000000);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // Returning true consumes every touch, so the page gets no taps, scrolls or zooms.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The pager is shared by all pages, so each call replaces the setting made by the fragment
        // before it.
        setSwipeNavigation(isSwipePossible());
    }

    protected boolean isSwipePossible() {
        return false;
    }

    /**
     * Enable or disable swipe navigation
     * @param isSwipePossible Whether swipe navigation is possible
     */
    protected void setSwipeNavigation(boolean isSwipePossible) {
        GuideFragmentActivity activity = ((GuideFragmentActivity) getActivity());
        activity.getViewPager().setSwipe(isSwipePossible);
    }

    /**
     * Sizes the scale layout to the screen width and computes the web view scale.
     */
    protected void initViewSize(final View view) {
        LinearLayout mScaleViewLayout = view.findViewById(R.id.scaleViewLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mScaleViewLayout.getLayoutParams();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int maxWidth = displayMetrics.widthPixels;
        // The usable width is the screen width minus the scale layout's horizontal margins.
        int width = maxWidth - params.leftMargin - params.rightMargin;

        // Keeps a 680:590 width-to-height ratio. For example, a width of 1020 gives a height of
        // 885.
        params.height = (int) (590.0 / 680 * width);
        mScaleViewLayout.setLayoutParams(params);

        // Percent of a 680 px reference width. For example, 1020 / 680 * 100 = 150.0.
        mScale = (width / 680d) * 100d;
        AppLog.msg("mScale", mScale);
    }
}
