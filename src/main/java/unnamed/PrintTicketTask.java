/*
 * Runnable that delivers a print result to a ChannelReply through success, with kind choosing the
 * shape. Kind 0 passes a String through unchanged. Kind 1, built by the four-argument constructor,
 * turns an outcome and the ticket bytes into a map of printed, printerName or reason, byteLength
 * and canReprint. Any other kind reports a ticket-generation error taken from a Throwable.
 * Failures also arrive through success rather than a separate error call, so the receiver must
 * read the printed flag to tell the cases apart.
 */
package unnamed;

import java.io.Serializable;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;


import market.onepay.pos.MainActivity;

public final class PrintTicketTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final ChannelReply callback;
    public final Serializable data;

    /**
     * data must match kind: a String for 0, and a Throwable for any kind other than 0 and 1.
     */
    public PrintTicketTask(MainActivity mainActivity, ChannelReply mainThreadResult, Serializable serializable, int kind) {
        this.kind = kind;
        this.payload = mainActivity;
        this.callback = mainThreadResult;
        this.data = serializable;
    }

    // Reports the outcome to the caller; failures of the callback itself are ignored.
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ChannelReply result = this.callback;
                String value = (String) this.data;
                try {
                    result.success(value);
                } catch (Throwable ignored) {
                }
                return;
            }
            case 1: {
                Object outcome = this.payload;
                ChannelReply result = this.callback;
                byte[] bytes = (byte[]) this.data;
                // Only in the success case is the outcome itself cast to the printer name String.
                if (Result.isSuccess_impl(outcome)) {
                    String printerName = (String) outcome;
                    Pair[] entries = new Pair[4];
                    entries[0] = new Pair<>("printed", Boolean.TRUE);
                    entries[1] = new Pair<>("printerName", printerName);
                    entries[2] = new Pair<>("byteLength", bytes.length);
                    entries[3] = new Pair<>("canReprint", Boolean.TRUE);
                    Map map = MapsKt.mapOf(entries);
                    try {
                        result.success(map);
                    } catch (Throwable ignored) {
                    }
                }
                // This check is independent of the one above; the failure map is sent only when a
                // non-null throwable comes back.
                Throwable error = Result.exceptionOrNull_impl(outcome);
                if (error != null) {
                    String message = error.getMessage();
                    // A null message falls back to a fixed reason text. byteLength still reports
                    // the generated bytes, and canReprint is true regardless of the error.
                    String reason = message == null ? "No se pudo imprimir en 58mm" : message;
                    Pair[] entries = new Pair[4];
                    entries[0] = new Pair<>("printed", Boolean.FALSE);
                    entries[1] = new Pair<>("reason", reason);
                    entries[2] = new Pair<>("byteLength", bytes.length);
                    entries[3] = new Pair<>("canReprint", Boolean.TRUE);
                    Map map = MapsKt.mapOf(entries);
                    try {
                        result.success(map);
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.payload;
                ChannelReply result = this.callback;
                Throwable error = (Throwable) this.data;
                String message = error.getMessage();
                String reason = message == null ? "Error generando ticket 58mm" : message;
                // Reprint is offered only when the activity holds a cached ticket spec, and
                // byteLength is fixed at 0 on this path.
                boolean canReprint = activity.cachedTicketSpec != null;
                Pair[] entries = new Pair[4];
                entries[0] = new Pair<>("printed", Boolean.FALSE);
                entries[1] = new Pair<>("reason", reason);
                entries[2] = new Pair<>("byteLength", 0);
                entries[3] = new Pair<>("canReprint", canReprint);
                Map map = MapsKt.mapOf(entries);
                try {
                    result.success(map);
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }

    /**
     * Always sets kind 1, with payload holding the outcome and data holding the byte array.
     */
    public PrintTicketTask(Object outcome, MainActivity mainActivity, ChannelReply mainThreadResult, byte[] bytes) {
        this.kind = 1;
        this.payload = outcome;
        this.callback = mainThreadResult;
        this.data = bytes;
    }
}
