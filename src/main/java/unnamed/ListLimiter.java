/*
 * Static helper that trims a list to a maximum length.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListLimiter {
    private ListLimiter() {
    }

    /** The first max items, in order. */
    public static <T> List<T> limit(int max, List<T> items) {
        // Returns a new list. A max above the size keeps every item, and a negative max throws.
        return new ArrayList<>(items.subList(0, Math.min(max, items.size())));
    }
}
