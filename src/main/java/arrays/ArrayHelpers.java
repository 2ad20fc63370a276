/*
 * Array copies used by ArraySet: each copies src[start, end) into dst at destOffset.
 */
package arrays;

public final class ArrayHelpers {
    private ArrayHelpers() {
    }

    public static void copyInts(int[] src, int[] dst, int destOffset, int start, int end) {
        System.arraycopy(src, start, dst, destOffset, end - start);
    }

    public static void copyObjects(Object[] src, Object[] dst, int destOffset, int start, int end) {
        System.arraycopy(src, start, dst, destOffset, end - start);
    }
}
