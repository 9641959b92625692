/*
 * Shows the bundled open source licence page from the app's assets in a WebView. The page loads
 * while a progress view is visible; once loading finishes, message 10001 is posted with a
 * one-second delay, and its handler hides the progress view and reveals the WebView.
 */
package com.jallaza.ssremotec;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LicenseActivity extends AppCompatActivity {
    private WebView webView;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        progressView = findViewById(R.id.license_progress);
        webView = (WebView) findViewById(R.id.license);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                handler.sendEmptyMessageDelayed(10001, 1000);
            }
        });
        webView.loadUrl("file:///android_asset/open_source_licenses.html");
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10001:
                    progressView.setVisibility(View.INVISIBLE);
                    synchronized (webView) {
                        webView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing pending messages before destroy keeps a still-queued 10001 from touching the
        // WebView after destroy() has run.
        handler.removeCallbacksAndMessages(null);
        synchronized (webView) {
            webView.destroy();
        }
    }
}
