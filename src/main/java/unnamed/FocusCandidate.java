/*
 * Immutable holder for one rectangle; the Rect itself stays mutable and is shared, not copied.
 */
package unnamed;

import android.graphics.Rect;

/**
 * A view that may take focus, with its bounds (FocusStrategy).
 */
public final class FocusCandidate {
    public final Rect bounds;

    public FocusCandidate(Rect bounds) {
        this.bounds = bounds;
    }
}
