/*
 * Shows one web page in a WebView under the standard toolbar. The URL and title come from the
 * "url" and "title" intent extras. JavaScript is turned on and the view's background is
 * transparent. Both values are fields marked @State so the companion saver can store them in the
 * instance state.
 */
package com.norvivex.recipe;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evernote.android.state.State;

public class WebViewActivity extends BaseActivity {
    /**
     * Package-private so the state saver in the same package can read and write it.
     */
    @State
    String mTitle;
    @State
    String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Each field stays null when its extra is missing.
        if (getIntent().hasExtra("url")) {
            mUrl = getIntent().getStringExtra("url");
        }
        if (getIntent().hasExtra("title")) {
            mTitle = getIntent().getStringExtra("title");
        }

        setTitle(mTitle);

        loadWebPage(mUrl);
        // Called after setContentView so that R.id.toolbar exists.
        setupToolbar();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String url){
        WebView webView = findViewById(R.id.description);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient());

        webView.loadUrl(url);
    }
}
