/*
 * Presents either a fixed Object[] or the keys of a MapView's map through the Collection
 * interface. The kind field picks the mode: kind 0 is a read-only view of the array, and any other
 * kind reads and removes through the MapView, so removals change the backing map. Every method
 * switches on kind and casts data to match, so kind and data must agree. Adding is never supported
 * in either mode.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.CollectionToArray;

public final class CollectionView implements Collection {
    /**
     * 0 means data is an Object[]; any other value means data is a MapView. A mismatched pair
     * fails with ClassCastException on the first call.
     */
    public final int kind;
    public final Object data;

    public CollectionView(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final boolean add(Object element) {
        // Both modes reject additions; only the message differs, with the array mode naming itself
        // read-only.
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean addAll(Collection elements) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void clear() {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            // In map mode, clearing the view empties the whole underlying map, not just a copy.
            default:
                ((MapView) data).map.clear();
                return;
        }
    }

    @Override
    public final boolean contains(Object element) {
        switch (kind) {
            case 0: {
                Object[] items = (Object[]) data;
                int index = -1;
                // A null element is matched against null slots by identity, because calling equals
                // on null would throw. index stays -1 when no slot matches.
                if (element == null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] == null) {
                            index = i;
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < items.length; i++) {
                        if (element.equals(items[i])) {
                            index = i;
                            break;
                        }
                    }
                }
                return index >= 0;
            }
            default:
                // Membership is a key lookup: a non-negative index from indexOfKey means the key
                // is present.
                return ((MapView) data).map.indexOfKey(element) >= 0;
        }
    }

    @Override
    public final boolean containsAll(Collection elements) {
        switch (kind) {
            case 0: {
                // An empty argument is contained in any view, including an empty one.
                if (elements.isEmpty()) {
                    return true;
                } else {
                    Iterator iterator = elements.iterator();

                    // The loop returns true once the iterator is exhausted and false at the first
                    // element that is missing. For example, checking [a, b] against the array {a}:
                    // a passes, b fails, and the result is false.
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }
                    } while (this.contains(iterator.next()));

                    return false;
                }
            }
            default:
                for (Object element : elements) {
                    if (!this.contains(element)) {
                        return false;
                    }
                }

                return true;
        }
    }

    @Override
    public final boolean isEmpty() {
        switch (kind) {
            case 0:
                return ((Object[]) data).length == 0;
            default:
                return ((MapView) data).map.size == 0;
        }
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0: {
                Object[] items = (Object[]) data;
                // Kind 1 is passed to ElementIterator to walk the array; the map mode passes 1 to
                // MapIterator the same way entryAt and toArray receive it.
                return new ElementIterator(1, items);
            }
            default:
                return new MapIterator((MapView) data, 1);
        }
    }

    @Override
    public final boolean remove(Object element) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default: {
                MapView view = (MapView) data;
                int index = view.map.indexOfKey(element);
                if (index >= 0) {
                    // Removing a key removes its whole entry from the map through the view.
                    view.removeAt(index);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public final boolean removeAll(Collection elements) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default: {
                MapView view = (MapView) data;
                boolean changed = false;
                int count = view.map.size;

                // After each removal, i is stepped back and count is reduced so the same index is
                // checked again and the bound tracks the smaller size. Example: with size 3 and
                // index 0 removed, i becomes -1 and then 0 again, and count becomes 2.
                for (int i = 0; i < count; i++) {
                    if (elements.contains(view.entryAt(i, 1))) {
                        view.removeAt(i);
                        --i;
                        --count;
                        changed = true;
                    }
                }

                return changed;
            }
        }
    }

    @Override
    public final boolean retainAll(Collection elements) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default: {
                MapView view = (MapView) data;
                boolean changed = false;
                int count = view.map.size;

                for (int i = 0; i < count; i++) {
                    // The mirror of removeAll: entries whose element is absent from the argument
                    // are removed, using the same step-back of i and count.
                    if (!elements.contains(view.entryAt(i, 1))) {
                        view.removeAt(i);
                        --i;
                        --count;
                        changed = true;

                    }
                }

                return changed;
            }
        }
    }

    @Override
    public final int size() {
        switch (kind) {
            case 0:
                return ((Object[]) data).length;
            default:
                return ((MapView) data).map.size;
        }
    }

    @Override
    public final Object[] toArray() {
        switch (kind) {
            case 0: {
                Object[] items = (Object[]) data;
                // When the array's runtime type is exactly Object[], the backing array itself is
                // returned. A subtype array such as String[] is copied into a new Object[] of the
                // same length, so callers can store any object in it.
                if (!items.getClass().equals(Object[].class)) {
                    items = Arrays.copyOf(items, items.length, Object[].class);
                }
                return items;
            }
            default: {
                MapView view = (MapView) data;
                int count = view.map.size;
                // Map mode builds a new array sized to the map at this moment, filled in index
                // order.
                Object[] result = new Object[count];
                for (int i = 0; i < count; i++) {
                    result[i] = view.entryAt(i, 1);
                }
                return result;
            }
        }
    }

    @Override
    public final Object[] toArray(Object[] array) {
        switch (kind) {
            case 0:
                // Array mode uses Kotlin's generic toArray helper over this collection. Map mode
                // delegates to MapView.toArray with the same selector 1.
                return CollectionToArray.toArray(this, array);
            default:
                return ((MapView) data).toArray(1, array);
        }
    }
}
