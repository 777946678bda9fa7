/*
 * Keeps the first size slots of both arrays filled; a removal shifts later entries down, so
 * insertion order is kept and each lookup is one linear scan.
 */
package unnamed;

import java.util.Objects;

/**
 * A map kept in two parallel arrays, entries in index order; lookups scan them.
 */
public final class IndexedArrayMap {
    public Object[] keys;
    public Object[] values;
    public int size;

    public IndexedArrayMap(Object[] keys, Object[] values, int size) {
        this.keys = keys;
        this.values = values;
        this.size = size;
    }

    /** The index of key, or -1; a null key is found by identity. */
    public int indexOfKey(Object key) {
        for (int i = 0; i < this.size; i++) {
            if (Objects.equals(key, this.keys[i])) {
                return i;
            }
        }
        return -1;
    }

    public void removeAt(int index) {
        // With size 5 and index 1, tail is 3: entries 2 to 4 move to slots 1 to 3, and slot 4 is
        // then cleared.
        int tail = this.size - index - 1;
        System.arraycopy(this.keys, index + 1, this.keys, index, tail);
        System.arraycopy(this.values, index + 1, this.values, index, tail);
        this.size--;
        // Nulling the freed last slot drops its references, so the old key and value can be
        // garbage-collected.
        this.keys[this.size] = null;
        this.values[this.size] = null;
    }

    public void clear() {
        // Only the used slots are cleared, and both arrays keep their length.
        for (int i = 0; i < this.size; i++) {
            this.keys[i] = null;
            this.values[i] = null;
        }
        this.size = 0;
    }
}
