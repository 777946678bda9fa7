/*
 * Lazily produces the index ranges between delimiter matches. hasNext computes the next range once
 * and caches it, and next hands that range out and resets the state. calcNext asks the sequence's
 * matcher for the next (index, length) match starting at nextSearchIndex.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.ranges.IntRange;

/**
 * Walks the parts of a SplitSequence as IntRanges. An empty delimiter matches at every index, so
 * the search then moves one character on to make progress.
 */
public final class SectionIterator implements Iterator {
    public final SplitSequence sequence;
    // -1 not yet computed, 0 finished, 1 nextItem ready.
    private int nextState = -1;
    private int currentStartIndex;
    private int nextSearchIndex;
    private IntRange nextItem;

    public SectionIterator(SplitSequence sequence) {
        this.sequence = sequence;
    }

    private void calcNext() {
        CharSequence input = sequence.input;
        // -1 means the final range has already been emitted.
        if (nextSearchIndex < 0) {
            nextState = 0;
            nextItem = null;
            return;
        }
        Pair match = nextSearchIndex > input.length() ? null : sequence.nextMatch.find(input, nextSearchIndex);
        if (match == null) {
            // When no match is left, the rest of the input forms the last range. Example: for
            // "a,b" split on ",", after the comma this gives 2..2.
            nextItem = new IntRange(currentStartIndex, input.length() - 1);
            nextSearchIndex = -1;
        } else {
            int index = (Integer) match.getFirst();
            int length = (Integer) match.getSecond();
            nextItem = new IntRange(currentStartIndex, index - 1);
            currentStartIndex = index + length;
            // Example: an empty match at index 3 sets the start to 3 and the search to 4, so the
            // next find cannot return the same spot.
            nextSearchIndex = currentStartIndex + (length == 0 ? 1 : 0);
        }
        nextState = 1;
    }

    @Override
    public boolean hasNext() {
        if (nextState == -1) {
            calcNext();
        }
        return nextState == 1;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        IntRange item = nextItem;
        nextItem = null;
        nextState = -1;
        return item;
    }
}
