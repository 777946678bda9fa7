/*
 * Immutable row range: 5 to 5 holds one row, and 5 to 4 is empty.
 */
package unnamed;

/** A run of bitmap rows, both ends inclusive; empty when end is below start. */
public final class RenderSection {
    public final int start;
    public final int end;

    public RenderSection(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public boolean isEmpty() {
        return start > end;
    }
}
