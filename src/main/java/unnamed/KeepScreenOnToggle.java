/*
 * Wraps one of two window flag changes as a ValueSupplier, so the change runs only when get is
 * called.
 */
package unnamed;

import android.app.Activity;

import kotlin.Unit;
import market.onepay.oneupdate.OneUpdatePlugin;

/** Sets or clears the keep-screen-on flag of an activity's window, as the kind chooses. */
public final class KeepScreenOnToggle implements ValueSupplier {
    /**
     * Set at construction. Only 0 is told apart, so 1, 7 or -1 all clear the flag.
     */
    public final int kind;
    public final Activity activity;

    public KeepScreenOnToggle(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Kind 0 calls addKeepScreenOnFlag for the activity; any other kind calls clearKeepScreenOnFlag.
     */
    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                OneUpdatePlugin.addKeepScreenOnFlag(this.activity);
                // Unit.INSTANCE is the result either way, since the supplier carries no value.
                return Unit.INSTANCE;
            default:
                OneUpdatePlugin.clearKeepScreenOnFlag(this.activity);
                return Unit.INSTANCE;
        }
    }
}
