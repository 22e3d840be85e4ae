package io.valralor.android.dev.webBrowser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.valralor.android.svet.R;

/**
 * Shows the shop's page from the "url" extra. A navigation to the shop's success address finishes
 * with RESULT_OK; Back finishes with the default RESULT_CANCELED.
 */
public class ActWebBrowser extends AppCompatActivity {

    private static final String SUCCESS_PATH = "site/success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);

        final String successUrl = getString(R.string.url_root) + SUCCESS_PATH;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(successUrl)) {
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
