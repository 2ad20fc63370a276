/*
 * Implements a Set backed by two parallel arrays, one holding each element's hash code and one
 * holding the element itself, with count marking how many leading slots are live. Lookup, insert
 * and remove all go through ArrayIndexes.indexOf, which returns either a found index or the
 * complement of an insertion point. add and removeAt then shift the tail of both arrays together
 * so each hash stays beside its element. Before reallocating or shifting, mutators snapshot count
 * and throw ConcurrentModificationException if it changed in the meantime. Null is a legal element
 * and is stored with hash 0.
 */
package collection;

import helpers.ArrayIndexes;
import containers.ArrayConstants;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;
import arrays.ArrayHelpers;

public final class ArraySet implements Collection, Set {
    /**
     * Number of live entries; slots at or beyond it in either array are spare capacity and are
     * ignored by every reader.
     */
    public int count;
    /**
     * hashes[i] is the hashCode that values[i] had when it was inserted; this array is always
     * reallocated and shifted together with values.
     */
    public int[] hashes;
    public Object[] values;
    /**
     * A positive n pre-sizes both arrays; zero or a negative n keeps the shared empty constants
     * until the first add.
     */
    public ArraySet(int n) {
        this.hashes = ArrayConstants.EMPTY_INTS;
        this.values = ArrayConstants.EMPTY_OBJECTS;
        if (n > 0) {
            this.hashes = new int[n];
            this.values = new Object[n];
        }
    }

    @Override
    public final boolean add(Object obj) {
        int oldCount = this.count;
        int hashCode;
        int index;
        // Null has no hashCode to call, so it is looked up under hash 0, the same hash it is
        // stored with.
        if (obj == null) {
            index = ArrayIndexes.indexOf(this, null, 0);
            hashCode = 0;
        } else {
            hashCode = obj.hashCode();
            index = ArrayIndexes.indexOf(this, obj, hashCode);
        }
        // The element is already present, so the set is left untouched.
        if (index >= 0) {
            return false;
        }
        // A negative index encodes the insertion point as its bitwise complement.
        int insertAt = ~index;
        int[] oldHashes = this.hashes;
        // E.g. 12 entries filling 12 slots grow to 12 + (12 >> 1) = 18; 5 entries grow to 8; 2
        // entries grow to 4.
        if (oldCount >= oldHashes.length) {
            // Grow to 4, then 8, then by half of the current size.
            int newSize = 8;
            if (oldCount >= 8) {
                newSize = (oldCount >> 1) + oldCount;
            } else if (oldCount < 4) {
                newSize = 4;
            }
            Object[] oldValues = this.values;
            int[] newHashes = new int[newSize];
            this.hashes = newHashes;
            this.values = new Object[newSize];
            // count is rechecked after the new arrays are installed, because copying stale
            // contents over a concurrent change would silently lose that change.
            if (oldCount != this.count) {
                throw new ConcurrentModificationException();
            }
            if (newHashes.length != 0) {
                ArrayHelpers.copyInts(oldHashes, newHashes, 0, 0, oldHashes.length);
                ArrayHelpers.copyObjects(oldValues, this.values, 0, 0, oldValues.length);
            }
        }
        // When inserting before the end, slots [insertAt, oldCount) move right by one in both
        // arrays to open a gap; appending at oldCount needs no shift.
        if (insertAt < oldCount) {
            int[] currentHashes = this.hashes;
            int next = insertAt + 1;
            ArrayHelpers.copyInts(currentHashes, currentHashes, next, insertAt, oldCount);
            Object[] currentValues = this.values;
            ArrayHelpers.copyObjects(currentValues, currentValues, next, insertAt, oldCount);
        }
        int currentCount = this.count;
        if (oldCount == currentCount) {
            int[] currentHashes = this.hashes;
            if (insertAt < currentHashes.length) {
                currentHashes[insertAt] = hashCode;
                this.values[insertAt] = obj;
                this.count = currentCount + 1;
                return true;
            }
        }
        // Reached if count moved during the insert or if the insertion point lies beyond the
        // current storage.
        throw new ConcurrentModificationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        boolean changed = false;
        // Dereferences the argument so that a null collection fails here with
        // NullPointerException.
        collection.getClass();
        int currentCount = this.count;
        int size = collection.size() + currentCount;
        int expectedCount = this.count;
        int[] oldHashes = this.hashes;
        // Grows once to the combined size so the adds below do not regrow step by step; duplicates
        // just leave spare slots.
        if (oldHashes.length < size) {
            Object[] oldValues = this.values;
            this.hashes = new int[size];
            this.values = new Object[size];
            if (expectedCount > 0) {
                ArrayHelpers.copyInts(oldHashes, this.hashes, 0, 0, expectedCount);
                ArrayHelpers.copyObjects(oldValues, this.values, 0, 0, this.count);
            }
        }
        if (this.count != expectedCount) {
            throw new ConcurrentModificationException();
        }
        Iterator<Object> it = collection.iterator();
        while (it.hasNext()) {
            // Every element still goes through add, so duplicates are skipped, and the result is
            // true if at least one element was new.
            changed |= add(it.next());
        }
        return changed;
    }

