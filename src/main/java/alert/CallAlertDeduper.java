/*
 * Suppresses repeat call notifications by storing, in SharedPreferences, the last call id shown
 * and the time it was shown. shouldNotify is synchronized, so the read, compare and write act as
 * one step. Ids of zero or below never notify, and a failed commit also suppresses the alert.
 */
package alert;

import android.content.Context;
import android.content.SharedPreferences;

public final class CallAlertDeduper {
    public static final CallAlertDeduper INSTANCE = new CallAlertDeduper();

    // Returns false when the same call id was already notified within the last 30 seconds.
    public final synchronized boolean shouldNotify(Context context, int callId) {
        context.getClass();
        if (callId <= 0) {
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("student_call_notification_dedup_v1", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        int lastCallId = sharedPreferences.getInt("last_call_id", -1);
        long lastNotifiedAt = sharedPreferences.getLong("last_notified_at", 0);
        if (lastCallId == callId && now - lastNotifiedAt < 30000) {
            return false;
        }
        return sharedPreferences.edit().putInt("last_call_id", callId).putLong("last_notified_at", now).commit();
    }
}
