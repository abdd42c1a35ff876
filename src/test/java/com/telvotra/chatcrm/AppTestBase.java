package com.telvotra.chatcrm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import crmserver.CrmServer;

/** Runs the app under Robolectric and reaches its parts the way the app joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final TimeZone ZONE = TimeZone.getDefault();
    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(ZONE);
    }

    /** Picks a time zone in which the local hour is now the given one. */
    protected static void atLocalHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(hour - utcHour + 12, 24) - 12)));
    }

    /** Brings up the CRM server replacement, and WorkManager as Android's app startup does. */
    protected void startHost(Path data) throws Exception {
        CrmServer.start(data);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Runs the scheduled poll once, as Android's job scheduler does when its period is over and the network is there. */
    protected void runPoll() throws Exception {
        UUID work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(LeadWorker.WORK_NAME).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setPeriodDelayMet(work);
        driver.setAllConstraintsMet(work);
    }

    protected static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    protected static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    protected static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The CRMBridge that MainActivity attached to its WebView, as the page sees it. */
    protected static CRMBridge bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return (CRMBridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(LeadWorker.PREFS_NAME, Context.MODE_PRIVATE);
    }

    protected List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    protected void dismissAll() {
        app.getSystemService(NotificationManager.class).cancelAll();
    }

    protected Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Runs what waits on the main looper, then waits for the app's request threads. */
    protected static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Thread-\\d+")) thread.join(20000);
        }
    }
}
