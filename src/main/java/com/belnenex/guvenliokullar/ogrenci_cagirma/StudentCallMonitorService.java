/*
 * Runs a foreground service that saves the server, token, sound, vibration and minute settings
 * from a start intent. It keeps an ongoing status notification and starts a background thread only
 * when the running flag goes from false to true. Helper methods post student-call,
 * priority-message and login-required notifications on channels whose ids encode the sound and
 * vibration choices. They also talk to the server over HttpURLConnection with a bearer token.
 * Every request URL first passes through requireSchoolNetworkUrl, which admits HTTPS anywhere but
 * plain HTTP only to localhost or private, loopback and link-local IPv4 literals.
 */
package com.belnenex.guvenliokullar.ogrenci_cagirma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.IBinder;

import alert.NotificationChannels;
import alert.CallAlertDeduper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import helpers.ArrayIndexes;

import notifications.BigTextStyle;
import notifications.NotificationCompatBuilder;
import notifications.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

public final class StudentCallMonitorService extends Service {
  /**
   * Timestamp patterns run from most to least detailed: with milliseconds and zone, without
   * milliseconds, without zone, and down to minutes only.
   */
  public static final List<String> dateFormats = Arrays.asList(new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm"});
  /**
   * Set true when onStartCommand launches the monitor thread and cleared by stopMonitoring and
   * onDestroy, so a later start command can launch a new thread.
   */
  public final AtomicBoolean running = new AtomicBoolean(false);
  public final LinkedHashMap<String, Boolean> pendingNotifications = new LinkedHashMap<>();

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    // Channels exist only from API 26; the monitor channel is registered here before any start
    // command posts the foreground notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = NotificationChannels.createMonitorChannel();
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(channel);
    }

  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A STOP action returns START_NOT_STICKY, so the system does not recreate the service after it
    // has stopped itself.
    if (Objects.equals(intent != null ? intent.getAction() : null, "guvenli_okullar.STOP_CALL_MONITOR")) {
      this.stopMonitoring();
      return START_NOT_STICKY;
    } else {
      // Only START rewrites the settings; a null intent or another action keeps the stored values
      // and still reaches the foreground setup below. A missing server or token is stored as an
      // empty string, sound and vibration default to true, and the minute bounds default to 480
      // and 1020.
      if (Objects.equals(intent != null ? intent.getAction() : null, "guvenli_okullar.START_CALL_MONITOR")) {
        String server = intent.getStringExtra("server");
        String token = intent.getStringExtra("token");
        this.getSharedPreferences("student_call_monitor_v1", MODE_PRIVATE).edit().putString("server", server == null ? "" : server).putString("token", token != null ? token : "").putBoolean("sound", intent.getBooleanExtra("sound", true)).putBoolean("vibration", intent.getBooleanExtra("vibration", true)).putInt("start_minutes", intent.getIntExtra("start_minutes", 480)).putInt("end_minutes", intent.getIntExtra("end_minutes", 1020)).apply();
      }

      NotificationCompatBuilder builder = new NotificationCompatBuilder(this, "student_call_monitor");
      builder.notification.icon = android.R.drawable.ic_lock_idle_alarm;
      builder.contentTitle = NotificationCompatBuilder.limit("Güvenli Okullar bildirimleri aktif");
      builder.contentText = NotificationCompatBuilder.limit("Yalnızca ayarlanan okul saatlerinde bağlantı kurulur");
      builder.addFlag(Notification.FLAG_ONGOING_EVENT);
      builder.priority = Notification.PRIORITY_LOW;
      builder.contentIntent = this.createContentIntent(64001);
      Notification notification = builder.build();
      // startForeground runs on every non-stop command, so the status notification with id 64001
      // is refreshed each time; the same number is also its content intent request code.
      this.startForeground(64001, notification);
      // compareAndSet succeeds only while running is false, so a repeated START while running
      // refreshes the settings and notification but starts no second thread.
      if (!this.running.compareAndSet(false, true)) {
        return START_STICKY;
      } else {
        Thread monitorThread = new Thread(new CallMonitorLoop(this));
        monitorThread.start();
        return START_STICKY;
      }
    }
  }

  @Override
  public final void onDestroy() {
    this.running.set(false);
    super.onDestroy();
  }

  /**
   * Clearing running first lets the next START command launch a fresh thread; stopForeground(true)
   * also removes the ongoing notification.
   */
  public final void stopMonitoring() {
    this.running.set(false);
    this.stopForeground(true);
    this.stopSelf();
  }

  /**
   * Produces the same id as MainActivity.channelId, so the four sound and vibration combinations
   * map to four channels; for example, sound false with vibration true gives
   * "student_calls_v2_silent_vibration".
   */
  public static String channelIdFor(boolean sound, boolean vibration) {
    String soundPart = sound ? "sound" : "silent";
    String vibrationPart = vibration ? "vibration" : "steady";
    return "student_calls_v2_" + soundPart + "_" + vibrationPart;
  }

  /**
   * Android does not allow an existing channel's sound or vibration to be changed once it is
   * created, which is why each combination gets its own id. Re-registering an existing id on every
   * notification leaves those settings as they were.
   */
  public final void createChannel(String id, boolean sound, boolean vibration) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = NotificationChannels.createCallsAndMessagesChannel(id);
      channel.enableVibration(vibration);
      if (sound) {
        AudioAttributes audioAttributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        NotificationChannels.setDefaultSound(channel, audioAttributes);
      } else {
        NotificationChannels.disableSound(channel);
      }

      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(channel);
    }

  }

  /**
   * SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a new
   * one. Because FLAG_UPDATE_CURRENT matches PendingIntents by request code for the same intent,
   * each caller passes its notification id so different notifications keep separate
   * PendingIntents.
   */
  public final PendingIntent createContentIntent(int requestCode) {
    Intent launchIntent = new Intent(this, MainActivity.class);
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(this, requestCode, launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public final void showCallNotification(int studentId, String studentName, String serviceName, String createdAt, boolean sound, boolean vibration) {
    // The deduper decides per student whether to alert again; when it refuses, nothing is posted.
    if (!CallAlertDeduper.INSTANCE.shouldNotify(this, studentId)) {
      return;
    }

    // When createdAt cannot be parsed the time stays empty, so the content text ends at the dash
    // with no time after it.
    String time = "";
    Date parsed = ArrayIndexes.parseDate(createdAt);
    if (parsed != null) {
      time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(parsed);
    }

    String channelId = channelIdFor(sound, vibration);
    this.createChannel(channelId, sound, vibration);
    NotificationCompatBuilder builder = new NotificationCompatBuilder(this, channelId);
    builder.notification.icon = android.R.drawable.ic_dialog_info;
    builder.contentTitle = NotificationCompatBuilder.limit(studentName.concat(" çağrıldı"));
    builder.contentText = NotificationCompatBuilder.limit(serviceName + " — " + time);
    builder.priority = Notification.PRIORITY_HIGH;
    builder.addFlag(Notification.FLAG_AUTO_CANCEL);
    builder.contentIntent = this.createContentIntent(studentId);
    Notification notification = builder.build();
    NotificationManagerCompat manager = new NotificationManagerCompat(this);
    // Using studentId as the notification id means a new call for the same student replaces that
    // student's earlier notification instead of adding another.
    manager.notify(studentId, notification);
  }

  public final void showPriorityNotification(int notificationId, String title, String message, String priority, boolean sound, boolean vibration) {
    String channelId = channelIdFor(sound, vibration);
    this.createChannel(channelId, sound, vibration);
    // Only exact matches count: "ACIL" gives the "ACİL • " prefix, "ONEMLI" gives "ÖNEMLİ • ", and
    // any other value gives none. A null priority throws here.
    String priorityText = priority.equals("ACIL") ? "ACİL • " : (priority.equals("ONEMLI") ? "ÖNEMLİ • " : "");
    NotificationCompatBuilder builder = new NotificationCompatBuilder(this, channelId);
    builder.notification.icon = android.R.drawable.ic_dialog_email;
    builder.contentTitle = NotificationCompatBuilder.limit(priorityText.concat(title));
    builder.contentText = NotificationCompatBuilder.limit(message);
    BigTextStyle style = new BigTextStyle();
    style.bigText = NotificationCompatBuilder.limit(message);
    builder.setStyle(style);
    builder.priority = Notification.PRIORITY_HIGH;
    builder.addFlag(Notification.FLAG_AUTO_CANCEL);
    // The offset keeps priority-message ids apart from student-call ids, which are the raw student
    // id; for example, message 12 is posted as 700012 and does not replace the call notification
    // for student 12.
    int id = notificationId + 700000;
    builder.contentIntent = this.createContentIntent(id);
    Notification notification = builder.build();
    NotificationManagerCompat manager = new NotificationManagerCompat(this);
    manager.notify(id, notification);
  }

  public final void showLoginRequiredNotification() {
    // Posted on the monitor channel with the fixed id 64002, so repeated calls replace one
    // notification rather than stacking.
    NotificationCompatBuilder builder = new NotificationCompatBuilder(this, "student_call_monitor");
    builder.notification.icon = android.R.drawable.ic_dialog_alert;
    builder.contentTitle = NotificationCompatBuilder.limit("Güvenli Okullar girişi gerekli");
    builder.contentText = NotificationCompatBuilder.limit("Çağrı bildirimlerini sürdürmek için uygulamayı açın.");
    builder.addFlag(Notification.FLAG_AUTO_CANCEL);
    builder.contentIntent = this.createContentIntent(64002);
    Notification notification = builder.build();
    NotificationManagerCompat manager = new NotificationManagerCompat(this);
    manager.notify(64002, notification);
  }

  /**
   * Returns the whole response body parsed as one JSON object. A non-200 status throws
   * IllegalStateException, which is unchecked and not among the declared exceptions.
   */
  public static JSONObject fetchJson(String rawUrl, String token) throws IOException, JSONException {
    URL url = requireSchoolNetworkUrl(rawUrl);
    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

    try {
      httpConnection.setRequestMethod("GET");
      httpConnection.setConnectTimeout(6000);
      httpConnection.setReadTimeout(6000);
      httpConnection.setRequestProperty("Authorization", "Bearer ".concat(token));
      if (httpConnection.getResponseCode() != 200) {
        throw new IllegalStateException("HTTP");
      }

      InputStream inputStream = httpConnection.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8192);
      String body;
      try {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        // Reads in 8192-char chunks until read returns -1, so the full body is buffered in memory
        // before parsing.
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
          writer.write(buffer, 0, read);
        }
        body = writer.toString();
      } catch (Throwable e) {
        ArrayIndexes.closeFinally(reader, e);
        throw e;
      }
      reader.close();
      return new JSONObject(body);
    } finally {
      httpConnection.disconnect();
    }
  }

  /**
   * Posts to baseUrl with "/api/session/refresh" appended and reports true only for status 200.
   * Other statuses return false rather than throwing, while connection errors still raise
   * IOException.
   */
  public static boolean refreshSession(String baseUrl, String token) throws IOException {
    URL url = requireSchoolNetworkUrl(baseUrl.concat("/api/session/refresh"));
    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

    try {
      httpConnection.setRequestMethod("POST");
      httpConnection.setConnectTimeout(6000);
      httpConnection.setReadTimeout(6000);
      httpConnection.setRequestProperty("Authorization", "Bearer ".concat(token));
      httpConnection.setDoOutput(true);
      OutputStream outputStream = httpConnection.getOutputStream();
      try {
        // Writing zero bytes with output enabled sends the POST with an empty body.
        outputStream.write(new byte[0]);
      } catch (Throwable e) {
        ArrayIndexes.closeFinally(outputStream, e);
        throw e;
      }
      outputStream.close();
      return httpConnection.getResponseCode() == 200;
    } finally {
      httpConnection.disconnect();
    }
  }

  // Plain HTTP is only allowed for localhost and private IPv4 addresses.
  public static URL requireSchoolNetworkUrl(String rawUrl) throws MalformedURLException {
    // Throws MalformedURLException for unparseable text, and SecurityException for any other
    // scheme or for a plain-HTTP host that is not allowed.
    URL url = new URL(rawUrl);
    if (Objects.equals(url.getProtocol(), "https")) {
      return url;
    } else if (!Objects.equals(url.getProtocol(), "http")) {
      throw new SecurityException("Yalniz HTTP ve HTTPS baglantilari desteklenir.");
    } else if (Objects.equals(url.getHost(), "localhost")) {
      return url;
    } else {
      String host = url.getHost();
      // Only a literal dotted IPv4 address can pass from here. Exactly four dot-separated parts
      // must each parse as an int from 0 to 255, so a hostname such as school.local, a three-part
      // host such as 10.0.0 or a part such as "a" fails.
      List<String> parts = Arrays.asList(host.split("\\.", -1));
      List<Integer> octets = new ArrayList<>();
      int partCount = 0;

      for (String part : parts) {
        partCount++;
        Integer octet = toIntOrNull(part);
        if (octet != null) {
          octets.add(octet);
        }
      }

      // partCount counts every part while octets keeps only the numeric ones, so both must equal
      // 4; "10.a.0.1" has four parts but three octets and is rejected.
      if (octets.size() == 4 && partCount == 4) {
        boolean valid = true;
        for (Integer octet : octets) {
          if (octet < 0 || octet >= 256) {
            valid = false;
            break;
          }
        }

        if (valid) {
          if (octets.get(0) == 10 || octets.get(0) == 127) {
            return url;
          }

          if (octets.get(0) == 172) {
            int second = octets.get(1);
            if (16 <= second && second < 32) {
              return url;
            }
          }

          if (octets.get(0) == 192 && octets.get(1) == 168
              || octets.get(0) == 169 && octets.get(1) == 254) {
            return url;
          }
        }
      }

      throw new SecurityException("Okul agi disindaki HTTP baglantisi engellendi.");
    }
  }

  // Parses a decimal integer with an optional sign, returning null when the text is not a valid int.
  private static Integer toIntOrNull(String text) {
    int length = text.length();
    if (length == 0) {
      return null;
    }

    int index;
    boolean negative;
    // This is the lowest value the negated result may reach: -Integer.MAX_VALUE for positive input
    // and Integer.MIN_VALUE after a leading minus. As a result "-2147483648" parses but
    // "2147483648" gives null.
    int limit = -Integer.MAX_VALUE;
    char first = text.charAt(0);
    // '+' and '-' sort below '0', so this branch handles a sign; a lone sign or any other
    // character below '0' gives null. A first character above '9' is caught later by the digit
    // check.
    if (first < '0') {
      if (length == 1) {
        return null;
      }
      index = 1;
      if (first == '+') {
        negative = false;
      } else if (first == '-') {
        negative = true;
        limit = Integer.MIN_VALUE;
      } else {
        return null;
      }
    } else {
      index = 0;
      negative = false;
    }

    // Accumulates the negated value so that Integer.MIN_VALUE can be represented.
    int initialLimitBeforeMul = -59652323;
    int limitBeforeMul = initialLimitBeforeMul;
    int result = 0;
    for (; index < length; index++) {
      int digit = Character.digit(text.charAt(index), 10);
      if (digit < 0) {
        return null;
      }
      // Before multiplying, the first time result drops below the initial bound, that bound is
      // replaced once by limit/10; still being below it means result*10 would overflow. For
      // "2147483648", result is -214748364 at the last digit, which equals limit/10, so parsing
      // continues.
      if (result < limitBeforeMul) {
        if (limitBeforeMul != initialLimitBeforeMul) {
          return null;
        }
        limitBeforeMul = limit / 10;
        if (result < limitBeforeMul) {
          return null;
        }
      }
      result *= 10;
      // Checks that subtracting the digit stays at or above limit. For "2147483648", -2147483640
      // is below -2147483647+8, so the result is null. With a leading minus the limit is
      // -2147483648, which is reached exactly and returned.
      if (result < limit + digit) {
        return null;
      }
      result -= digit;
    }

    // Positive results are bounded by -Integer.MAX_VALUE, so this negation cannot overflow.
    return negative ? result : -result;
  }
}
