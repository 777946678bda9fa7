/*
 * Compares two KeyedEntry objects by one field, chosen through kind.
 */
package unnamed;

import java.util.Comparator;

/** Primary orderings for ChainedComparator. Kind 2 puts internal printers before the others. */
public final class KeyComparator implements Comparator {
    public final int kind;

    public KeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 2:
                // Descending on internal: true sorts first.
                return Boolean.compare(((KeyedEntry) b).internal, ((KeyedEntry) a).internal);
            default:
                // Other kinds call every pair equal.
                return 0;
        }
    }
}
