/*
 * Array copies used by ArraySet: each copies src[start, end) into dst at destOffset.
 */
package arrays;

import java.util.Arrays;

public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    public static void copyInts(int[] src, int[] dst, int destOffset, int start, int end) {
        System.arraycopy(src, start, dst, destOffset, end - start);
    }

    public static void copyObjects(Object[] src, Object[] dst, int destOffset, int start, int end) {
        System.arraycopy(src, start, dst, destOffset, end - start);
    }

    // The mask marks the arguments left at their defaults: 2 destOffset, 4 start (both 0).
    public static void copyObjectsDefault(Object[] src, Object[] dst, int destOffset, int end, int mask) {
        copyObjects(src, dst, (mask & 2) != 0 ? 0 : destOffset, 0, end);
    }

    public static Object[] copyOfRange(Object[] values, int from, int to) {
        return Arrays.copyOfRange(values, from, to);
    }
}
