package com.telvotra.chatcrm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Path;

/**
 * The app's start, not a test: Robolectric, standing in for Android, launches MainActivity as the
 * launcher would and this prints what the screen holds and the app's log. With -Dcompany=ID
 * -Dtoken=LOGIN the page's login follows, and the background poll that it schedules runs once, as
 * Android's scheduler would run it, against the CRM server replacement; the notifications it posts
 * are printed.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        startHost(Path.of("stubs/crm-data.txt"));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("URL loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge for the page: window." + MainActivity.BRIDGE_NAME + " = "
                + bridge(activity).getClass().getSimpleName());
        for (int id : new int[]{R.id.swipeRefreshLayout, R.id.webView, R.id.progressBar, R.id.errorLayout}) {
            View view = activity.findViewById(id);
            System.out.println("View " + app.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }

        String company = System.getProperty("company");
        if (company == null) return;
        bridge(activity).onUserAuthenticated(Integer.parseInt(company), "", System.getProperty("token", ""));
        settle();
        runPoll();
        System.out.println("Push token registered: " + prefs().getString("fcm_registered", "no"));
        System.out.println("Cursors: lead " + prefs().getInt("latest_lead_id", 0)
                + ", message " + prefs().getInt("latest_message_id", 0));
        for (Notification n : notifications()) {
            StringBuilder actions = new StringBuilder();
            if (n.actions != null) {
                for (Notification.Action action : n.actions) actions.append(" [").append(action.title).append(']');
            }
            System.out.println("Notification (" + n.getChannelId() + "): "
                    + title(n) + " | " + text(n) + actions);
        }
    }
}
