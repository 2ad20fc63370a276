/*
 * Serves two channel paths through one field. handleReply treats target as another
 * CallMethodHandler whose own target is a Callback, while onMethodCall treats target as the
 * MainActivity, so an instance built with the wrong object fails with a cast error. onMethodCall
 * dispatches on the method name to show a call notification, request notification permission, or
 * start or stop StudentCallMonitorService. Each of these cases answers TRUE, and any other name is
 * answered with notImplemented.
 */
package alert;

import android.app.Notification;
import android.app.PendingIntent;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belnenex.guvenliokullar.ogrenci_cagirma.MainActivity;
import com.belnenex.guvenliokullar.ogrenci_cagirma.StudentCallMonitorService;

import ui.Callback;

import helpers.ArrayIndexes;

import notifications.BigTextStyle;
import notifications.NotificationCompatBuilder;
import notifications.NotificationManagerCompat;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import results.CallResult;

import messages.ChannelCall;

import channels.ChannelMessageHandler;
import channels.MethodHandler;

public final class CallMethodHandler implements ChannelMessageHandler, MethodHandler {
    public final Object target;

    public CallMethodHandler(Object obj) {
        this.target = obj;
    }

    @Override
    public void handleReply(Object obj) {
        CallMethodHandler inner = (CallMethodHandler) this.target;
        // A missing reply, or one without a readable boolean "handled", counts as not handled.
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((Callback) inner.target).complete(handled);
    }

