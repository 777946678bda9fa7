package unnamed;

import android.graphics.Rect;

/**
 * Gives the bounds and the score of a candidate against a base.
 */
public abstract class FocusStrategy {
        public abstract Rect computeBounds(FocusCandidate baseRect, FocusCandidate candidateRect);

        public abstract float score(FocusCandidate baseRect, FocusCandidate candidateRect);
}
