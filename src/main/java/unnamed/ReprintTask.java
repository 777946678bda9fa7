/*
 * Sends kept bytes to a printer over Bluetooth through PrinterHelper, and posts the outcome to the
 * main handler as a PrintTicketTask, as PrintJob does after printing.
 */
package unnamed;

import market.onepay.pos.MainActivity;

/**
 * Resends kept raster bytes when their spec is gone. Only a Bluetooth printer takes raw bytes; the
 * internal printers render from a spec.
 */
public final class ReprintTask implements Runnable {
    public final MainActivity activity;
    public final String printerAddress;
    public final byte[] bytes;
    public final ChannelReply reply;

    public ReprintTask(MainActivity activity, String printerAddress, byte[] bytes, ChannelReply reply) {
        this.activity = activity;
        this.printerAddress = printerAddress;
        this.bytes = bytes;
        this.reply = reply;
    }

    @Override
    public final void run() {
        // There is no rendering step: the bytes go out as they were kept.
        Object outcome = PrinterHelper.sendViaBluetooth(activity, printerAddress, bytes);
        activity.mainHandler.post(new PrintTicketTask(outcome, activity, reply, bytes));
    }
}
