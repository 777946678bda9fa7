package unnamed;

import java.util.Comparator;

public final class ChainedComparator implements Comparator {
    public final KeyComparator primary;

    public ChainedComparator(KeyComparator primary) {
        this.primary = primary;
    }

    @Override
    public final int compare(Object a, Object b) {
        int r = primary.compare(a, b);
        // Ties are broken by the natural order of the keys. Both arguments must be KeyedEntry with
        // Comparable keys, or a ClassCastException is thrown.
        if (r != 0) return r;

        Object ak = ((KeyedEntry) a).key;
        Object bk = ((KeyedEntry) b).key;
        Comparable ca = (Comparable) ak;
        return ca.compareTo(bk);
    }
}
