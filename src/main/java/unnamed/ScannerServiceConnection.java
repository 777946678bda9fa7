/*
 * Android's callbacks for the scanner binding. A connect stores the interface and opens the latch
 * that awaitScanner blocks on; a disconnect resets the binding through ScannerBinder.disconnect.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sunmi.scanner.IScanInterface;

/** The binding to the Sunmi scanner service; every change happens under ScannerBinder.lock. */
public final class ScannerServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (ScannerBinder.lock) {
            // asInterface wraps the raw binder in the generated AIDL proxy, and a null binder
            // yields a null interface.
            ScannerBinder.scanner = IScanInterface.Stub.asInterface(service);
            // Waiters in awaitScanner are released whether or not a binder came.
            ScannerBinder.connectedLatch.countDown();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (ScannerBinder.lock) {
            ScannerBinder.disconnect();
        }
    }
}
