/*
 * Static wrappers around Android notification-channel, color-space, service-start and autofill
 * calls, giving other code one place to create the monitor and call channels and to set their
 * sound and description.
 */
package alert;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.media.AudioAttributes;
import android.provider.Settings;
import android.view.View;

import com.belnenex.guvenliokullar.ogrenci_cagirma.MainActivity;

import ui.AppView;

public abstract class NotificationChannels {
    public static NotificationChannel createCallsAndMessagesChannel(String id) {
        // IMPORTANCE_HIGH is the level used for channels meant to get the user's attention.
        return new NotificationChannel(id, "\u00d6\u011frenci çağrıları ve yönetim mesajları",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static void disableSound(NotificationChannel notificationChannel) {
        // Null sound and attributes make the channel silent; like other channel settings, this
        // only takes effect if applied before the channel is registered.
        notificationChannel.setSound(null, null);
    }

    public static NotificationChannel createMonitorChannel() {
        // IMPORTANCE_LOW shows without sound and fits a long-lived connection notice.
        return new NotificationChannel("student_call_monitor", "Güvenli Okullar bağlantısı",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createCallsChannel(String id) {
        return new NotificationChannel(id, "Öğrenci çağrıları", NotificationManager.IMPORTANCE_HIGH);
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void setCallsDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Okul saatlerinde gerçekleşen öğrenci çağrıları");
    }

    public static void setDefaultSound(NotificationChannel notificationChannel, AudioAttributes audioAttributes) {
        notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
    }

    public static void startForegroundService(MainActivity activity, Intent intent) {
        // startForegroundService exists only from API 26, so callers must check the platform level
        // first.
        activity.startForegroundService(intent);
    }

    public static void enableAutofill(AppView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

}
