/*
 * Stand-in for the Sunmi scanner service (a device service that can't be had here). It is bound
 * like the real one, and a scan answers with the broadcast com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED
 * carrying the code in extra "data", as the scan head does once it reads a code.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.sunmi.scanner.IScanInterface;

public final class SunmiScannerStandIn extends IScanInterface.Stub {
    /** A 2D scan head's model number: above 100, as the app expects of a working head. */
    public static final int MODEL = 101;
    /** The extra of the broadcast that carries the code. */
    public static final String EXTRA_CODE = "data";

    private final Application app;
    private String nextCode;
    private boolean scanning;

    private SunmiScannerStandIn(Application app) {
        this.app = app;
    }

    /** Makes the service resolvable and bindable in this application. */
    public static SunmiScannerStandIn install(Application app) {
        SunmiScannerStandIn service = new SunmiScannerStandIn(app);
        ComponentName component = new ComponentName("com.sunmi.scanner", "com.sunmi.scanner.ScanService");
        Intent intent = new Intent("com.sunmi.scanner.IScanInterface");
        intent.setPackage("com.sunmi.scanner");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter("com.sunmi.scanner.IScanInterface"));
        return service;
    }

    /**
     * The code put before the scan head: read at once while the head is on, else at the next scan.
     * Without one a scan waits.
     */
    public void setNextCode(String code) {
        synchronized (this) {
            nextCode = code;
            if (!scanning) return;
        }
        read();
    }

    @Override
    public void scan() {
        synchronized (this) {
            scanning = true;
        }
        read();
    }

    private void read() {
        String code;
        synchronized (this) {
            code = nextCode;
            if (code == null) return;
            nextCode = null;
            scanning = false;
        }
        app.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra(EXTRA_CODE, code));
    }

    @Override
    public synchronized void stop() {
        scanning = false;
    }

    @Override
    public int getScannerModel() {
        return MODEL;
    }
}
