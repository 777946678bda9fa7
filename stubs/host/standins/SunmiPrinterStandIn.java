// Stand-in for the Sunmi internal printer service (IWoyouService): keeps what it prints as a 1-bit
// raster 384 px wide.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import woyou.aidlservice.jiuiv5.IWoyouService;

public final class SunmiPrinterStandIn extends IWoyouService.Stub {
    static final String PACKAGE = "woyou.aidlservice.jiuiv5";
    /** Dots fed per line. */
    static final int LINE_HEIGHT = 24;

    private final PrintedRaster paper = new PrintedRaster();

    public static SunmiPrinterStandIn install(Application app) {
        SunmiPrinterStandIn printer = new SunmiPrinterStandIn();
        ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".WoyouService");
        Intent intent = new Intent(PACKAGE + ".IWoyouService").setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, printer);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        if (info.serviceInfo == null) {
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = PACKAGE;
            info.serviceInfo.name = component.getClassName();
        }
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        return printer;
    }

    /** Everything printed so far, 48 bytes a row. */
    public byte[] raster() {
        return paper.bytes();
    }

    public void savePbm(File file) throws IOException {
        paper.savePbm(file);
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        paper.addBitmap(bitmap);
    }

    @Override
    public void lineWrap(int lines) {
        paper.addRows(new byte[lines * LINE_HEIGHT * PrintedRaster.WIDTH_BYTES]);
    }
}
