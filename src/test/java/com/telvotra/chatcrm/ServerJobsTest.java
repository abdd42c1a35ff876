package com.telvotra.chatcrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import crmserver.CrmServer;

/** The jobs that talk to the CRM server, against its replacement in stubs/. */
public class ServerJobsTest extends AppTestBase {
    private CRMBridge page;

    @Before
    public void setUp() throws Exception {
        Path data = Files.createTempFile("crm-data", ".txt");
        Files.writeString(data, "company|7|Northwind Traders|nw-login-7|3\n"
                + "lead|7|101|Asha Verma|+91 98765 43210|SEO|Chandigarh\n"
                + "lead|9|102|Meena Gill|9988776655|Dental Care|Mohali\n"
                + "message|7|201|15|Ravi|Is the offer on?\n");
        startHost(data);
        page = bridge(launch());
    }

    private void login(String token) throws Exception {
        page.onUserAuthenticated(7, "Northwind Traders", token);
        settle();
    }

    private List<WorkInfo> pollWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(LeadWorker.WORK_NAME).get();
    }

    private static long sent(String part) {
        return CrmServer.REQUESTS.stream().filter(request -> request.contains(part)).count();
    }

    @Test
    public void loginSavesItSchedulesThePollAndRegistersThePushTokenOnce() throws Exception {
        login("nw-login-7");
        assertEquals(7, prefs().getInt("company_id", 0));
        assertEquals("Northwind Traders", prefs().getString("company_name", null));
        assertEquals("nw-login-7", prefs().getString("token", null));
        WorkInfo work = pollWork().get(0);
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());

        String fcmToken = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(CrmServer.devices(7).contains(fcmToken));
        assertEquals("7:" + fcmToken, prefs().getString("fcm_registered", null));

        long sentBefore = sent("register-device");
        login("nw-login-7");
        assertEquals(sentBefore, sent("register-device"));
        assertEquals(List.of(work.getId()), pollWork().stream().map(WorkInfo::getId).toList());
    }

    @Test
    public void wrongLoginTokenGetsNoMarker() throws Exception {
        long refused = sent("register-device?company_id=7&token=wrong");
        login("wrong");
        assertEquals(refused + 1, sent("register-device?company_id=7&token=wrong"));
        assertNull(prefs().getString("fcm_registered", null));
    }

    @Test
    public void logoutDropsTheDeviceAndForgetsTheLogin() throws Exception {
        login("nw-login-7");
        page.onUserLoggedOut();
        settle();
        assertFalse(CrmServer.devices(7).contains(prefs().getString("fcm_token", "")));
        assertFalse(prefs().contains("company_id"));
        assertFalse(prefs().contains("token"));
        assertFalse(prefs().contains("fcm_registered"));
        assertEquals("Northwind Traders", prefs().getString("company_name", null));

        prefs().edit().putString("fcm_registered", "7:old").commit();
        page.onUserLoggedOut();
        assertFalse(prefs().contains("fcm_registered"));
    }

    @Test
    public void backgroundPollAnnouncesNewRecordsMovesCursorsAndReminds() throws Exception {
        atLocalHour(11);
        login("nw-login-7");
        runPoll();
        settle();
        assertEquals("🔥 New Lead: Asha Verma", title(notification(101)));
        assertEquals("💬 Ravi", title(notification(500201)));
        assertEquals("3 tasks on your to-do list", title(notification(777001)));
        assertEquals(3, notifications().size());
        assertEquals(101, prefs().getInt("latest_lead_id", 0));
        assertEquals(201, prefs().getInt("latest_message_id", 0));
        assertTrue(prefs().getLong("last_checked_timestamp", 0) > 0);

        dismissAll();
        long polls = sent("/poll?");
        runPoll();
        assertEquals(polls + 1, sent("/poll?"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void unauthenticatedOrFailedPollLeavesTheCursors() throws Exception {
        prefs().edit().putInt("latest_lead_id", 100).commit();
        long refused = sent("/poll?company_id=7&token=wrong");
        login("wrong");
        runPoll();
        settle();
        assertEquals(refused + 1, sent("/poll?company_id=7&token=wrong"));

        CrmServer.start(Path.of("target/no-such-data.txt"));
        long failed = sent("/poll?company_id=7&token=nw-login-7");
        login("nw-login-7");
        runPoll();
        assertEquals(failed + 1, sent("/poll?company_id=7&token=nw-login-7"));
        assertEquals(100, prefs().getInt("latest_lead_id", 0));
        assertFalse(prefs().contains("last_checked_timestamp"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newPushTokenIsKeptAndSentOnlyWhenLoggedIn() throws Exception {
        PushService service = Robolectric.setupService(PushService.class);
        service.onNewToken("token-out");
        settle();
        assertEquals("token-out", prefs().getString("fcm_token", null));
        assertEquals(0, sent("token-out"));

        login("nw-login-7");
        service.onNewToken("token-in");
        settle();
        assertTrue(CrmServer.devices(7).contains("token-in"));
        assertEquals("7:token-in", prefs().getString("fcm_registered", null));
    }
}
