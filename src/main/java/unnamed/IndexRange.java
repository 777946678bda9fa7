package unnamed;

/** The character range of one part of a split string. */
public final class IndexRange extends IndexSpan {
    public IndexRange(int first, int last) {
        super(first, last);
    }
}
