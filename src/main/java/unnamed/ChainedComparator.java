package unnamed;

import java.util.Comparator;

public final class ChainedComparator implements Comparator {
    public final KeyComparator primary;

    public ChainedComparator(KeyComparator primary) {
        this.primary = primary;
    }

    @Override
    public final int compare(Object a, Object b) {
        int byPrimary = primary.compare(a, b);
        // Ties are broken by the natural order of the keys. Both arguments must be KeyedEntry, or
        // a ClassCastException is thrown.
        if (byPrimary != 0) return byPrimary;

        return ((KeyedEntry) a).key.compareTo(((KeyedEntry) b).key);
    }
}
