/*
 * Iterates over the lines of a string, splitting on \n, \r or \r\n and leaving the breaks out.
 * hasNext scans ahead once and caches where the line ends and how long its break is. next consumes
 * that result and moves position past the break, so the two may be called in any alternation.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator<String> {
    // Length of the line break after the current line; -1 once the last line was found.
    public int delimiterLength;
    public int position;
    public final String text;
    // 0: next line not computed yet, 1: next line ready, 2: no more lines.
    public int state;
    public int lineEnd;

    public LineIterator(String text) {
        this.text = text;
    }

    @Override
    public final boolean hasNext() {
        int state = this.state;
        if (state != 0) {
            return state == 1;
        }
        int delimiterLength = 2;
        if (this.delimiterLength < 0) {
            this.state = 2;
            return false;
        }
        String text = this.text;
        // end starts at the text length, so a last line with no break runs to the end of the text.
        // An empty text therefore yields one empty line, and a trailing break yields a trailing
        // empty line.
        int end = text.length();
        int index = this.position;
        int length = text.length();
        while (true) {
            if (index >= length) {
                delimiterLength = -1;
                break;
            }
            char ch = text.charAt(index);
            if (ch != '\n' && ch != '\r') {
                index++;
                continue;
            }
            int following;
            // A \r counts as two characters only when \n directly follows it; a lone \r or \n
            // counts as one.
            if (ch != '\r' || (following = index + 1) >= text.length() || text.charAt(following) != '\n') {
                delimiterLength = 1;
            }
            end = index;
            break;
        }
        this.state = 1;
        this.delimiterLength = delimiterLength;
        this.lineEnd = end;
        return true;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.state = 0;
        int start = this.position;
        int end = this.lineEnd;
        // For "a\r\nb" the first line ends at 1 with a break of 2, so position becomes 3 and "b"
        // comes next. After the last line, position becomes end plus -1 and is never read again.
        this.position = this.delimiterLength + end;
        return this.text.subSequence(start, end).toString();
    }
}
