/*
 * Index-based iterator over an IndexedArrayMap through a MapView: next reads the entry at index,
 * and remove deletes the entry just returned.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks one part of a MapView's entries; remove() writes through to the map.
 */
public final class MapIterator implements Iterator {
    public final MapView view;
    public final int part;
    public int index;
    /**
     * Set by next and cleared by remove, so calling remove twice in a row, or before next, throws.
     */
    public boolean canRemove;

    public MapIterator(MapView view, int part) {
        this.view = view;
        this.part = part;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.view.map.size;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.canRemove = true;
        return this.view.entryAt(this.index++, this.part);
    }

    @Override
    public void remove() {
        if (!this.canRemove) {
            throw new IllegalStateException();
        }
        // The next entry moves into the removed slot, so the index steps back onto it.
        this.index--;
        this.view.removeAt(this.index);
        this.canRemove = false;
    }
}
