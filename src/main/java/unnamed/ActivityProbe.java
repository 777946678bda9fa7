/*
 * Answers a yes/no question by kind: kind 0 reports whether the activity is not finishing.
 */
package unnamed;

import market.onepay.pos.MainActivity;

/** A question asked of the activity. Kind 0: whether it still takes scanned codes. */
public final class ActivityProbe {
    public final int kind;
    public final MainActivity activity;

    public ActivityProbe(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    public boolean test() {
        switch (kind) {
            case 0:
                // A finishing activity has no UI side left to hand a code to.
                return !activity.isFinishing();
            default:
                // Unknown kinds answer false, so they never report the activity as taking codes.
                return false;
        }
    }
}
