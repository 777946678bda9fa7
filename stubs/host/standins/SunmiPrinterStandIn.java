// Stand-in for the Sunmi internal printer service (IWoyouService): keeps what it prints as a 1-bit
// raster 384 px wide.
package standins;

import android.app.Application;
import android.content.ComponentName;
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
        BoundServices.register(app, PACKAGE + ".IWoyouService", new ComponentName(PACKAGE, PACKAGE + ".WoyouService"), printer);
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
