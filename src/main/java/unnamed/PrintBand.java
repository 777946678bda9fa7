/*
 * Immutable description of one band: where it starts, how many rows and bytes it spans, and what
 * feed follows it.
 */
package unnamed;

/** One band of a bitplane image sent to the Q2i printer in a single print pass. */
public final class PrintBand {
    public final boolean last;
    public final int startRow;
    /**
     * Counted from startRow, so the band covers startRow to startRow + rowCount - 1.
     */
    public final int rowCount;
    public final int byteLength;
    /** Lines fed after the band: the final band feeds the ticket out. */
    public final int feedLines;

    public PrintBand(boolean last, int startRow, int rowCount, int byteLength, int feedLines) {
        this.last = last;
        this.startRow = startRow;
        this.rowCount = rowCount;
        this.byteLength = byteLength;
        this.feedLines = feedLines;
    }
}
