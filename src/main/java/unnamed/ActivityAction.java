/*
 * Routes a code by kind: only kind 2 does anything, passing the code and the activity to
 * ScanReceiver.deliver, and other kinds ignore it.
 */
package unnamed;

import market.onepay.pos.MainActivity;

/** Work done with the activity. Kind 2 hands a scanned code on. */
public final class ActivityAction {
    public final int kind;
    public final MainActivity activity;

    public ActivityAction(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    public void accept(String code) {
        switch (kind) {
            case 2:
                ScanReceiver.deliver(activity, code);
                return;
            default:
        }
    }
}
