/*
 * Declares how to bound and score a focus candidate against a base candidate.
 */
package unnamed;

import android.graphics.Rect;

public abstract class FocusStrategy {
        public abstract Rect computeBounds(FocusCandidate base, FocusCandidate candidate);

        public abstract float score(FocusCandidate base, FocusCandidate candidate);
}
