/*
 * Receives scanner broadcasts and routes each code. If a Flutter reply is pending, it gets the
 * code and the scan is stopped; otherwise the code is pushed to the Dart side over the activity's
 * method channel. The kind field selects which broadcast is handled, and only kind 1 acts.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

import market.onepay.pos.MainActivity;

import kotlin.text.StringsKt;

/** Kind 1: the Sunmi scanner's broadcast of a read code (extra "data"). */
public final class ScanReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public ScanReceiver(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 1: {
                String code = intent != null ? intent.getStringExtra("data") : null;
                // Missing or whitespace-only data is dropped, so neither the pending reply nor the
                // channel ever sees an empty code.
                if (code == null || StringsKt.isBlank(code)) return;
                deliver(activity, code);
                return;
            }
            default:
        }
    }

    /** A code answers the pending scan and closes its dialog; with none pending the UI side gets it. */
    public static void deliver(MainActivity activity, String code) {
        ChannelReply cb = activity.pendingScanCallback;
        if (cb != null) {
            // Taken first, because stopScanning answers a reply it still finds with null.
            activity.pendingScanCallback = null;
            activity.stopScanning();
            try {
                // Errors from answering the reply are swallowed so that a broken reply cannot
                // crash the receiver.
                cb.success(code);
            } catch (Throwable ignored) {
            }
            return;
        }
        new MethodChannel(activity.messenger, MainActivity.CHANNEL).invokeMethod("onScannerCode", code);
    }
}
