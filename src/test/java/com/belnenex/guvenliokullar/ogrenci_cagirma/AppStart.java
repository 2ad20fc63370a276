/*
 * Launches MainActivity under Robolectric and replays a JSON script of steps, each a method call
 * on the activity's channel, a permission answer or a wait. After every step the start intents the
 * activity issued are fed to one service instance; at the end the active notifications are printed
 * and the service is destroyed. Each answer and notification goes to standard output.
 */
package com.belnenex.guvenliokullar.ogrenci_cagirma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import messages.ChannelCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import results.CallResult;

/**
 * Starts the app as Android would and plays the Dart side's part from a script:
 * mvn -q test -Dtest=AppStart -Dscript=FILE (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Built from the first start intent only; later intents go to the same instance, as they would
     * reach a service already running.
     */
    private ServiceController<StudentCallMonitorService> service;
    /**
     * Counts up from 1 so each start command gets its own id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("script"))), "UTF-8"));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("method")) {
                Map<String, Object> arguments = new HashMap<>();
                JSONObject given = step.optJSONObject("arguments");
                // A step without arguments gives an empty map; values keep the types the JSON
                // parser gives, such as Integer or Boolean.
                for (Iterator<String> keys = given == null ? null : given.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    arguments.put(key, given.get(key));
                }
                String method = step.getString("method");
                activity.invokeMethod(activity.methodChannelName, new ChannelCall(method, arguments), new CallResult() {
                    public void success(Object result) {
                        System.out.println(method + " -> " + result);
                    }

                    public void notImplemented() {
                        System.out.println(method + " -> notImplemented");
                    }
                });
            } else if (step.has("allow")) {
                // A false answer grants nothing; permissions granted by an earlier step stay
                // granted.
                if (step.getBoolean("allow")) {
                    shadowOf((Application) activity.getApplicationContext())
                            .grantPermissions("android.permission.POST_NOTIFICATIONS");
                }
                System.out.println("allow -> " + step.getBoolean("allow"));
            } else if (step.has("wait")) {
                // The wait is in seconds and may be fractional: 1.5 sleeps 1500 ms; idling the
                // main looper then runs the tasks posted meanwhile.
                Thread.sleep((long) (step.getDouble("wait") * 1000));
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Android hands the started services their intents; Robolectric only records them.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(StudentCallMonitorService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
        for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId() + " [" + notification.getChannelId() + "] "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (service != null) {
            service.destroy();
        }
    }
}
