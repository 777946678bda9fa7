/*
 * Pairs the input text with the matcher that finds delimiters. It holds no position itself, so
 * each iterator() walks the input from the beginning.
 */
package unnamed;

/** The ranges of input between delimiters, produced lazily by a SectionIterator. */
public final class SplitSequence {
    public final CharSequence input;
    public final DelimiterPredicate nextMatch;

    public SplitSequence(CharSequence input, DelimiterPredicate nextMatch) {
        this.input = input;
        this.nextMatch = nextMatch;
    }

    public SectionIterator iterator() {
        return new SectionIterator(this);
    }
}
