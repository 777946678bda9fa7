/*
 * Cancel listener where only kind 1 reacts, calling activity.stopScanning, the same call
 * ButtonClick kind 1 makes, so cancelling with the back key ends a scan the same way the button
 * does.
 */
package unnamed;

import android.content.DialogInterface;

import market.onepay.pos.MainActivity;

/** Kind 1: the scanner dialog was cancelled (back key), so the pending scan answers null. */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final MainActivity activity;

    public CancelListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 1:
                activity.stopScanning();
                return;
            default:
        }
    }
}
