/*
 * Shared empty arrays that an empty ArraySet holds until its first add.
 */
package containers;

public final class ArrayConstants {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayConstants() {
    }
}
