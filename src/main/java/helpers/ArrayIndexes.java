/*
 * Static helpers for the rest of the app: the hash lookup behind ArraySet, the notification
 * permission check, parsing the server's timestamps and closing a stream after a failure.
 */
package helpers;

import android.content.Context;

import collection.ArraySet;

import com.belnenex.guvenliokullar.ogrenci_cagirma.StudentCallMonitorService;

import java.io.Closeable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public final class ArrayIndexes {
    private ArrayIndexes() {
    }

    /**
     * Returns the slot of key, or the complement of the slot where it would be inserted. Slots are
     * sorted by hash; among equal hashes the equal key is searched on both sides of the hit.
     */
    public static int indexOf(ArraySet set, Object key, int hash) {
        int count = set.count;
        int index = Arrays.binarySearch(set.hashes, 0, count, hash);
        if (index < 0 || Objects.equals(key, set.values[index])) {
            return index;
        }
        int end = index + 1;
        for (; end < count && set.hashes[end] == hash; end++) {
            if (Objects.equals(key, set.values[end])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && set.hashes[i] == hash; i--) {
            if (Objects.equals(key, set.values[i])) {
                return i;
            }
        }
        // Not present: inserting after the run of equal hashes keeps the hashes sorted.
        return ~end;
    }

    // PackageManager.PERMISSION_GRANTED when the app may post notifications.
    public static int checkNotificationPermission(Context context) {
        return context.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
    }

    // Tries each of StudentCallMonitorService.dateFormats in order; null when none parses.
    public static Date parseDate(String text) {
        for (String pattern : StudentCallMonitorService.dateFormats) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
            }
        }
        return null;
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable e) {
            cause.addSuppressed(e);
        }
    }
}
