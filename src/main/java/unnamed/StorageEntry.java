/*
 * A live Map.Entry view over HashStorage's parallel key and value arrays. It keeps only the slot
 * index, so reads see later changes and setValue writes straight into the storage.
 */
package unnamed;

import java.util.Map;

/**
 * The entry in one slot of a HashStorage; reads and writes go to the storage itself.
 */
public final class StorageEntry implements Map.Entry {
    public final HashStorage storage;
    public final int index;

    public StorageEntry(HashStorage storage, int index) {
        this.storage = storage;
        this.index = index;
    }

    @Override
    public Object getKey() {
        return this.storage.keys[this.index];
    }

    @Override
    public Object getValue() {
        return this.storage.values[this.index];
    }

    @Override
    public Object setValue(Object value) {
        // Returns the replaced value, as Map.Entry.setValue requires.
        Object old = this.storage.values[this.index];
        this.storage.values[this.index] = value;
        return old;
    }

    @Override
    public String toString() {
        return getKey() + "=" + getValue();
    }
}
