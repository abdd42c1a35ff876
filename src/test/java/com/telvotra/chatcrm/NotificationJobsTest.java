package com.telvotra.chatcrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class NotificationJobsTest extends AppTestBase {

    private static Intent intentOf(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void leadFromThePageShowsLeadWithActions() {
        bridge(launch()).onNewLead(42, "Asha Verma", "98765 43210", "SEO", "Chandigarh");
        Notification n = notification(42);
        assertEquals(NotificationHelper.CHANNEL_LEADS, n.getChannelId());
        assertEquals("🔥 New Lead: Asha Verma", title(n));
        assertEquals("SEO • 98765 43210 • Chandigarh", text(n));
        assertEquals("View Chat", n.actions[0].title);
        assertEquals("tel:9876543210", intentOf(n.actions[1].actionIntent).getDataString());
        assertEquals("https://wa.me/919876543210?text=Hello%20Asha%20Verma,%20thank%20you%20for%20contacting%20us!",
                intentOf(n.actions[2].actionIntent).getDataString());
        Intent tap = intentOf(n.contentIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://chat.northwind.example/chat", tap.getStringExtra("target_url"));
    }

    @Test
    public void leadWithBlanksFallsBackAndOffersOnlyViewChat() {
        bridge(launch()).onNewLead(43, " ", "", "", null);
        Notification n = notification(43);
        assertEquals("🔥 New Lead: New Customer", title(n));
        assertEquals("Inquiry", text(n));
        assertEquals(1, n.actions.length);
    }

    @Test
    public void messageFromThePageShowsMessageWithReply() {
        bridge(launch()).onNewMessage(7, 15, "Ravi", "Is the offer on?");
        Notification n = notification(500007);
        assertEquals(NotificationHelper.CHANNEL_MESSAGES, n.getChannelId());
        assertEquals("💬 Ravi", title(n));
        assertEquals("Is the offer on?", text(n));
        assertEquals("Reply", n.actions[0].title);
    }

    @Test
    public void testNotificationShowsSampleLeadAndToast() {
        bridge(launch()).triggerTestNotification();
        assertEquals("🔥 New Lead: Sample Person (Test Lead)", title(notification(1001)));
        assertEquals("Test lead notification triggered!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callAndWhatsAppFromThePageStartTheirIntents() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        bridge(activity).openDialer("+91 98765-43210");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+919876543210", dial.getDataString());

        bridge(activity).openWhatsApp("98765 43210", "Hi there & welcome");
        Intent whatsApp = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertEquals("https://wa.me/919876543210?text=Hi%20there%20%26%20welcome", whatsApp.getDataString());

        bridge(activity).openDialer(" ");
        bridge(activity).openWhatsApp("", "Hi");
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void sameLeadOrMessageIsAnnouncedOnceButLeadZeroAlways() {
        CRMBridge page = bridge(launch());
        page.onNewLead(50, "Asha", "", "", "");
        page.onNewMessage(60, 1, "Ravi", "Hi");
        dismissAll();
        page.onNewLead(50, "Asha", "", "", "");
        page.onNewMessage(60, 1, "Ravi", "Hi");
        assertTrue(notifications().isEmpty());

        page.onNewLead(0, "Asha", "", "", "");
        dismissAll();
        page.onNewLead(0, "Asha", "", "", "");
        assertEquals(1, notifications().size());
    }

    @Test
    public void todoReminderOncePerWindowAndDayOnlyInsideWindows() {
        atLocalHour(11);
        NotificationHelper.maybeShowTodoReminder(app, 2);
        Notification n = notification(777001);
        assertEquals("2 tasks on your to-do list", title(n));
        assertEquals("https://chat.northwind.example/todo", intentOf(n.contentIntent).getStringExtra("target_url"));
        dismissAll();
        NotificationHelper.maybeShowTodoReminder(app, 2);
        assertTrue(notifications().isEmpty());

        // No pending task uses the window up.
        atLocalHour(16);
        NotificationHelper.maybeShowTodoReminder(app, 0);
        NotificationHelper.maybeShowTodoReminder(app, 4);
        assertTrue(notifications().isEmpty());

        atLocalHour(20);
        NotificationHelper.maybeShowTodoReminder(app, 4);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushesBecomeTheirNotifications() {
        PushService service = Robolectric.setupService(PushService.class);
        service.onMessageReceived(new RemoteMessage(Map.of("type", "lead", "id", "70", "name", "Meena",
                "mobile", "9988776655", "service", "Dental Care", "city", "Mohali")));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "message", "id", "71", "user_id", "3",
                "sender_name", "Meena", "message", "Friday?")));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "invoice", "id", "72")));
        service.onMessageReceived(new RemoteMessage(Map.of()));
        assertEquals("🔥 New Lead: Meena", title(notification(70)));
        assertEquals("💬 Meena", title(notification(500071)));
        assertEquals(2, notifications().size());
    }
}
