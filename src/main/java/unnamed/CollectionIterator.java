/*
 * Walks a HashStorage's slot arrays from index 0 up to count, skipping slots whose hash is
 * negative. Depending on kind, it yields an entry view, the value or the key. The cursor is always
 * left on the next live slot, so hasNext is a plain bound check. It fails fast: every next and
 * remove compares the storage's modCount with the snapshot taken at construction or after the
 * iterator's own last removal.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CollectionIterator implements Iterator {
    /**
     * 0 yields StorageEntry views, 1 yields values, and any other number yields keys.
     */
    public final int kind;
    public final HashStorage collection;
    public int cursor;
    /**
     * -1 means there is nothing to remove; it holds before the first next and after each remove.
     */
    public int lastReturned;
    public int expectedModCount;

    public CollectionIterator(HashStorage collection, int kind) {
        this.kind = kind;
        this.collection = collection;
        this.lastReturned = -1;
        this.expectedModCount = collection.modCount;
        // Moves past leading empty slots; e.g. hashes [-1, -1, 7] with count 3 start the cursor at
        // 2.
        this.skipEmptySlots();
    }

    public final void checkForComodification() {
        if (this.collection.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    public final void skipEmptySlots() {
        while (this.cursor < this.collection.count && this.collection.hashes[this.cursor] < 0) {
            ++this.cursor;
        }

    }


    /**
     * Does not check modCount; only next and remove do.
     */
    public boolean hasNext() {
        return this.cursor < this.collection.count;
    }

    public Object next() {
        final HashStorage collection = this.collection;
        switch(this.kind) {
            case 0:{

                this.checkForComodification();
                if (this.cursor >= collection.count) {
                    throw new NoSuchElementException();
                } else {
                    int index = this.cursor++;
                    this.lastReturned = index;
                    StorageEntry item = new StorageEntry(collection, index);
                    this.skipEmptySlots();
                    return item;
                }
            }

            case 1:{
                this.checkForComodification();
                if (this.cursor >= collection.count) {
                    throw new NoSuchElementException();
                } else {
                    int index = this.cursor++;
                    this.lastReturned = index;
                    Object item = collection.values[index];
                    this.skipEmptySlots();
                    return item;
                }
            }

            default:{

                this.checkForComodification();
                if (this.cursor >= collection.count) {
                    throw new NoSuchElementException();
                } else {
                    int index = this.cursor++;
                    this.lastReturned = index;
                    Object[] keys = collection.keys;
                    Object item = keys[this.lastReturned];
                    this.skipEmptySlots();
                    return item;
                }
            }
        }
    }

    public void remove() {
        this.checkForComodification();
        if (this.lastReturned != -1) {
            HashStorage map = this.collection;
            map.prepareForRemoval();
            map.removeAt(this.lastReturned);
            this.lastReturned = -1;
            // Resyncs the snapshot so the iterator's own removal does not make its next call
            // throw.
            this.expectedModCount = map.modCount;
        } else {
            // Reached when remove comes before any next, or comes twice after a single next.
            Assertions.failState("Call next() before removing element from the iterator.");
        }
    }
}
