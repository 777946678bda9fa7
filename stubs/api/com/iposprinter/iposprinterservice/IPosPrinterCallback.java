// Stand-in for the Q2i printer service's callback interface (AIDL): the members the app uses.
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterCallback extends IInterface {
    /** The service reports whether the requested operation succeeded. */
    void onRunResult(boolean isSuccess) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact or asInterface, so only in-process
     * calls reach it.
     */
    abstract class Stub extends Binder implements IPosPrinterCallback {
        public static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
