/*
 * A Runnable for background scanner work, chosen by kind. Kind 3 blocks until the scanner service
 * is bound, triggers a scan, and on a remote failure tears the binding down under
 * ScannerBinder.lock.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import com.sunmi.scanner.IScanInterface;

/** Work ScannerBinder moves off the calling thread. Kind 3 waits for the binding, then scans. */
public final class ScanTask implements Runnable {
    public final int kind;
    public final Context context;

    public ScanTask(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                // The connection may still be on its way; without it there is nothing to trigger.
                IScanInterface s = ScannerBinder.awaitScanner(context, 1500L);
                if (s == null) return;
                try {
                    s.scan();
                } catch (RemoteException e) {
                    // A dead binder is dropped so the next scan binds again.
                    synchronized (ScannerBinder.lock) {
                        ScannerBinder.disconnect();
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
            default:
        }
    }
}
