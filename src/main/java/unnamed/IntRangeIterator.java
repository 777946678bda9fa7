/*
 * Yields ints from first to last inclusive, adding step each time. A non-positive step counts
 * down, and a range whose bounds oppose the step is empty.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator<Integer> {
    public int current;
    public boolean hasMore;
    public final int step;
    public final int end;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.current = this.hasMore ? first : last;
    }

    public boolean hasNext() {
        return this.hasMore;
    }

    public Integer next() {
        int next = this.current;
        // The value equal to end is the final one; e.g. 1 to 3 with step 1 returns 1, 2, 3, and
        // returning 3 clears hasMore so a further call throws.
        if (next == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }

            this.hasMore = false;
        } else {
            this.current += this.step;
        }

        return next;
    }

    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