    @Override
    public void onMethodCall(ChannelCall call, CallResult result) {
        MainActivity activity = (MainActivity) this.target;
        String method = call.method;
        String text = "";
        switch (method) {
            case "showCall":
                {
                    // A missing id becomes 0, which CallAlertDeduper rejects, so such a call posts
                    // nothing but still answers TRUE.
                    Integer idArg = (Integer) call.argument("id");
                    int callId;
                    if (idArg != null) {
                        callId = idArg;
                    } else {
                        callId = 0;
                    }
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "\u00d6\u011frenci \u00e7a\u011fr\u0131ld\u0131";
                    }
                    String bodyArg = (String) call.argument("body");
                    if (bodyArg != null) {
                        text = bodyArg;
                    }
                    Boolean soundArg = (Boolean) call.argument("sound");
                    boolean sound;
                    if (soundArg != null) {
                        sound = soundArg;
                    } else {
                        sound = true;
                    }
                    Boolean vibrationArg = (Boolean) call.argument("vibration");
                    boolean vibration;
                    if (vibrationArg != null) {
                        vibration = vibrationArg;
                    } else {
                        vibration = true;
                    }
                    // Posts only when notifications are allowed: below API 33 no runtime
                    // permission is needed, from API 33 the check must return 0, and the same id
                    // must not have been shown within the last 30 seconds.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || ArrayIndexes.checkNotificationPermission(activity) == PackageManager.PERMISSION_GRANTED)
                            && CallAlertDeduper.INSTANCE.shouldNotify(activity, callId)) {
                        // The pending intent uses callId as its request code, so each call id gets
                        // its own intent, and a tap returns to the existing MainActivity instead
                        // of stacking a new one.
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(activity, callId, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        int defaults = sound && vibration ? Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                                : sound ? Notification.DEFAULT_SOUND : vibration ? Notification.DEFAULT_VIBRATE : 0;
                        // E.g. sound true and vibration false give DEFAULT_SOUND alone. The channel id is
                        // chosen from the same two flags, because on newer platforms the channel's
                        // own settings decide sound and vibration.
                        NotificationCompatBuilder builder =
                                new NotificationCompatBuilder(activity, activity.notificationChannelId(sound, vibration));
                        Notification notification = builder.notification;
                        notification.icon = android.R.drawable.ic_dialog_info;
                        builder.contentTitle = NotificationCompatBuilder.limit(title);
                        builder.contentText = NotificationCompatBuilder.limit(text);
                        BigTextStyle style = new BigTextStyle();
                        style.bigText = NotificationCompatBuilder.limit(text);
                        builder.setStyle(style);
                        builder.priority = Notification.PRIORITY_HIGH;
                        builder.addFlag(Notification.FLAG_AUTO_CANCEL);
                        builder.contentIntent = pendingIntent;
                        notification.defaults = defaults;
                        Notification built = builder.build();
                        // callId also serves as the notification id passed to the sender.
                        new NotificationManagerCompat(activity).notify(callId, built);
                    }
                    // TRUE is returned whether the notification was posted or suppressed.
                    result.success(Boolean.TRUE);
                    return;
                }
            case "stopMonitor":
                {
                    // The service is stopped by delivering a stop action through startService, not
                    // through stopService.
                    Intent intent = new Intent(activity, StudentCallMonitorService.class);
                    intent.setAction("guvenli_okullar.STOP_CALL_MONITOR");
                    activity.startService(intent);
                    result.success(Boolean.TRUE);
                    return;
                }
            case "requestPermission":
                {
                    Integer firstIndex = 0;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Asks only on API 33 and later when the permission is not yet granted;
                    // otherwise it replies TRUE at once.
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU
                            && ArrayIndexes.checkNotificationPermission(activity) != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
                        HashSet<Integer> skippedIndexes = new HashSet<>();
                        if (TextUtils.isEmpty(permissions[0])) {
                            throw new IllegalArgumentException("Permission request for permissions "
                                    + Arrays.toString(permissions) + " must not contain null or empty values");
                        }
                        if (sdkInt < Build.VERSION_CODES.TIRAMISU
                                && TextUtils.equals(permissions[0], Manifest.permission.POST_NOTIFICATIONS)) {
                            skippedIndexes.add(firstIndex);
                        }
                        int skippedCount = skippedIndexes.size();
                        String[] filtered = skippedCount > 0 ? new String[1 - skippedCount] : permissions;
                        if (skippedCount > 0) {
                            if (skippedCount != 1) {
                                if (!skippedIndexes.contains(firstIndex)) {
                                    filtered[0] = permissions[0];
                                }
                                activity.requestPermissions(permissions, 4201);
                            }
                        } else {
                            // requestPermissions is asynchronous and its outcome for code 4201
                            // arrives later in the activity, so TRUE here only means the request
                            // was issued.
                            activity.requestPermissions(permissions, 4201);
                        }
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
            case "startMonitor":
                {
                    Intent intent = new Intent(activity, StudentCallMonitorService.class);
                    intent.setAction("guvenli_okullar.START_CALL_MONITOR");
                    String server = (String) call.argument("server");
                    // A missing server or token becomes empty.
                    intent.putExtra("server", server == null ? "" : server);
                    String token = (String) call.argument("token");
                    intent.putExtra("token", token != null ? token : "");
                    Boolean soundArg = (Boolean) call.argument("sound");
                    intent.putExtra("sound", soundArg != null ? soundArg.booleanValue() : true);
                    Boolean vibrationArg = (Boolean) call.argument("vibration");
                    intent.putExtra("vibration", vibrationArg != null ? vibrationArg.booleanValue() : true);
                    Integer startMinutes = (Integer) call.argument("startMinutes");
                    // The window defaults are 480 and 1020 minutes, that is 8 and 17 hours.
                    intent.putExtra("start_minutes", startMinutes != null ? startMinutes.intValue() : 480);
                    Integer endMinutes = (Integer) call.argument("endMinutes");
                    intent.putExtra("end_minutes", endMinutes != null ? endMinutes.intValue() : 1020);
                    // From API 26 the service must be started through startForegroundService when
                    // the app may be in the background; below that a plain start is enough.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannels.startForegroundService(activity, intent);
                    } else {
                        activity.startService(intent);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
            default:
                break;
        }
        // Any method name not matched above ends up here.
        result.notImplemented();
    }
}
