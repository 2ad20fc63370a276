/*
 * Walks the live slots of an ArraySet in order; remove drops the last returned element through
 * removeAt and steps back so that the walk stays in step.
 */
package collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArraySetIterator implements Iterator {
    private final ArraySet set;
    private int next;
    private int last = -1;

    public ArraySetIterator(ArraySet set) {
        this.set = set;
    }

    @Override
    public boolean hasNext() {
        return next < set.count;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        last = next++;
        return set.values[last];
    }

    @Override
    public void remove() {
        if (last < 0) {
            throw new IllegalStateException();
        }
        set.removeAt(last);
        next = last;
        last = -1;
    }
}
