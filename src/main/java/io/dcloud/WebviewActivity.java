package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page at the "url" extra, or at the intent's data, in a WebView that fills the screen.
 */
public class WebviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tests find this WebView as the first child of android.R.id.content.
        WebView webView = new WebView(this);
        setContentView(webView);
        // The url extra wins over the intent's data. With neither, the WebView is shown empty.
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = getIntent().getDataString();
        }
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
