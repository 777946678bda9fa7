/*
 * Parallel slot arrays plus counters; a removal leaves a hole instead of compacting, so the
 * indexes of other slots stay valid.
 */
package unnamed;

/**
 * Slot storage of a hash map: slot i holds keys[i] and values[i] while hashes[i] is not negative.
 * Slots below count have been used; modCount changes with every structural change.
 */
public final class HashStorage {
    public Object[] keys;
    public Object[] values;
    public int[] hashes;
    public int count;
    public int modCount;
    public boolean readOnly;

    public HashStorage(Object[] keys, Object[] values, int[] hashes, int count) {
        this.keys = keys;
        this.values = values;
        this.hashes = hashes;
        this.count = count;
    }

    /** A read-only map refuses removals. */
    public void prepareForRemoval() {
        // removeAt does not check readOnly itself, so this check has to run first.
        if (this.readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    /** Empties slot index; the slot stays counted but is skipped from now on. */
    public void removeAt(int index) {
        this.keys[index] = null;
        this.values[index] = null;
        // -1 marks the emptied slot, and count is left alone, so after one removal a storage with
        // count 5 still has 5 slots to scan.
        this.hashes[index] = -1;
        this.modCount++;
    }
}
