package com.sellato.ytfind;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows url in a WebView, with title in the action bar. Both are set by the caller before the
 * activity starts.
 */
public class WebViewActivity extends AppCompatActivity {
    /**
     * Statics, not intent extras, so the last caller's values win. Set both before starting the
     * activity.
     */
    public static String title = "";
    public static String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }
}
