/*
 * Two-step task: kinds 0 and 1 wait for the scanner binding on the calling thread, then post kind
 * + 2 to the main handler. There, kind 2 shows the scanner and kind 3 sends the device info.
 */
package unnamed;

import market.onepay.pos.MainActivity;

/**
 * Waits off the main thread for the Sunmi scanner binding, then goes on on the main thread.
 * Kind 0: the scan route (shows the scanner); kind 1: the getDeviceInfo probe (sends the info).
 * Kinds 2 and 3 are their main-thread parts.
 */
public final class QrScanTask implements Runnable {
    public final MainActivity activity;
    public final ChannelReply reply;
    public final int kind;

    public QrScanTask(MainActivity activity, ChannelReply reply, int kind) {
        this.activity = activity;
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
            case 1:
                // A timeout is no error: the main-thread part then sees no scanner and says so.
                ScannerBinder.awaitScanner(activity, 1500L);
                // Adding 2 maps 0 to 2 and 1 to 3, so each route resumes with its own main-thread
                // part.
                activity.mainHandler.post(new QrScanTask(activity, reply, kind + 2));
                return;
            case 2:
                MainActivity.showOpticalScanner(activity, reply);
                return;
            case 3:
                MainActivity.sendDeviceInfo(activity, reply);
                return;
            // Other kinds do nothing.
            default:
        }
    }
}
