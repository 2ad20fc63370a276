/*
 * Checks ArraySet against the Set contract that HashSet follows: a null element, keys with the
 * same hash, growing and shrinking storage, bulk operations, toArray, removal through the
 * iterator, and equality and hash code in both directions with a HashSet. The test sits in the
 * collection package so it can read the hashes array.
 */
package collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ArraySetTest {
    // Aa and BB share one hash code, so lookups must tell equal hashes apart.
    @Test
    public void addContainsRemoveWithNullAndEqualHashes() {
        ArraySet set = new ArraySet(0);
        assertTrue(set.add("Aa"));
        assertTrue(set.add("BB"));
        assertTrue(set.add(null));
        // Adding a value already present, null included, returns false and leaves the size at 3.
        assertFalse(set.add("BB"));
        assertFalse(set.add(null));
        assertEquals(3, set.size());
        assertTrue(set.contains("Aa") && set.contains("BB") && set.contains(null));
        assertFalse(set.contains("C"));
        assertTrue(set.remove("Aa"));
        assertFalse(set.remove("Aa"));
        assertTrue(set.contains("BB"));
        assertTrue(set.remove(null));
        assertFalse(set.contains(null));
        assertEquals("{BB}", set.toString());
    }

    @Test
    public void growsPastItsArraysAndShrinksBack() {
        ArraySet set = new ArraySet(0);
        for (int i = 0; i < 40; i++) {
            assertTrue(set.add(i));
        }
        assertEquals(40, set.size());
        for (int i = 0; i < 38; i++) {
            assertTrue(set.remove(i));
        }
        // After 38 of 40 removals the backing hashes array is shorter than 40, so removal shrinks
        // storage.
        assertTrue(set.hashes.length < 40);
        assertEquals(new HashSet<>(Arrays.asList(38, 39)), set);
        set.remove(38);
        set.remove(39);
        assertTrue(set.isEmpty());
        assertEquals("{}", set.toString());
    }

    @Test
    public void bulkOperations() {
        ArraySet set = new ArraySet(2);
        // 1 appears twice, so five values add four; the call still returns true because the set
        // changed.
        assertTrue(set.addAll(Arrays.asList(5, 1, 3, 1, 7)));
        assertFalse(set.addAll(Arrays.asList(1, 3)));
        assertTrue(set.containsAll(Arrays.asList(1, 3, 5, 7)));
        assertTrue(set.removeAll(Arrays.asList(3, 9)));
        assertFalse(set.removeAll(Arrays.asList(9)));
        // Drops 5, leaving 1 and 7; the second call changes nothing and returns false.
        assertTrue(set.retainAll(Arrays.asList(1, 7)));
        assertFalse(set.retainAll(Arrays.asList(1, 7)));
        assertArrayEquals(new Object[]{1, 7}, set.toArray());
        // A longer array gets the elements at the front and null right after them, so {0, 0, 0}
        // becomes {1, 7, null}; an empty array is replaced by a new one of size 2.
        assertArrayEquals(new Integer[]{1, 7, null}, set.toArray(new Integer[]{0, 0, 0}));
        assertArrayEquals(new Integer[]{1, 7}, set.toArray(new Integer[0]));
    }

    @Test
    public void iteratesAndRemovesThroughTheIterator() {
        ArraySet set = new ArraySet(0);
        set.addAll(Arrays.asList(1, 2, 3, 4, 5));
        Iterator it = set.iterator();
        int seen = 0;
        while (it.hasNext()) {
            seen++;
            if ((Integer) it.next() % 2 == 0) {
                // After 2 at slot 1 is removed, 3 moves into slot 1 and the iterator steps back to
                // it, so all five values are still seen.
                it.remove();
            }
        }
        assertEquals(5, seen);
        assertEquals(new HashSet<>(Arrays.asList(1, 3, 5)), set);
    }

    @Test
    public void equalsAndHashCodeMatchHashSet() {
        List<Object> items = Arrays.asList("a", null, 42, "Aa", "BB");
        ArraySet set = new ArraySet(0);
        set.addAll(items);
        HashSet<Object> expected = new HashSet<>(items);
        assertTrue(set.equals(expected) && expected.equals(set));
        assertEquals(expected.hashCode(), set.hashCode());
        expected.remove("a");
        expected.add("b");
        assertFalse(set.equals(expected));
        expected.remove("b");
        assertFalse(set.equals(expected));
    }
}
