/*
 * Shows a manual or license page chosen by intent extras: start packs source, title, alternate
 * title and content into an Intent, and onCreate reads them back, sets the action bar title and
 * sets up the WebView. The source string picks the route. A link_in_browser@ prefix opens the URL
 * in another app and closes this screen, and a link_in_app@ prefix loads it in the WebView. The
 * value licences renders HTML chosen by the content extra, and any other value is loaded as a URL.
 * Back presses step through the WebView history before leaving.
 */
package com.britetix.assist.ui.manual;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.licenses.Licenses;
import com.lanvobex.jabraassist.R;

public class ManPageActivity extends ActivityBase {
    private static final String CLASS_NAME = "ManPageActivity";
    private String mTitle;
    private String mContent;
    private WebView mWebView;
    private String mSource;

    public static final String SOURCE_APACHE_2 = "apache-2.0";
    public static final String SOURCE_GOOGLE_PLAY_SERVICES = "google-play-services";

    private static final String TRACK_AS = "TRACK_AS";


    /**
     * Any of these strings may be null, but source must not be, because loadContentIntoWebView
     * calls startsWith on it. A non-empty altTitle replaces title in the action bar.
     */
    public static void start(Activity context, String source, String title, String altTitle, String content) {
        Logg.d(CLASS_NAME, title);
        Intent intent = new Intent(context, ManPageActivity.class);
        intent.putExtra(ManPage.EXTRA_SOURCE, source);
        intent.putExtra(ManPage.EXTRA_CONTENT, content);
        intent.putExtra(ManPage.EXTRA_TITLE, title);
        intent.putExtra(ManPage.EXTRA_ALT_TITLE, altTitle);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_man_page_activity);

        mSource = getIntent().getStringExtra(ManPage.EXTRA_SOURCE);
        mContent = getIntent().getStringExtra(ManPage.EXTRA_CONTENT);
        mTitle = getIntent().getStringExtra(ManPage.EXTRA_TITLE);

        String alt_title = getIntent().getStringExtra(ManPage.EXTRA_ALT_TITLE);
        if (!TextUtils.isEmpty(alt_title)) {
            mTitle = alt_title;
        }

        setActionBarTitle(mTitle);
        initManualWebView();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    private void initManualWebView() {
        mWebView = (WebView) findViewById(R.id.webview);

        // A failure to switch to software rendering is only logged, so the content still loads.
        try {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            AppLog.msg("Exception", e);
        }


        loadContentIntoWebView(mWebView);
    }

    protected void loadContentIntoWebView(WebView webView) {
        if (mSource.startsWith("link_in_browser@")) {
            // The text after the first @ is the target, so link_in_browser@X opens X; finish then
            // closes this screen, which has nothing left to show.
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mSource.split("@")[1])));
            finish();
        } else if (mSource.startsWith("link_in_app@")) {
            webView.loadUrl(mSource.split("@")[1]);
        } else {
            if (mSource.equals("licences"))
                webView.loadDataWithBaseURL("file:///android_asset/html/", supplyContentHtml(), "text/html", "UTF-8", null);
            else
                webView.loadUrl(mSource);
        }
    }


    private String supplyContentHtml() {
        String result = "";

        // An unrecognised content key leaves the result empty, so the WebView shows a blank page.
        switch (mContent) {
            case SOURCE_GOOGLE_PLAY_SERVICES:
                result = Licenses.getLicenseNotice(this);
                break;
            case SOURCE_APACHE_2:
                result = getString(R.string.license_apache2);
                break;
        }
        return result;
    }
}
