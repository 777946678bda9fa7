/*
 * Walks items from index 0 without writing to the array, returning each element once; remove
 * always throws.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only iterator over an array; kind 1 is the array iterator CollectionView uses.
 */
public final class ElementIterator implements Iterator {
    public final int kind;
    public final Object[] items;
    public int index;

    public ElementIterator(int kind, Object[] items) {
        this.kind = kind;
        this.items = items;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.items.length;
    }

    @Override
    public Object next() {
        // Past the end it throws NoSuchElementException with the index as the message, such as "3"
        // for a three-element array.
        if (this.index >= this.items.length) {
            throw new NoSuchElementException(String.valueOf(this.index));
        }
        // The post-increment returns the current element before advancing, so an empty array has
        // no next element at all.
        return this.items[this.index++];
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
