/*
 * Calls MainActivity's channel the way the Dart side does and checks the effects: showCall posting
 * under the permission and repeat rules, requestPermission asking only when needed, startMonitor
 * and stopMonitor sending intents to StudentCallMonitorService, and an unknown method answering
 * notImplemented. Each test starts from a freshly set up activity and its NotificationManager.
 */
package com.belnenex.guvenliokullar.ogrenci_cagirma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import messages.ChannelCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import results.CallResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private NotificationManager manager;

    @Before
    public void start() {
        // setup() drives the activity through its start-up lifecycle before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = activity.getSystemService(NotificationManager.class);
    }

    // Calls a method on the app's channel as the Dart side does and returns its answer.
    private Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The answer is read right after invokeMethod returns, so only a result given during the
        // call is seen; with none, null is returned.
        Object[] answer = {null};
        activity.invokeMethod(activity.methodChannelName, new ChannelCall(method, arguments), new CallResult() {
            public void success(Object result) {
                answer[0] = result;
            }

            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    private void grant() {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @Test
    public void showCallPostsOnceWithPermissionAndId() {
        // Without the permission showCall still answers true but posts nothing, and this attempt
        // does not block the same id two lines below.
        assertEquals(true, call("showCall", "id", 7, "title", "Ali", "body", "Kapıda"));
        assertEquals("no permission, nothing posted", 0, shadowOf(manager).size());
        grant();
        // No title is given, so the default title checked below is used; the body fills both the
        // text and the expanded text.
        assertEquals(true, call("showCall", "id", 7, "body", "Kapıda", "sound", true, "vibration", false));
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Öğrenci çağrıldı", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Kapıda", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Kapıda", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // sound true with vibration false selects this channel.
        assertEquals("student_calls_v2_sound_steady", posted.getChannelId());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(5, manager.getNotificationChannel("student_calls_v2_sound_steady").getAudioAttributes().getUsage());
        // Clearing the shade makes the size check below count only what the next two calls post.
        manager.cancelAll();
        assertEquals(true, call("showCall", "id", 7, "title", "Ali"));
        assertEquals(true, call("showCall", "title", "Ayşe"));
        assertEquals("repeat within 30 s and missing id post nothing", 0, shadowOf(manager).size());
        // A new id posts again; the silent vibration channel checked below has no sound.
        assertEquals(true, call("showCall", "id", 8, "title", "Ayşe", "sound", false));
        assertEquals("Ayşe", shadowOf(manager).getNotification(8).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(manager.getNotificationChannel("student_calls_v2_silent_vibration").getSound());
    }

    @Test
    public void requestPermissionAsksOnlyWhenNotGranted() {
        assertEquals(true, call("requestPermission"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4201, request.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        // A fresh activity has no recorded request, so the null check below shows that the granted
        // case asks for nothing while still answering true.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grant();
        assertEquals(true, call("requestPermission"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startMonitorStartsTheServiceWithItsSettings() {
        // Camel-case arguments become snake_case extras; 60 and 120 minutes are 01:00 and 02:00.
        assertEquals(true, call("startMonitor", "server", "https://okul", "token", "t", "sound", false,
                "vibration", false, "startMinutes", 60, "endMinutes", 120));
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals("guvenli_okullar.START_CALL_MONITOR", intent.getAction());
        assertEquals(StudentCallMonitorService.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://okul", intent.getStringExtra("server"));
        assertEquals("t", intent.getStringExtra("token"));
        assertFalse(intent.getBooleanExtra("sound", true) || intent.getBooleanExtra("vibration", true));
        assertEquals(60, intent.getIntExtra("start_minutes", 0));
        assertEquals(120, intent.getIntExtra("end_minutes", 0));
        // With no arguments the extras take the defaults: empty server and token, sound and
        // vibration on, and 480 to 1020 minutes, 08:00 to 17:00.
        assertEquals(true, call("startMonitor"));
        intent = shadowOf(activity).getNextStartedService();
        assertEquals("", intent.getStringExtra("server"));
        assertEquals("", intent.getStringExtra("token"));
        assertTrue(intent.getBooleanExtra("sound", false) && intent.getBooleanExtra("vibration", false));
        assertEquals(480, intent.getIntExtra("start_minutes", 0));
        assertEquals(1020, intent.getIntExtra("end_minutes", 0));
    }

    @Test
    public void stopMonitorStopsTheService() {
        call("startMonitor");
        // startMonitor only records the intent, so the test builds the service from it and
        // delivers it as Android would.
        ServiceController<StudentCallMonitorService> service =
                Robolectric.buildService(StudentCallMonitorService.class, shadowOf(activity).getNextStartedService());
        service.create().startCommand(0, 1);
        assertTrue(service.get().running.get());
        // A running monitor keeps notification 64001 on the student_call_monitor channel.
        assertEquals("student_call_monitor", shadowOf(manager).getNotification(64001).getChannelId());
        assertEquals(true, call("stopMonitor"));
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("guvenli_okullar.STOP_CALL_MONITOR", stop.getAction());
        // The stop intent goes to the same instance, which clears running, stops itself and
        // removes 64001.
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(service.get().running.get());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(manager).getNotification(64001));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", call("dismiss"));
    }
}
