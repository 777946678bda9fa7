// Stand-in for the Q2i internal printer service interface (AIDL): the members the app calls.
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterService extends IInterface {
    /** 0 ready, 1 out of paper, 2 or 3 head too hot, 4 busy. */
    int getPrinterStatus() throws RemoteException;

    void printerInit(IPosPrinterCallback callback) throws RemoteException;

    void setPrinterPrintDepth(int depth, IPosPrinterCallback callback) throws RemoteException;

    void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback) throws RemoteException;

    void printRawData(byte[] rawPrintData, IPosPrinterCallback callback) throws RemoteException;

    void printBitmap(int alignment, int bitmapSize, Bitmap bitmap, IPosPrinterCallback callback) throws RemoteException;

    /** Prints what was queued, then feeds the given number of lines. */
    void printerPerformPrint(int feedLines, IPosPrinterCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IPosPrinterService {
        public static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder handed to onServiceConnected (in-process binders only). */
        public static IPosPrinterService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where AIDL-generated code wraps it in
            // a proxy.
            return local instanceof IPosPrinterService ? (IPosPrinterService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
