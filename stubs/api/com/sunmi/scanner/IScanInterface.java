/*
 * Stand-in for the Sunmi scanner service's AIDL interface (the device service is not part of this
 * code): the members the app calls. The service lives in the same process here, so asInterface
 * hands back the local object.
 */
package com.sunmi.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanInterface extends IInterface {
    /** Fires the scan head; the code comes back as a broadcast. */
    void scan() throws RemoteException;

    void stop() throws RemoteException;

    int getScannerModel() throws RemoteException;

    abstract class Stub extends Binder implements IScanInterface {
        public static final String DESCRIPTOR = "com.sunmi.scanner.IScanInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanInterface asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null, unlike AIDL-generated code, which wraps it
            // in a proxy.
            return local instanceof IScanInterface ? (IScanInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
