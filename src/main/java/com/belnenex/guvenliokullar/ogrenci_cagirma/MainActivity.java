/*
 * Holds the method channel name and builds notification channel ids from the sound and vibration
 * choices.
 */
package com.belnenex.guvenliokullar.ogrenci_cagirma;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;

import alert.CallMethodHandler;
import alert.NotificationChannels;

import embedding.BaseActivity;

public final class MainActivity extends BaseActivity {
  public static final int DEFAULT_FLAGS = 0;

  public final String methodChannelName = "guvenli_okullar/notifications";
  public final String callChannelPrefix = "student_calls_v2";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setMethodHandler(methodChannelName, new CallMethodHandler(this));
  }

  /**
   * Example: sound true and vibration false give "student_calls_v2_sound_steady".
   */
  public final String channelId(boolean sound, boolean vibration) {
    final String soundPart = sound ? "sound" : "silent";
    final String vibrationPart = vibration ? "vibration" : "steady";
    return callChannelPrefix + "_" + soundPart + "_" + vibrationPart;
  }

  /**
   * Registers the call channel for the sound and vibration pair (API 26+) and returns its id.
   */
  public final String notificationChannelId(boolean sound, boolean vibration) {
    final String id = channelId(sound, vibration);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = NotificationChannels.createCallsChannel(id);
      NotificationChannels.setCallsDescription(channel);
      channel.enableVibration(vibration);
      if (sound) {
        NotificationChannels.setDefaultSound(channel,
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      } else {
        NotificationChannels.disableSound(channel);
      }
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    return id;
  }

}
