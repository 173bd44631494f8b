/*
 * Shows a page in a WebView, with an optional title above it, and reports RESULT_OK however the
 * activity closes.
 */
package gg.ralvolin.billing.service;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opens the "url" extra (a payment page) in a WebView that keeps the navigation inside it, with the
 * "title" extra above it when given. Answers RESULT_OK when the user leaves it: the caller checks
 * the payment itself.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        // A missing or empty title extra hides the title, so the page takes the whole screen.
        title.setVisibility(TextUtils.isEmpty(title.getText()) ? View.GONE : View.VISIBLE);
        root.addView(title);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links loading inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        // A height of 0 with a weight of 1 gives the WebView all the height the title leaves.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void finish() {
        // The result is set in finish, so every way out passes through it, the back key included.
        setResult(Activity.RESULT_OK);
        super.finish();
    }
}
