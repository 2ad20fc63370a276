/*
 * The Runnable of StudentCallMonitorService's monitor thread. While the service runs it reads the
 * stored settings, and inside the school-hours minute window polls the server for pending calls and
 * priority messages, posting each one once; it then sleeps 5 seconds.
 */
package com.belnenex.guvenliokullar.ogrenci_cagirma;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallMonitorLoop implements Runnable {
    /**
     * Shared with the service: run reads its running flag and settings, and poll records shown
     * items in its pendingNotifications.
     */
    public final StudentCallMonitorService service;

    public CallMonitorLoop(StudentCallMonitorService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The flag is checked once per cycle, so after it is cleared the loop ends within one
        // sleep; an interrupt during the sleep ends it at once.
        while (service.running.get()) {
            // Settings are read again on every cycle, so a new server, token or window takes
            // effect on the next pass without restarting the thread.
            SharedPreferences settings = service.getSharedPreferences("student_call_monitor_v1", Context.MODE_PRIVATE);
            String server = settings.getString("server", "");
            String token = settings.getString("token", "");
            boolean sound = settings.getBoolean("sound", true);
            boolean vibration = settings.getBoolean("vibration", true);
            Calendar now = Calendar.getInstance();
            // Minutes since midnight: 14:30 gives 14 * 60 + 30 = 870; the defaults 480 and 1020
            // mean from 08:00 up to, but not including, 17:00.
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            if (!server.isEmpty() && !token.isEmpty() && minute >= settings.getInt("start_minutes", 480)
                    && minute < settings.getInt("end_minutes", 1020)) {
                try {
                    try {
                        poll(service, server, token, sound, vibration);
                    } catch (IllegalStateException e) {
                        // A non-200 answer: the session may have expired.
                        if (!StudentCallMonitorService.refreshSession(server, token)) {
                            service.showLoginRequiredNotification();
                        }
                    }
                } catch (IOException | JSONException | SecurityException e) {
                    // Failures are only logged; the loop keeps running and tries again after the
                    // next sleep.
                    Log.w("StudentCallMonitor", "Polling failed: " + e);
                }
            }
            try {
                // Runs after every pass, inside or outside the window and after a failure, so the
                // server is asked at most about once every 5 seconds.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void poll(StudentCallMonitorService service, String server, String token, boolean sound,
            boolean vibration) throws IOException, JSONException {
        JSONObject pending = StudentCallMonitorService.fetchJson(server + "/api/notifications/pending", token);
        JSONArray calls = pending.optJSONArray("calls");
        // A missing calls array is skipped; a call without an integer id or student_id throws
        // JSONException, which ends this poll after the items before it were posted.
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // put returns the earlier value for a key, so null marks an id not seen before; the
            // call: and message: prefixes keep call 12 and message 12 apart.
            if (service.pendingNotifications.put("call:" + call.getInt("id"), Boolean.TRUE) == null) {
                service.showCallNotification(call.getInt("student_id"), call.optString("student_name"),
                        call.optString("service_name"), call.optString("created_at"), sound, vibration);
            }
        }
        JSONArray messages = pending.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (service.pendingNotifications.put("message:" + message.getInt("id"), Boolean.TRUE) == null) {
                service.showPriorityNotification(message.getInt("id"), message.optString("title"),
                        message.optString("message"), message.optString("priority"), sound, vibration);
            }
        }
    }
}
