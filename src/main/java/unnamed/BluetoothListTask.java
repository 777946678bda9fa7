/*
 * Runs off the main thread, asks PrinterHelper for the printers and answers through the reply
 * exactly once: a list of name, address and internal maps, or a PRINTER_LIST_ERROR error.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import market.onepay.pos.MainActivity;

/** Lists the printers off the main thread and answers them as maps the UI side can read. */
public final class BluetoothListTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ChannelReply reply;

    public BluetoothListTask(int kind, MainActivity activity, ChannelReply reply) {
        this.kind = kind;
        this.activity = activity;
        this.reply = reply;
    }

    @Override
    public void run() {
        // The list is built in full before answering, so a failure partway through sends only the
        // error and none of the partial results.
        List<Map<String, Object>> printers = new ArrayList<>();
        try {
            for (Object item : PrinterHelper.listPrinters(activity)) {
                // An item of any other type throws ClassCastException, which the catch below turns
                // into the error reply.
                KeyedEntry printer = (KeyedEntry) item;
                printers.add(MapsKt.mapOf(
                        new Pair<>("name", printer.name),
                        new Pair<>("address", printer.address),
                        new Pair<>("internal", printer.internal)));
            }
        } catch (Throwable e) {
            reply.error("PRINTER_LIST_ERROR", e.getMessage(), null);
            return;
        }
        reply.success(printers);
    }
}
