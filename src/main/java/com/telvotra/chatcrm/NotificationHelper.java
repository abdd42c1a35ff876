/*
 * Builds and posts the app's Android notifications: new-lead alerts, chat-message alerts and a
 * twice-daily to-do reminder, each on its own channel. Each show method first checks state in the
 * preferences file named by LeadWorker.PREFS_NAME. Leads and messages check a per-type list of ids
 * already notified, and the reminder checks a per-day window flag. The method then makes sure the
 * channels exist, builds a notification whose tap opens MainActivity with a target_url extra, and
 * posts it. Request codes and notification ids are offset per kind, so leads, their buttons and
 * messages that share a record id do not overwrite each other.
 */
package com.telvotra.chatcrm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {

    public static final String CHANNEL_LEADS = "brandfly_leads_channel";
    public static final String CHANNEL_MESSAGES = "brandfly_messages_channel";
    public static final String CHANNEL_TODO = "brandfly_todo_channel";
    /**
     * Fixed id, so a newer to-do reminder replaces the previous one in the tray instead of
     * stacking; it also serves as that reminder's PendingIntent request code.
     */
    private static final int TODO_NOTIFICATION_ID = 777001;

    // To-do reminder windows (24h). Each window fires at most once per day,
    // so reopening the app later the same morning will not spam the user
    // with repeated notifications.
    private static final int[] TODO_HOURS = {10, 15};
    private static final int TODO_WINDOW_HOURS = 3;
    private static Bitmap logoBitmap;

    /**
     * Synchronized so concurrent callers decode the resource at most once; later calls return the
     * same cached Bitmap for the life of the process.
     */
    private static synchronized Bitmap brandLogo(Context ctx) {
        if (logoBitmap == null) {
            logoBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_notification_large);
        }
        return logoBitmap;
    }

    /**
     * Each show method calls this before posting, so it must stay repeatable. On Android 8.0 and
     * later, re-creating an existing channel id only updates its name and description, so sound,
     * vibration or light changes here apply only to channels not yet created. Below API 26 nothing
     * happens, and each notification's own priority and defaults apply instead.
     */
    public static void createNotificationChannels(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) return;

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build();

            // High importance for new leads — pops up + heads-up + sound
            NotificationChannel leadChan = new NotificationChannel(
                    CHANNEL_LEADS,
                    "New Customer Leads",
                    NotificationManager.IMPORTANCE_HIGH
            );
            leadChan.setDescription("High priority alerts when a customer lead arrives in CRM");
            leadChan.enableLights(true);
            leadChan.setLightColor(Color.parseColor("#667eea"));
            leadChan.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds: no delay, then three
            // 250 ms pulses separated by 100 ms pauses.
            leadChan.setVibrationPattern(new long[]{0, 250, 100, 250, 100, 250});
            leadChan.setSound(soundUri, audioAttributes);
            leadChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(leadChan);

            // High importance for new messages
            NotificationChannel msgChan = new NotificationChannel(
                    CHANNEL_MESSAGES,
                    "Customer Chat Messages",
                    NotificationManager.IMPORTANCE_HIGH
            );
            msgChan.setDescription("Alerts when a customer sends a new chat message");
            msgChan.enableLights(true);
            msgChan.setLightColor(Color.parseColor("#764ba2"));
            msgChan.enableVibration(true);
            msgChan.setSound(soundUri, audioAttributes);
            msgChan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(msgChan);

            // Default importance for to-do reminders — no peeking, just sound + tray entry
            NotificationChannel todoChan = new NotificationChannel(
                    CHANNEL_TODO,
                    "To-do Reminders",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // Unlike the other two channels, this one keeps the system default sound, lights and
            // vibration.
            todoChan.setDescription("Reminder at 10 AM and 3 PM when your to-do list has tasks");
            nm.createNotificationChannel(todoChan);
        }
    }

    /**
     * Returns true the first time we see this (type, id) pair, so the same
     * record is notified only once.
     */
    private static synchronized boolean firstTime(Context ctx, String type, int id) {
        // Ids of zero or below cannot be tracked, so they count as new and are notified every
        // time.
        if (id <= 0) return true;
        SharedPreferences prefs = ctx.getSharedPreferences(LeadWorker.PREFS_NAME, Context.MODE_PRIVATE);
        // Each type keeps its own list, so a lead and a message sharing an id are tracked
        // independently.
        String key = "notified_" + type;
        // The ids are stored as one comma-joined string in arrival order, oldest first, e.g.
        // "12,15,40".
        String stored = prefs.getString(key, "");
        List<String> list = new ArrayList<>();
        if (!stored.isEmpty()) {
            String[] parts = stored.split(",");
            for (String p : parts) list.add(p);
        }
        String idStr = String.valueOf(id);
        if (list.contains(idStr)) return false;
        list.add(idStr);
        // keep only last 300 ids so prefs don't grow unbounded
        while (list.size() > 300) list.remove(0);
        // commit() writes synchronously before returning true. Because the method is synchronized,
        // two pushes for the same id cannot both pass the check.
        prefs.edit().putString(key, TextUtils.join(",", list)).commit();
        return true;
    }

    /**
     * If we are inside one of the to-do reminder windows (10 AM or 3 PM)
     * AND the user has pending tasks AND we haven't already fired in this
     * window today, show a reminder notification. Fires at most once per
     * window per day.
     */
    public static synchronized void maybeShowTodoReminder(Context ctx, int pendingCount) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        int hour = now.get(java.util.Calendar.HOUR_OF_DAY);
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(now.getTime());

        SharedPreferences prefs = ctx.getSharedPreferences(LeadWorker.PREFS_NAME, Context.MODE_PRIVATE);
        for (int windowStart : TODO_HOURS) {
            if (hour >= windowStart && hour < windowStart + TODO_WINDOW_HOURS) {
                // The date in the key makes each window available again the next day; old keys are
                // never removed.
                String key = "todo_reminder_" + today + "_" + windowStart;
                if (prefs.getBoolean(key, false)) continue;
                // mark first so the same window cannot fire twice
                prefs.edit().putBoolean(key, true).putString("todo_reminder_last", key).commit();
                if (pendingCount <= 0) return; // window consumed silently if nothing pending
                showTodoNotification(ctx, pendingCount, windowStart);
                return;
            }
        }
    }

    private static void showTodoNotification(Context ctx, int pendingCount, int windowStart) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        createNotificationChannels(ctx);

        Intent openIntent = new Intent(ctx, MainActivity.class);
        openIntent.putExtra("target_url", "https://chat.northwind.example/todo");
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require an explicit mutability flag; FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing PendingIntent with the same request code.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentPi = PendingIntent.getActivity(ctx, TODO_NOTIFICATION_ID, openIntent, piFlags);

        // Singular only for exactly one: 1 gives "1 task on your to-do list", 4 gives "4 tasks on
        // your to-do list".
        String title = pendingCount == 1
                ? "1 task on your to-do list"
                : pendingCount + " tasks on your to-do list";
        // Only the 10 AM window (start below 12) gets the greeting; the 3 PM window does not.
        String body = (windowStart < 12 ? "Good morning! " : "")
                + "Open the To-do List to call back leads and finish today's follow-ups.";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_TODO)
                .setSmallIcon(R.drawable.ic_stat_brandfly)
                .setLargeIcon(brandLogo(ctx))
                .setColor(Color.parseColor("#18066a"))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(contentPi);
        nm.notify(TODO_NOTIFICATION_ID, builder.build());
    }

    public static void showLeadNotification(Context ctx, int id, String name, String mobile, String service, String city) {
        if (!firstTime(ctx, "lead", id)) return;

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        createNotificationChannels(ctx);

        // Blank or whitespace-only fields fall back: name and service get placeholder text, while
        // city and mobile become empty so their parts are left out below.
        String safeName = (name != null && !name.trim().isEmpty()) ? name : "New Customer";
        String safeService = (service != null && !service.trim().isEmpty()) ? service : "Inquiry";
        String safeCity = (city != null && !city.trim().isEmpty()) ? city : "";
        String safeMobile = (mobile != null && !mobile.trim().isEmpty()) ? mobile : "";

        // Open App Intent (Chat Page)
        Intent openAppIntent = new Intent(ctx, MainActivity.class);
        openAppIntent.putExtra("target_url", "https://chat.northwind.example/chat");
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The lead id is the request code, so each lead gets its own PendingIntent instead of
        // overwriting a shared one's extras.
        PendingIntent contentPi = PendingIntent.getActivity(ctx, id, openAppIntent, piFlags);

        // Example: service "Website", mobile "98 765" and no city give "Website • 98 765"; a
        // missing part drops out along with its separator.
        String shortBody = safeService + (safeMobile.isEmpty() ? "" : " • " + safeMobile) + (safeCity.isEmpty() ? "" : " • " + safeCity);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_LEADS)
                .setSmallIcon(R.drawable.ic_stat_brandfly)
                .setLargeIcon(brandLogo(ctx))
                .setColor(Color.parseColor("#18066a"))
                .setContentTitle("🔥 New Lead: " + safeName)
                .setContentText(shortBody)
                .setSubText("Northwind CRM")
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle("🔥 New Customer Lead: " + safeName).bigText("Service: " + safeService + "\nPhone: " + (safeMobile.isEmpty() ? "N/A" : safeMobile) + "\nCity: " + (safeCity.isEmpty() ? "N/A" : safeCity)))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL) // sound, vibration & lights
                .setContentIntent(contentPi);

        // Add quick actions (Call & WhatsApp buttons!)
        builder.addAction(new NotificationCompat.Action.Builder(
                R.drawable.ic_notification_lead, "View Chat", contentPi).build());

        // Call and WhatsApp buttons appear only when a mobile number is present; otherwise only
        // View Chat is shown.
        if (!safeMobile.isEmpty()) {
            // CALL button: opens native dialer directly with number populated
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // Keeps digits and plus signs only, so "+1 (555) 010" dials as "+1555010".
            callIntent.setData(Uri.parse("tel:" + safeMobile.replaceAll("[^0-9+]", "")));
            // Offsets 100000 and 200000 keep the call and WhatsApp request codes apart from the
            // content intent, whose code is the bare id.
            PendingIntent callPi = PendingIntent.getActivity(ctx, 100000 + id, callIntent, piFlags);
            builder.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_lead, "📞 Call", callPi).build());

            // WHATSAPP button: opens wa.me chat with pre-filled welcome message
            String waNumber = safeMobile.replaceAll("[^0-9]", "");
            // A bare 10-digit number gets the 91 prefix, so "98765 43210" becomes "919876543210";
            // numbers of other lengths are used as stripped, with no plus sign.
            if (waNumber.length() == 10) {
                waNumber = "91" + waNumber;
            }
            Intent waIntent = new Intent(Intent.ACTION_VIEW);
            // Only the name is encoded here; the rest of the pre-filled text is already
            // percent-encoded in the literal.
            waIntent.setData(Uri.parse("https://wa.me/" + waNumber + "?text=Hello%20" + Uri.encode(safeName) + ",%20thank%20you%20for%20contacting%20us!"));
            PendingIntent waPi = PendingIntent.getActivity(ctx, 200000 + id, waIntent, piFlags);
            builder.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification_lead, "💬 WhatsApp", waPi).build());
        }

        // Posting under the lead id replaces any tray entry with that id; untracked ids all share
        // 1001, so each such lead replaces the previous one.
        nm.notify(id > 0 ? id : 1001, builder.build());
    }

    public static void showMessageNotification(Context ctx, int id, int userId, String senderName, String messageText) {
        if (!firstTime(ctx, "msg", id)) return;

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        createNotificationChannels(ctx);

        Intent openAppIntent = new Intent(ctx, MainActivity.class);
        openAppIntent.putExtra("target_url", "https://chat.northwind.example/chat");
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The 500000 offset keeps this request code apart from a lead content intent with the same
        // id.
        PendingIntent contentPi = PendingIntent.getActivity(ctx, id + 500000, openAppIntent, piFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_brandfly)
                .setLargeIcon(brandLogo(ctx))
                .setColor(Color.parseColor("#18066a"))
                .setContentTitle("💬 " + (senderName != null ? senderName : "Customer"))
                .setContentText(messageText != null ? messageText : "Sent a new message")
                .setSubText("Chat CRM")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contentPi)
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_notification_lead, "Reply", contentPi).build());

        // The same offset keeps a message from replacing a lead notification with the same id; ids
        // of zero or below all share 2002.
        nm.notify(id > 0 ? 500000 + id : 2002, builder.build());
    }
}
