/*
 * Holds a notification group name and builds notification channel ids from the sound and vibration
 * choices.
 */
package com.belnenex.guvenliokullar.ogrenci_cagirma;

import f1.BaseActivity;

public final class MainActivity extends BaseActivity {
  public static final int DEFAULT_FLAGS = 0;

  public final String notificationGroup = "guvenli_okullar/notifications";
  public final String callChannelPrefix = "student_calls_v2";

  /**
   * Example: sound true and vibration false give "student_calls_v2_sound_steady".
   */
  public final String channelId(boolean sound, boolean vibration) {
    final String soundPart = sound ? "sound" : "silent";
    final String vibrationPart = vibration ? "vibration" : "steady";
    return callChannelPrefix + "_" + soundPart + "_" + vibrationPart;
  }

}
