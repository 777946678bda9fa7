/*
 * The same pass-through to Context.registerReceiver with flags as ReceiverRegistrar26, in its own
 * class for API 33 and up.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/** registerReceiver with flags, kept apart so older API levels never load it (API 33+). */
public final class ReceiverRegistrar33 {
    private ReceiverRegistrar33() {
    }

    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter,
            String permission, Handler handler, int flags) {
        // A null permission means no sender check, and a null handler means delivery on the main
        // thread.
        return context.registerReceiver(receiver, filter, permission, handler, flags);
    }
}
