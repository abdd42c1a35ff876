/*
 * Gives scripts in a WebView a set of callbacks that hand login state, notification requests and
 * contact actions to native code. Login stores company id, name and token in the same shared
 * preferences file LeadWorker polls with, then schedules that polling and push registration.
 * Logout reads the id and token back for unregistering before removing them, so that read has to
 * come first.
 */
package com.telvotra.chatcrm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class CRMBridge {
    private final Context context;

    /**
     * The context backs preference access, notifications and activity launches; the intents below
     * set FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an Activity.
     */
    public CRMBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void onUserAuthenticated(int companyId, String companyName, String token) {
        SharedPreferences prefs = context.getSharedPreferences(LeadWorker.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt("company_id", companyId).putString("company_name", companyName).putString("token", token).apply();

        // Ensure WorkManager Workers start
        LeadWorker.schedulePeriodicWork(context);

        // Register for remote push notifications
        PushRegistrar.register(context);
    }

    @JavascriptInterface
    public void onUserLoggedOut() {
        SharedPreferences prefs = context.getSharedPreferences(LeadWorker.PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored these fall back to 0 and an empty string, and are passed to
        // unregister as they are.
        int companyId = prefs.getInt("company_id", 0);
        String deviceToken = prefs.getString("token", "");

        // Unregister from push notifications
        PushRegistrar.unregister(context, companyId, deviceToken);

        prefs.edit().remove("company_id").remove("token").apply();
    }

    @JavascriptInterface
    public void onNewLead(int leadId, String name, String mobile, String service, String city) {
        NotificationHelper.showLeadNotification(context, leadId, name, mobile, service, city);
    }

    @JavascriptInterface
    public void onNewMessage(int msgId, int userId, String senderName, String message) {
        NotificationHelper.showMessageNotification(context, msgId, userId, senderName, message);
    }

    @JavascriptInterface
    public void setRefreshEnabled(boolean enabled) {
        // Only a bridge built with a MainActivity context can change pull-to-refresh; with any
        // other context the call does nothing.
        if (context instanceof MainActivity) {
            ((MainActivity) context).setPullRefreshAllowed(enabled);
        }
    }

    @JavascriptInterface
    public void triggerTestNotification() {
        NotificationHelper.showLeadNotification(
                context,
                0, // test lead id
                "Sample Person (Test Lead)",
                "+910000000000",
                "GMB & SEO Marketing",
                "Chandigarh"
        );
        Toast.makeText(context, "Test lead notification triggered!", Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void openDialer(String phone) {
        if (phone == null || phone.trim().isEmpty()) return;
        // Keeps digits and plus signs only, so "+91 98765-43210" becomes "+919876543210".
        String cleanPhone = phone.replaceAll("[^0-9+]", "");
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + cleanPhone));
        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialIntent);
    }

    @JavascriptInterface
    public void openWhatsApp(String phone, String message) {
        if (phone == null || phone.trim().isEmpty()) return;
        // Plus signs are stripped too, and only an exactly ten-digit result gets 91 in front:
        // "98765 43210" becomes "919876543210", while other lengths pass unchanged. A null message
        // becomes empty text before encoding.
        String cleanPhone = phone.replaceAll("[^0-9]", "");
        if (cleanPhone.length() == 10) {
            cleanPhone = "91" + cleanPhone;
        }
        Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
        String uriString = "https://wa.me/" + cleanPhone + "?text=" + Uri.encode(message != null ? message : "");
        whatsappIntent.setData(Uri.parse(uriString));
        whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(whatsappIntent);
    }
}
