// Stand-in for the Q2i internal printer service (IPosPrinterService): keeps the raster it prints
// (1-bit, 384 px wide) and reports a settable status.
package standins;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.io.File;
import java.io.IOException;

public final class Q2iPrinterStandIn extends IPosPrinterService.Stub {
    static final String PACKAGE = "com.iposprinter.iposprinterservice";

    private final PrintedRaster paper = new PrintedRaster();
    /** Rows sent but not yet printed by printerPerformPrint. */
    private PrintedRaster queued = new PrintedRaster();
    private volatile int status = 0;

    /** Makes the service resolvable and bindable under the action the app tries first. */
    public static Q2iPrinterStandIn install(Application app) {
        Q2iPrinterStandIn printer = new Q2iPrinterStandIn();
        BoundServices.register(app, PACKAGE + ".IPosPrintService", new ComponentName(PACKAGE, PACKAGE + ".IPosprinterService"), printer);
        return printer;
    }

    /** 0 ready, 1 out of paper, 2 or 3 head too hot, 4 busy, others an error. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** Everything printed so far, 48 bytes a row. */
    public byte[] raster() {
        return paper.bytes();
    }

    public void savePbm(File file) throws IOException {
        paper.savePbm(file);
    }

    @Override
    public int getPrinterStatus() {
        return status;
    }

    @Override
    public synchronized void printerInit(IPosPrinterCallback callback) throws RemoteException {
        queued = new PrintedRaster();
        callback.onRunResult(true);
    }

    @Override
    public void setPrinterPrintDepth(int depth, IPosPrinterCallback callback) throws RemoteException {
        callback.onRunResult(depth >= 1 && depth <= 10);
    }

    @Override
    public void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException {
        callback.onRunResult(alignment >= 0 && alignment <= 2);
    }

    @Override
    public synchronized void printRawData(byte[] rawPrintData, IPosPrinterCallback callback) throws RemoteException {
        queued.addRows(rawPrintData);
        callback.onRunResult(true);
    }

    @Override
    public synchronized void printBitmap(int alignment, int bitmapSize, Bitmap bitmap, IPosPrinterCallback callback) throws RemoteException {
        queued.addBitmap(bitmap);
        callback.onRunResult(true);
    }

    /** Nothing reaches the paper unless the printer is ready. */
    @Override
    public synchronized void printerPerformPrint(int feedLines, IPosPrinterCallback callback) throws RemoteException {
        if (status != 0) {
            callback.onRunResult(false);
            return;
        }
        paper.addRows(queued.bytes());
        // Fed paper is blank rows.
        paper.addRows(new byte[feedLines * PrintedRaster.WIDTH_BYTES]);
        queued = new PrintedRaster();
        callback.onRunResult(true);
    }
}
