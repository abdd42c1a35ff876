/*
 * Handles Firebase Cloud Messaging callbacks. A new device token is handed to
 * PushRegistrar.sendToServer. A data push is routed by its type field to the matching
 * NotificationHelper method, with string ids parsed to ints first.
 */
package com.telvotra.chatcrm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase Cloud Messaging pushes from the Chat CRM server and shows
 * them as Android notifications. Also refreshes the device token on the
 * server whenever a new one is issued.
 */
public class PushService extends FirebaseMessagingService {

    private static final String TAG = "PushService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushRegistrar.sendToServer(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only the data map is read, so a push without data fields shows nothing from here.
        if (data == null || data.isEmpty()) return;

        // Types other than "lead" and "message" are ignored.
        String type = data.get("type");
        // The catch keeps one malformed payload from crashing the service; the failure is only
        // logged.
        try {
            if ("lead".equals(type)) {
                NotificationHelper.showLeadNotification(
                        getApplicationContext(),
                        parseId(data.get("id")),
                        data.get("name"),
                        data.get("mobile"),
                        data.get("service"),
                        data.get("city"));
            } else if ("message".equals(type)) {
                NotificationHelper.showMessageNotification(
                        getApplicationContext(),
                        parseId(data.get("id")),
                        parseId(data.get("user_id")),
                        data.get("sender_name"),
                        data.get("message"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not show push notification", e);
        }
    }

    /**
     * Null, blank or non-numeric values become 0, e.g. " 42 " gives 42 and "abc" gives 0.
     * NotificationHelper then treats the record as always new and posts it under its fallback
     * notification id.
     */
    private static int parseId(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
