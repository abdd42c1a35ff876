package com.telvotra.chatcrm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Shows the CRM web app in a WebView, with CRMBridge attached so the page can reach the app.
 */
public class MainActivity extends Activity {
    public static final String HOME_URL = "https://chat.northwind.example/";
    /** The name under which the page finds CRMBridge: window.AndroidBridge. */
    public static final String BRIDGE_NAME = "AndroidBridge";

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View progressBar;
    private View errorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        progressBar = findViewById(R.id.progressBar);
        errorLayout = findViewById(R.id.errorLayout);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new CRMBridge(this), BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            // Called for main-frame failures only.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                errorLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(webView::reload);
        findViewById(R.id.btnRetry).setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            webView.reload();
        });

        // A notification opens the page it is about.
        String targetUrl = getIntent().getStringExtra("target_url");
        webView.loadUrl(targetUrl != null ? targetUrl : HOME_URL);

        askNotificationPermission();
    }

    /** Called by CRMBridge from a WebView background thread. */
    public void setPullRefreshAllowed(boolean allowed) {
        runOnUiThread(() -> swipeRefreshLayout.setEnabled(allowed));
    }

    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.notification_permission_title)
                .setMessage(R.string.notification_permission_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
