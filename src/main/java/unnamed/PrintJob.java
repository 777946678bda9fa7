/*
 * Builds the raster bytes when none are given and can store the spec and bytes in memory and in
 * preferences. It then prints through PrinterHelper.printTicket and posts the outcome to the main
 * handler as a PrintTicketTask.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import market.onepay.pos.MainActivity;

/**
 * Makes the ticket bytes (unless kept ones are given), keeps the ticket as the last one when asked
 * to, prints it and answers on the main thread.
 */
public final class PrintJob implements Runnable {
    public final byte[] bytes;
    public final TicketSpec spec;
    public final MainActivity activity;
    public final boolean keepAsLastTicket;
    public final String printerAddress;
    public final ChannelReply reply;

    public PrintJob(byte[] bytes, TicketSpec spec, MainActivity activity, boolean keepAsLastTicket, String printerAddress, ChannelReply reply) {
        this.bytes = bytes;
        this.spec = spec;
        this.activity = activity;
        this.keepAsLastTicket = keepAsLastTicket;
        this.printerAddress = printerAddress;
        this.reply = reply;
    }

    @Override
    public final void run() {
        byte[] data = this.bytes;
        // Null means nothing was kept. A given array is sent as it is, without rendering.
        if (data == null) {
            // The raster commands are what a Bluetooth printer gets and what a raw reprint resends.
            try {
                data = PrinterHelper.buildRasterTicket(spec, activity);
            } catch (Throwable e) {
                // A build failure is posted with the throwable and kind 2, and nothing is kept or
                // printed.
                activity.mainHandler.post(new PrintTicketTask(activity, reply, e, 2));
                return;
            }
        }
        if (keepAsLastTicket) {
            // Kept before printing, so a failed print can still be reprinted.
            activity.cachedTicketSpec = spec;
            activity.cachedTicketBytes = data;
            // A failure to save is ignored: the in-memory copies above remain and printing goes
            // on.
            try {
                // The spec is stored as JSON text and the bytes as Base64 without line breaks, and
                // apply writes them in the background.
                activity.getSharedPreferences("onepay_pos_hardware_prefs", Context.MODE_PRIVATE).edit()
                        .putString("1pos_last_ticket_spec_v1", spec.toJson())
                        .putString("1pos_last_ticket_bytes_v1", Base64.encodeToString(data, Base64.NO_WRAP))
                        .apply();
            } catch (Throwable ignored) {
            }
        }
        Object outcome = PrinterHelper.printTicket(activity, printerAddress, spec, data);
        activity.mainHandler.post(new PrintTicketTask(outcome, activity, reply, data));
    }
}
