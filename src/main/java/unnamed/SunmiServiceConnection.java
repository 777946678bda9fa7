/*
 * Android's callbacks for the printer binding write SunmiPrinter's shared fields under its lock. A
 * connect stores the wrapped service and counts down connectedLatch, which ends printSunmi's wait;
 * a disconnect resets everything through SunmiPrinter.disconnect.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import woyou.aidlservice.jiuiv5.IWoyouService;

/** Receives the Sunmi printer service and releases the threads waiting for it. */
public final class SunmiServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (SunmiPrinter.lock) {
            SunmiPrinter.service = IWoyouService.Stub.asInterface(binder);
            SunmiPrinter.connectedLatch.countDown();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service died: drop it so the next print binds again.
        synchronized (SunmiPrinter.lock) {
            SunmiPrinter.disconnect();
        }
    }
}
