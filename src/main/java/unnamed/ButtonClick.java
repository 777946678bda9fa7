/*
 * Click listener whose kind picks the action: kind 0 calls ScannerBinder.scan with the activity,
 * kind 1 calls activity.stopScanning, and other kinds ignore the click.
 */
package unnamed;

import android.view.View;

import market.onepay.pos.MainActivity;

/** The scanner dialog's buttons. Kind 0 fires the scan head again; kind 1 cancels the scan. */
public final class ButtonClick implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ButtonClick(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ScannerBinder.scan(activity);
                return;
            case 1:
                activity.stopScanning();
                return;
            default:
        }
    }
}
