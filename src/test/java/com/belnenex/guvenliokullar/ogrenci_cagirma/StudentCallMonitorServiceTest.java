/*
 * Runs StudentCallMonitorService against a local SchoolServer that serves PENDING and waits for
 * the monitor thread's posts. It checks the call and message notifications, that a later poll
 * repeats none, the login notice for a refused token, that an empty window fetches nothing, and
 * which URLs requireSchoolNetworkUrl accepts.
 */
package com.belnenex.guvenliokullar.ogrenci_cagirma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import school.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class StudentCallMonitorServiceTest {
    /**
     * Two calls and one message; the second call's created_at is x, which no date format parses,
     * so its text ends right after the dash.
     */
    private static final String PENDING = "{\"calls\": ["
            + "{\"id\": 1, \"student_id\": 11, \"student_name\": \"Ali\", \"service_name\": \"Servis 3\", \"created_at\": \"2026-12-23T10:15:00\"},"
            + "{\"id\": 2, \"student_id\": 12, \"student_name\": \"Ayşe\", \"service_name\": \"Servis 4\", \"created_at\": \"x\"}],"
            + " \"messages\": [{\"id\": 12, \"title\": \"Tatil\", \"message\": \"Okul kapalı\", \"priority\": \"ACIL\"}]}";

    private HttpServer server;
    private ServiceController<StudentCallMonitorService> service;
    private NotificationManager manager;

    @Before
    public void startServer() throws Exception {
        Path file = Files.createTempFile("pending", ".json");
        Files.write(file, PENDING.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, read back in startMonitor; the tests show the
        // token secret is accepted and old is not.
        server = SchoolServer.start(0, "secret", file);
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        server.stop(0);
    }

    private void startMonitor(String token, int startMinutes, int endMinutes) {
        Intent intent = new Intent("guvenli_okullar.START_CALL_MONITOR")
                .putExtra("server", "http://127.0.0.1:" + server.getAddress().getPort())
                .putExtra("token", token).putExtra("sound", false)
                .putExtra("start_minutes", startMinutes).putExtra("end_minutes", endMinutes);
        service = Robolectric.buildService(StudentCallMonitorService.class, intent).create().startCommand(0, 1);
        manager = service.get().getSystemService(NotificationManager.class);
    }

    /**
     * Posting happens on the monitor thread, so this checks every 50 ms for up to about 5 seconds.
     */
    private Notification await(int id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Notification posted = shadowOf(manager).getNotification(id);
            if (posted != null) {
                return posted;
            }
            Thread.sleep(50);
        }
        fail("notification " + id + " was not posted");
        return null;
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void postsEachPendingItemOnce() throws Exception {
        // 0 to 1440 holds every minute of the day, 0 through 1439, so the first pass fetches at
        // once.
        startMonitor("secret", 0, 1440);
        // Call notifications use the student_id as their id, so Ali is 11 and Ayşe is 12.
        Notification call = await(11);
        assertEquals("Ali çağrıldı", text(call, Notification.EXTRA_TITLE));
        assertEquals("Servis 3 — 10:15", text(call, Notification.EXTRA_TEXT));
        assertEquals("student_calls_v2_silent_vibration", call.getChannelId());
        assertEquals("Servis 4 — ", text(await(12), Notification.EXTRA_TEXT));
        // The message with id 12 posts under 700012, apart from the call notification 12.
        Notification message = await(700012);
        assertEquals("ACİL • Tatil", text(message, Notification.EXTRA_TITLE));
        assertEquals("Okul kapalı", text(message, Notification.EXTRA_BIG_TEXT));
        manager.cancelAll();
        // 6 seconds outlasts the loop's 5-second sleep, so at least one more poll runs; its items
        // are already recorded, so nothing comes back after cancelAll.
        Thread.sleep(6000);
        assertEquals("the second poll posts nothing again", 0, shadowOf(manager).size());
    }

    @Test
    public void wrongTokenAsksForLogin() throws Exception {
        startMonitor("old", 0, 1440);
        // The server refuses old and the session refresh fails, so the login notice 64002 appears
        // and no call is posted.
        assertEquals("Güvenli Okullar girişi gerekli", text(await(64002), Notification.EXTRA_TITLE));
        assertNull(shadowOf(manager).getNotification(11));
    }

    @Test
    public void outsideTheWindowNothingIsFetched() throws Exception {
        // With start and end both 0, minute >= 0 && minute < 0 never holds, so only the monitor's
        // own notification 64001 exists.
        startMonitor("secret", 0, 0);
        assertNotNull(shadowOf(manager).getNotification(64001));
        Thread.sleep(1000);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void plainHttpOnlyToTheSchoolNetwork() throws Exception {
        // Any https URL passes; plain http only to localhost or to the 10, 127, 172.16 to 172.31,
        // 192.168 and 169.254 ranges.
        String[] allowed = {"https://example.com/a", "http://localhost:8080", "http://10.1.2.3", "http://127.0.0.1",
            "http://172.16.0.1", "http://172.31.255.255", "http://192.168.1.1", "http://169.254.0.1"};
        for (String url : allowed) {
            assertEquals(url, StudentCallMonitorService.requireSchoolNetworkUrl(url).toString());
        }
        // Refused: a public address, 172.32 just past its range, any other host name, malformed or
        // out-of-range numbers and other schemes.
        String[] refused = {"http://8.8.8.8", "http://172.32.0.1", "http://school.local", "http://10.a.0.1",
            "http://10.0.0", "http://10..0.1", "http://256.1.1.1", "ftp://10.0.0.1"};
        for (String url : refused) {
            try {
                StudentCallMonitorService.requireSchoolNetworkUrl(url);
                fail(url);
            } catch (SecurityException expected) {
            }
        }
    }
}
