/*
 * Shows a web page in a WebView, taking the URL from the launching intent's "url" extra, with a
 * progress bar visible while it loads; onCreate sets the layout, then setUpWebView configures the
 * view and starts the load, or finishes the activity when no URL was passed.
 */
package com.lanravex.android.arc;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class BoardNoticeActivity extends FragmentActivity {
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(BoardNoticeActivity.class);

    ProgressBar progressBar;
    WebView webView;
    RemoteControlApplication app;

    private void setUpWebView() {
        getActionBar().setTitle(R.string.board_notice);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAppCacheEnabled(false);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                // Progress runs from 0 to 100: at 100 the bar is removed from the layout, and any
                // lower value shows it again, so each new page load brings it back.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Setting a WebViewClient makes links followed inside the page load in this WebView
        // instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient() {
        });

        String url = getIntent().getStringExtra("url");

        if (url == null) {
            finish();
            return;
        }

        logger.debug("load url >> " + url);

        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (RemoteControlApplication) getApplicationContext();
        setContentView(R.layout.board_notice);
        setUpWebView();
    }
}
