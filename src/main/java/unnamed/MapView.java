/*
 * Reads and removes entries of an IndexedArrayMap by position, through its keys and values arrays
 * and its size, for MapIterator.
 */
package unnamed;

/**
 * Collection views over an IndexedArrayMap. Part 1 picks the key of an entry, any other part its
 * value.
 */
public final class MapView {
    public final IndexedArrayMap map;

    public MapView(IndexedArrayMap map) {
        this.map = map;
    }

    public Object entryAt(int index, int part) {
        return part == 1 ? this.map.keys[index] : this.map.values[index];
    }

    public void removeAt(int index) {
        this.map.removeAt(index);
    }

    /** Fills array with the chosen part of every entry, in a new array when it is too small. */
    public Object[] toArray(int part, Object[] array) {
        int count = this.map.size;
        if (array.length < count) {
            // Reflection gives the new array the caller's element type, so a String[] stays a
            // String[].
            array = (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), count);
        }
        for (int i = 0; i < count; i++) {
            array[i] = entryAt(i, part);
        }
        if (array.length > count) {
            // Two entries in a four-slot array fill slots 0 and 1, null goes into slot 2, and slot
            // 3 keeps its old value.
            array[count] = null;
        }
        return array;
    }
}
