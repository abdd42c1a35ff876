package com.telvotra.chatcrm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers this device's FCM token with the Chat CRM server so the server
 * can send push notifications to it. Safe to call repeatedly — it only
 * talks to the server when the token or company has changed.
 */
public class PushRegistrar {

    private static final String TAG = "PushRegistrar";

    /** Fetches the current FCM token and uploads it. */
    public static void register(Context context) {
        // Uses the application context so the asynchronous listener does not hold an Activity
        // alive.
        Context appContext = context.getApplicationContext();
        try {
            // getInstance() throws when Firebase has not been initialized. The catch below keeps
            // the caller running.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    Log.w(TAG, "Firebase token not available", task.getException());
                    return;
                }
                sendToServer(appContext, task.getResult());
            });
        } catch (Exception e) {
            // Firebase not initialized — do nothing.
            Log.e(TAG, "Firebase is not set up", e);
        }
    }

    /** Uploads a token (called from register() and from the onNewToken callback). */
    public static void sendToServer(Context context, String fcmToken) {
        if (fcmToken == null || fcmToken.isEmpty()) return;

        SharedPreferences prefs = context.getSharedPreferences(LeadWorker.PREFS_NAME, Context.MODE_PRIVATE);
        // The token is saved before the login check so a later call after login, and unregister(),
        // can still use it.
        prefs.edit().putString("fcm_token", fcmToken).apply();

        int companyId = prefs.getInt("company_id", 0);
        String loginToken = prefs.getString("token", "");
        if (companyId <= 0 || loginToken.isEmpty()) {
            // Not logged in yet — the token is only kept in prefs.
            return;
        }

        // Avoid re-sending the same token to the server on every launch.
        String registeredKey = companyId + ":" + fcmToken;
        // The marker ties the token to the company, e.g. "12:<token>", so switching company or
        // getting a new token sends again.
        if (registeredKey.equals(prefs.getString("fcm_registered", ""))) {
            return;
        }

        // The request runs off the main thread; Android throws NetworkOnMainThreadException for
        // network calls there.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String urlStr = "https://chat.northwind.example/crm/notifications/register-device"
                        + "?company_id=" + companyId
                        + "&token=" + Uri.encode(loginToken)
                        + "&fcm_token=" + Uri.encode(fcmToken)
                        + "&version=" + Uri.encode("1.2.0");

                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Accept", "application/json");
                int code = conn.getResponseCode();
                // The marker is written only on HTTP 200, so any failure is retried on the next
                // call.
                if (code == HttpURLConnection.HTTP_OK) {
                    prefs.edit().putString("fcm_registered", registeredKey).apply();
                    Log.d(TAG, "Push token registered");
                } else {
                    Log.w(TAG, "Push token registration failed: HTTP " + code);
                }
            } catch (Exception e) {
                Log.e(TAG, "Push token registration error", e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Removes this device's push token from the Chat CRM server so it stops
     * receiving notifications. The local "registered" marker is cleared even
     * when the request cannot be sent.
     */
    public static void unregister(Context context, int companyId, String loginToken) {
        SharedPreferences prefs = context.getSharedPreferences(LeadWorker.PREFS_NAME, Context.MODE_PRIVATE);
        String fcmToken = prefs.getString("fcm_token", "");

        // Forget that this token was registered, so it is sent again on the
        // next registration.
        prefs.edit().remove("fcm_registered").apply();

        // The marker was cleared above, before these checks, so it is gone even when nothing is
        // sent.
        if (fcmToken.isEmpty() || companyId <= 0 || loginToken == null || loginToken.isEmpty()) {
            return;
        }

        // The response is never read; the thread only keeps the request off the main thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String urlStr = "https://chat.northwind.example/crm/notifications/unregister-device"
                        + "?company_id=" + companyId
                        + "&token=" + Uri.encode(loginToken)
                        + "&fcm_token=" + Uri.encode(fcmToken);

                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.getResponseCode();
            } catch (Exception e) {
                // best effort; failures are ignored
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
