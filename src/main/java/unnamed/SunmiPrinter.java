/*
 * Manages one process-wide binding to the Sunmi printer service and prints rendered tickets
 * through it. bind starts the connection, and SunmiServiceConnection fills in service and opens
 * connectedLatch. printSunmi waits briefly on that latch, renders the ticket to a bitmap and sends
 * it. Shared state lives in static fields guarded by lock, and disconnect resets it. Results come
 * back as Kotlin Result values: either the printer label or a Failure.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.ResultKt;
import kotlin.text.StringsKt;

import woyou.aidlservice.jiuiv5.IWoyouService;

/** Process-wide binding to the Sunmi internal printer service, and printing a ticket on it. */
public abstract class SunmiPrinter {
    public static final Object lock = new Object();
    /**
     * Volatile so that readers outside lock, such as printSunmi and isServiceAvailable, see the
     * latest binding.
     */
    public static volatile IWoyouService service;
    public static volatile Context appContext;
    /**
     * Replaced after each disconnect, because a counted-down latch cannot be reset; readers copy
     * it under lock before waiting.
     */
    public static volatile CountDownLatch connectedLatch = new CountDownLatch(1);
    public static final SunmiServiceConnection connection = new SunmiServiceConnection();
    /**
     * True from a successful bindService until disconnect, covering the gap before the service
     * arrives.
     */
    public static boolean bound = false;

    private static Intent serviceIntent() {
        Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService");
        intent.setPackage("woyou.aidlservice.jiuiv5");
        return intent;
    }

    /** True when bound or a bind is pending; the application context is kept for disconnect. */
    public static boolean bind(Context context) {
        Context application = context.getApplicationContext();
        synchronized (lock) {
            appContext = application;
            // A pending bind counts as success, so repeated calls never bind twice.
            if (service != null || bound) {
                return true;
            }
            boolean ok;
            try {
                ok = application.bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE);
            } catch (Throwable t) {
                ok = false;
            }
            if (ok) {
                bound = true;
                return true;
            }
            // Android expects unbindService even after a failed bind.
            try {
                application.unbindService(connection);
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    /** True when connected or when the service resolves; PackageManager errors count as absent. */
    public static boolean isServiceAvailable(Context context) {
        if (service != null) {
            return true;
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            return pm.resolveService(serviceIntent(), 0) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Sunmi devices also list their inner printer as a bonded Bluetooth device. */
    public static boolean matchesSunmi(String address, String name) {
        if (address != null && address.equalsIgnoreCase("00:11:22:33:44:55")) {
            return true;
        }
        return name != null && StringsKt.contains(name, "innerprinter", true);
    }

    /** Callers hold lock. Releases waiters on the old latch before replacing it. */
    public static void disconnect() {
        service = null;
        boolean wasBound = bound;
        bound = false;
        connectedLatch.countDown();
        connectedLatch = new CountDownLatch(1);
        // Only a recorded bind is undone, so repeated disconnects unbind at most once.
        if (wasBound) {
            try {
                Context context = appContext;
                if (context != null) {
                    context.unbindService(connection);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static Object printSunmi(TicketSpec spec, Context context) {
        IWoyouService printer = service;
        // Waits only when there is no service yet and a bind exists or is pending; a failed bind
        // goes straight to the error.
        if (printer == null && bind(context)) {
            CountDownLatch latch;
            synchronized (lock) {
                // The latch is read under lock because disconnect replaces it.
                latch = connectedLatch;
            }
            try {
                latch.await(1800L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Read again after the wait; it is still null if the service did not arrive within 1.8
            // seconds.
            printer = service;
        }
        if (printer == null) {
            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("No se pudo conectar al servicio de impresora Sunmi")));
        }
        try {
            Bitmap bitmap = TicketRenderer.renderTicket(spec, context).bitmap;
            try {
                printer.printBitmap(bitmap);
                // Feeds the ticket past the tear bar.
                printer.lineWrap(3);
            } finally {
                // Recycled in finally so the bitmap's memory is freed even when printing throws.
                bitmap.recycle();
            }
            return Result.constructor_impl("Impresora Interna Sunmi (58mm)");
        } catch (RemoteException e) {
            // A remote failure means the binding is dead; dropping it makes the next print bind
            // afresh.
            synchronized (lock) {
                disconnect();
            }
            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("Servicio de impresora Sunmi reinici\u00e1ndose, intenta imprimir de nuevo")));
        } catch (Exception e) {
            String message = e.getMessage();
            // Other errors keep the binding and report the exception's message, with a fixed
            // fallback when it has none.
            return Result.constructor_impl(ResultKt.createFailure(new IllegalStateException("Error en impresora interna Sunmi: " + (message == null ? "fallo desconocido" : message))));
        }
    }
}
