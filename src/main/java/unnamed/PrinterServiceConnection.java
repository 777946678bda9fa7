/*
 * Binder callbacks that store or drop the shared printer service in PrinterConnection, always
 * under its contextLock.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iposprinter.iposprinterservice.IPosPrinterService;

/** Receives the Q2i printer service and releases the threads waiting for it. */
public final class PrinterServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (PrinterConnection.contextLock) {
            // asInterface wraps the raw binder in the printer service's interface.
            PrinterConnection.printerService = IPosPrinterService.Stub.asInterface(binder);
            // Counted down after the field is set, so a thread released from the latch sees the
            // service.
            PrinterConnection.connectedLatch.countDown();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service died: drop it so the next print binds again.
        synchronized (PrinterConnection.contextLock) {
            PrinterConnection.resetConnection();
        }
    }
}
