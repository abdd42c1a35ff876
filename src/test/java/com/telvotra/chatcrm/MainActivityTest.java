package com.telvotra.chatcrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startOpensHomeWithBridgeAndAsksForNotifications() throws Exception {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://chat.northwind.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(bridge(activity) instanceof CRMBridge);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        webView.getWebViewClient().onPageFinished(webView, MainActivity.HOME_URL);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notification_permission_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void targetUrlOpensThatPage() {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("target_url", "https://chat.northwind.example/todo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://chat.northwind.example/todo",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void failedLoadShowsErrorAndRetryLoadsAgain() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        View errorLayout = activity.findViewById(R.id.errorLayout);
        assertEquals(View.GONE, errorLayout.getVisibility());

        webView.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", MainActivity.HOME_URL);
        assertEquals(View.VISIBLE, errorLayout.getVisibility());
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, errorLayout.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pageTurnsPullToRefreshOffAndOn() throws Exception {
        MainActivity activity = launch();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        CRMBridge bridge = bridge(activity);

        Thread page = new Thread(() -> bridge.setRefreshEnabled(false));
        page.start();
        page.join();
        settle();
        assertFalse(swipe.isEnabled());
        bridge.setRefreshEnabled(true);
        settle();
        assertTrue(swipe.isEnabled());
    }
}
