/*
 * Shows one manual page in a WebView. start packs the source, title and alternative title into an
 * Intent. onCreate reads them back, splits any '#' anchor off the source and sets the action bar
 * title, then initManualWebView picks how to load the source by its prefix: an external browser
 * (closing this screen), an in-app URL, the generated licence notice, or a plain URL. When a page
 * finishes loading with an anchor pending, a Runnable posted to the shared Handler jumps to it
 * after 500 ms, and onBackPressed removes that Runnable before navigating away.
 */
package com.britetix.assist.screen.manual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.screen.MasterActivity;
import com.lanvobex.jabraassist.AssistApp;
import com.lanvobex.jabraassist.R;
import com.britetix.assist.diagnostics.AppLog;

public class ManPageActivity extends MasterActivity {
    private static final String CLASS_NAME = "ManPageActivity";
    private String mHtml;
    private String mAnchor = null;
    private WebView mWebView;
    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * When finish is true the page is launched for result with FINISH_ON_RETURN, so a
     * ManualMenuActivity caller finishes itself once this screen returns.
     */
    public static void start(Activity context, final String html, final String title, final String altTitle, final boolean finish) {
        Logg.d(CLASS_NAME, title);
        Intent intent = new Intent(context, ManPageActivity.class);
        intent.putExtra(ManPage.EXTRA_HTML, html);
        intent.putExtra(ManPage.EXTRA_TITLE, title);
        intent.putExtra(ManPage.EXTRA_ALT_TITLE, altTitle);
        if (finish)
            context.startActivityForResult(intent, ManualMenuActivity.FINISH_ON_RETURN);
        else
            context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        suppressSettingsMenu();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_man_page_activity);
        // Created before the WebView starts loading, because onPageFinished posts the anchor jump
        // to this Handler.
        mHandler = new Handler();

        Intent intent = getIntent();
        mHtml = intent.getStringExtra(ManPage.EXTRA_HTML);
        String mTitle = intent.getStringExtra(ManPage.EXTRA_TITLE);
        String altTitle = intent.getStringExtra(ManPage.EXTRA_ALT_TITLE);

        if (!TextUtils.isEmpty(mHtml)) {
            AppLog.msg(CLASS_NAME, "URL: ", mHtml);

            // Only the first '#' part is kept as the anchor. For example "a/page.htm#sec2" gives
            // mHtml "a/page.htm" and mAnchor "sec2"; a source without '#' leaves mAnchor null.
            String[] components = mHtml.split("#");
            mHtml = components[0];
            mAnchor = components.length == 1 ? null : components[1];
        } else {
            // A null or empty extra becomes "", so the startsWith and equals checks in
            // initManualWebView never see null.
            mHtml = "";
        }
        // A non-empty alternative title replaces the title for both the analytics event and the
        // action bar.
        if (!TextUtils.isEmpty(altTitle)) {
            mTitle = altTitle;
        }

        AssistApp.analytics().trackDeviceManual(mTitle);
        getSupportActionBar().setTitle(mTitle);

        initManualWebView();
    }

    @Override
    public void onBackPressed() {
        // In both branches the pending anchor jump is removed first, so it cannot fire on a page
        // the user has left or after the activity closes.
        if (mWebView.canGoBack()) {
            mHandler.removeCallbacks(mRunnable);
            mWebView.goBack();
        } else {
            mHandler.removeCallbacks(mRunnable);
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initManualWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        // On API 11 and up the WebView draws in software. A failure here is only logged, and
        // loading carries on.
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                AppLog.msg("Exception", e);
            }
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public void onPageFinished(final WebView view, String url) {
                // mAnchor is set only from the launch Intent and is cleared inside the Runnable,
                // so later page loads do not jump again.
                if (mAnchor != null) {
                    mHandler.postDelayed(mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Clearing history here makes canGoBack false for the pages loaded so
                            // far, so Back then leaves the activity instead of stepping through
                            // them.
                            view.clearHistory();
                            String js = "javascript:window.location.hash='#" + mAnchor + "'";
                            view.loadUrl(js);
                            mAnchor = null;
                        }
                    }, 500);
                }
            }
        });
        // For the "link_in_browser@" prefix, the text between the first and second '@' is opened
        // with ACTION_VIEW, and this screen closes because it has nothing to show.
        if (mHtml.startsWith("link_in_browser@")) {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mHtml.split("@")[1])));
            finish();
        } else if (mHtml.startsWith("link_in_app@")) {
            String link = mHtml.split("@")[1];
            mWebView.loadUrl(link);

        } else if (mHtml.equals("licences")) {
            mWebView.loadDataWithBaseURL("file:///android_asset/html/", Licenses.getLicenseNotice(this), "text/html",
                    "UTF-8", null);
        } else {
            mWebView.loadUrl(mHtml);
        }
    }
}
