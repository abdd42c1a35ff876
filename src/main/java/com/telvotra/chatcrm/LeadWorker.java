/*
 * Polls a server in the background for leads and messages newer than the ids it last stored, and
 * shows a notification for each one. It authenticates with the company id and token CRMBridge
 * saves at login plus the WebView's cookies. The highest ids seen are kept in the same
 * preferences, so each run asks only for what is new. Every run reports success, even after an
 * HTTP or parse error, so WorkManager does not retry and simply waits for the next period.
 */
package com.telvotra.chatcrm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeadWorker extends Worker {
    private static final String TAG = "LeadWorker";
    /**
     * CRMBridge opens this same file name, so login data and the poll progress share one store.
     */
    public static final String PREFS_NAME = "BrandFlyPrefs";
    public static final String WORK_NAME = "BrandFly_Lead_Poll_Work";

    public LeadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * With the KEEP policy, calling this again on every login leaves an existing schedule in place
     * instead of restarting it; the CONNECTED constraint holds each run until the device has a
     * network.
     */
    public static void schedulePeriodicWork(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(
                LeadWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWorkRequest
        );
        Log.d(TAG, "Scheduled periodic LeadWorker");
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Before login these default to 0 and "", and the since-ids default to 0, so a first run
        // asks for everything from the start.
        int companyId = prefs.getInt("company_id", 0);
        String token = prefs.getString("token", "");
        int lastLeadId = prefs.getInt("latest_lead_id", 0);
        int lastMessageId = prefs.getInt("latest_message_id", 0);

        HttpURLConnection connection = null;
        try {
            StringBuilder urlString = new StringBuilder("https://chat.crm.example/crm/notifications/poll?");
            // Credentials are added only when both are present, otherwise the request relies on
            // cookies alone. With company 7, token "abc" and stored ids 12 and 30 the query reads
            // "company_id=7&token=abc&since_lead_id=12&since_message_id=30".
            if (companyId > 0 && !token.isEmpty()) {
                urlString.append("company_id=").append(companyId).append("&token=").append(token).append("&");
            }
            urlString.append("since_lead_id=").append(lastLeadId)
                     .append("&since_message_id=").append(lastMessageId);

            URL url = new URL(urlString.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");

            // Pass the WebView's session cookies along with the request
            CookieManager cookieManager = CookieManager.getInstance();
            // CookieManager holds the WebView's cookies for the app, so a logged-in web session
            // also authenticates this background request.
            String cookieString = cookieManager.getCookie("https://chat.crm.example");
            if (cookieString != null && !cookieString.isEmpty()) {
                connection.setRequestProperty("Cookie", cookieString);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();

                JSONObject response = new JSONObject(responseBuilder.toString());
                boolean authenticated = response.optBoolean("authenticated", false);
                // Returning here leaves the stored ids untouched, so the next run repeats the same
                // since-values.
                if (!authenticated) {
                    Log.w(TAG, "Poll response: not authenticated yet");
                    return Result.success();
                }

                int latestLeadId = response.optInt("latest_lead_id", 0);
                int latestMsgId = response.optInt("latest_message_id", 0);

                // Process new leads
                JSONArray newLeads = response.optJSONArray("new_leads");
                if (newLeads != null && newLeads.length() > 0) {
                    for (int i = 0; i < newLeads.length(); i++) {
                        // A non-object element makes getJSONObject throw into the outer catch,
                        // which also skips the id update below.
                        JSONObject lead = newLeads.getJSONObject(i);
                        // A missing id becomes 0.
                        int id = lead.optInt("id");
                        String name = lead.optString("name", "New Customer");
                        String mobile = lead.optString("mobile", "");
                        String service = lead.optString("service", "Inquiry");
                        String city = lead.optString("city", "");
                        NotificationHelper.showLeadNotification(context, id, name, mobile, service, city);
                    }
                }

                // Process new messages
                JSONArray newMessages = response.optJSONArray("new_messages");
                if (newMessages != null && newMessages.length() > 0) {
                    // Show a notification for each message
                    for (int i = 0; i < newMessages.length(); i++) {
                        JSONObject msg = newMessages.getJSONObject(i);
                        int id = msg.optInt("id");
                        int from = msg.optInt("user_id");
                        String senderName = msg.optString("sender_name", "Customer");
                        String text = msg.optString("message", "");
                        NotificationHelper.showMessageNotification(context, id, from, senderName, text);
                    }
                }

                // Update tracking indices
                SharedPreferences.Editor editor = prefs.edit();
                // Stored ids only move forward: with 12 stored, a server value of 15 is saved,
                // while 0 (the default when the field is missing) or 12 leaves 12 in place.
                if (latestLeadId > lastLeadId) {
                    editor.putInt("latest_lead_id", latestLeadId);
                }
                if (latestMsgId > lastMessageId) {
                    editor.putInt("latest_message_id", latestMsgId);
                }
                // The timestamp is written only after an authenticated 200 response, not on failed
                // runs.
                editor.putLong("last_checked_timestamp", System.currentTimeMillis());
                editor.apply();

                // Check pending to-dos
                int todoCount = response.optInt("todo_count", 0);
                NotificationHelper.maybeShowTodoReminder(context, todoCount);

                Log.d(TAG, "LeadWorker finished successfully. Server lead ID: " + latestLeadId);
            } else {
                // Any non-200 code is only logged, and the stored ids stay as they were.
                Log.w(TAG, "LeadWorker HTTP error code: " + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "LeadWorker error during polling", e);
        } finally {
            // This also runs on the early return for an unauthenticated response, so the
            // connection is released on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached after errors as well, so failures never trigger WorkManager's retry or backoff.
        return Result.success();
    }
}
