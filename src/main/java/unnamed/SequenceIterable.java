/*
 * Adapts a SplitSequence to Iterable so it works in for-each loops; every iterator() call builds a
 * fresh SectionIterator from the start.
 */
package unnamed;

import java.util.Iterator;

/** A SplitSequence seen as an Iterable, each iteration starting afresh. */
public final class SequenceIterable implements Iterable {
    public final SplitSequence sequence;

    public SequenceIterable(SplitSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
