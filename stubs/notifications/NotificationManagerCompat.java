/*
 * Stand-in for androidx.core's NotificationManagerCompat: posts through NotificationManager.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    private final NotificationManager manager;

    /**
     * Public constructor in this stub, unlike androidx, where instances come only from
     * NotificationManagerCompat.from(context).
     */
    public NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
