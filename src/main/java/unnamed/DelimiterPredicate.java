/*
 * Delimiter search selected by kind: only kind 3 is supported, and any other kind throws
 * IllegalStateException. For kind 3, target must be a list of strings.
 */
package unnamed;

import java.util.List;

import kotlin.Pair;

/**
 * Finds the next delimiter for a SplitSequence. Kind 3: the earliest of the given strings at or
 * after an index, as (index, length) in a Pair, or null when none is left.
 */
public final class DelimiterPredicate {
    public final int kind;
    public final Object target;

    public DelimiterPredicate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public Pair find(CharSequence input, int from) {
        switch (kind) {
            case 3: {
                List delimiters = (List) target;
                String text = input.toString();
                // Positions are tried left to right, and at each position the delimiters in list
                // order, so the earliest position wins and ties go to the first listed. With
                // "a,b;c", from 0 and [";", ","], the result is (1, 1). A negative from starts at
                // 0, and an empty delimiter matches at the first position tried.
                for (int i = Math.max(from, 0); i <= text.length(); i++) {
                    for (Object delimiter : delimiters) {
                        String d = (String) delimiter;
                        if (text.regionMatches(i, d, 0, d.length())) {
                            return new Pair<>(i, d.length());
                        }
                    }
                }
                return null;
            }
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