    /**
     * index must be a live slot, 0..count-1; its entry is dropped and later entries move down by
     * one.
     */
    public final void removeAt(int index) {
        int oldCount = this.count;
        Object[] oldValues = this.values;
        Object obj = oldValues[index];
        // Removing the last remaining entry releases both arrays through clear.
        if (oldCount <= 1) {
            clear();
            return;
        }
        int newCount = oldCount - 1;
        int[] oldHashes = this.hashes;
        // Shrink the storage when less than a third of it is in use.
        if (oldHashes.length > 8 && oldCount < oldHashes.length / 3) {
            // E.g. 30 slots holding 9 entries: 9 < 30 / 3 = 10, so the new size is 9 + 4 = 13;
            // with 8 or fewer entries the new size is 8.
            int newSize = 8;
            if (oldCount > 8) {
                newSize = oldCount + (oldCount >> 1);
            }
            this.hashes = new int[newSize];
            this.values = new Object[newSize];
            // Copies the part before index, then copies the part after it shifted left by one,
            // which skips the removed slot.
            if (index > 0) {
                ArrayHelpers.copyInts(oldHashes, this.hashes, 0, 0, index);
                ArrayHelpers.copyObjects(oldValues, this.values, 0, 0, index);
            }
            if (index < newCount) {
                int[] newHashes = this.hashes;
                ArrayHelpers.copyInts(oldHashes, newHashes, index, index + 1, oldCount);
                Object[] newValues = this.values;
                ArrayHelpers.copyObjects(oldValues, newValues, index, index + 1, oldCount);
            }
        } else {
            if (index < newCount) {
                ArrayHelpers.copyInts(oldHashes, oldHashes, index, index + 1, oldCount);
                Object[] currentValues = this.values;
                ArrayHelpers.copyObjects(currentValues, currentValues, index, index + 1, oldCount);
            }
            // After the left shift the old last slot holds a duplicate reference; nulling it
            // releases that reference.
            this.values[newCount] = null;
        }
        if (oldCount != this.count) {
            throw new ConcurrentModificationException();
        }
        this.count = newCount;
    }

    @Override
    public final void clear() {
        // Both arrays are swapped for the shared empty constants, so all capacity is given up, not
        // just the contents.
        if (this.count != 0) {
            this.hashes = ArrayConstants.EMPTY_INTS;
            this.values = ArrayConstants.EMPTY_OBJECTS;
            this.count = 0;
        }
        if (this.count != 0) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean contains(Object obj) {
        return (obj == null ? ArrayIndexes.indexOf(this, null, 0) : ArrayIndexes.indexOf(this, obj, obj.hashCode())) >= 0;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        collection.getClass();
        Iterator<Object> it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equal to any Set of the same size that contains every element here, whatever that Set's
        // implementation.
        if (obj instanceof Set) {
            int size = this.count;
            if (size != ((Set) obj).size()) {
                return false;
            }
            // The other set's contains may throw for null or for an element of a foreign type;
            // that is treated as not equal.
            try {
                for (int i = 0; i < size; i++) {
                    if (!((Set) obj).contains(this.values[i])) {
                        return false;
                    }
                }
                return true;
            } catch (NullPointerException | ClassCastException e) {
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int[] currentHashes = this.hashes;
        int size = this.count;
        int result = 0;
        // Sums the stored hashes, with null counting as 0, which matches the Set contract as long
        // as no element's hash has changed since insertion.
        for (int i = 0; i < size; i++) {
            result += currentHashes[i];
        }
        return result;
    }

    @Override
    public final boolean isEmpty() {
        return this.count <= 0;
    }

    @Override
    public final Iterator iterator() {
        return new ArraySetIterator(this);
    }

    @Override
    public final boolean remove(Object obj) {
        int index;
        if (obj == null) {
            index = ArrayIndexes.indexOf(this, null, 0);
        } else {
            index = ArrayIndexes.indexOf(this, obj, obj.hashCode());
        }
        if (index >= 0) {
            removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        boolean changed = false;
        collection.getClass();
        Iterator<Object> it = collection.iterator();
        while (it.hasNext()) {
            changed |= remove(it.next());
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        boolean changed = false;
        collection.getClass();
        // Walks from the end so that removing slot i only shifts slots above i, and those have
        // already been checked.
        for (int i = this.count - 1; -1 < i; i--) {
            if (!collection.contains(this.values[i])) {
                removeAt(i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public final int size() {
        return this.count;
    }

    @Override
    public final Object[] toArray(Object[] other) {
        other.getClass();
        int length = this.count;
        // Follows the Collection.toArray contract: a too-short array is replaced with a new one of
        // the same component type, and a longer one gets null just after the last element.
        if (other.length < length) {
            other = (Object[]) Array.newInstance(other.getClass().getComponentType(), length);
        } else if (other.length > length) {
            other[length] = null;
        }
        ArrayHelpers.copyObjects(this.values, other, 0, 0, this.count);
        return other;
    }

    @Override
    public final String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Reserves about 14 characters per element as an initial estimate; the builder grows if
        // that is not enough.
        StringBuilder sb = new StringBuilder(this.count * 14);
        sb.append('{');
        int size = this.count;
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object obj = this.values[i];
            // A set that contains itself prints a placeholder instead of recursing into its own
            // toString.
            if (obj != this) {
                sb.append(obj);
            } else {
                sb.append("(this Set)");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public final Object[] toArray() {
        // Returns a new array holding only the count live elements, leaving out the spare slots.
        return Arrays.copyOfRange(this.values, 0, this.count);
    }
}
