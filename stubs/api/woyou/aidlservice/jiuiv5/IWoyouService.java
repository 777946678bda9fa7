// Stand-in for the Sunmi internal printer service interface (AIDL): the members SunmiPrinter calls.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    void printBitmap(Bitmap bitmap) throws RemoteException;

    /** Feeds the paper by the given number of lines. */
    void lineWrap(int lines) throws RemoteException;

    /**
     * There is no onTransact override, so calls that arrive as binder transactions reach no method
     * here; AIDL-generated stubs unpack and dispatch them.
     */
    abstract class Stub extends Binder implements IWoyouService {
        public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder handed to onServiceConnected (in-process binders only). */
        public static IWoyouService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWoyouService ? (IWoyouService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
