/*
 * Keeps one process-wide binding to a remote scanner service reached through IScanInterface, with
 * all state in static fields shared by every caller. bind requests the binding and returns at
 * once. awaitScanner binds and then waits on connectedLatch up to a timeout before reading
 * scanner. When a remote call fails with RemoteException, disconnect runs under lock: it clears
 * the connection, releases any waiters and unbinds. isScannerAvailable combines service lookup,
 * camera detection and a model check to decide whether the scanner can be used.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.RemoteException;

import com.sunmi.scanner.IScanInterface;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import market.onepay.pos.MainActivity;

public abstract class ScannerBinder {
        /**
         * Serializes bind and disconnect. The shown callers of disconnect take this lock
         * themselves before calling it.
         */
        public static final Object lock = new Object();

        public static volatile IScanInterface scanner;
        public static volatile Context appContext;
        /**
         * Replaced on every disconnect so that later waiters get a fresh latch. It is volatile
         * because it is swapped outside the reader's lock.
         */
        public static volatile CountDownLatch connectedLatch = new CountDownLatch(1);
        public static final ScannerServiceConnection serviceConnection = new ScannerServiceConnection();
        /**
         * Not volatile: in the shown code it is read and written only while lock is held.
         */
        public static boolean bound = false;

        public static boolean bind(Context context) {
            context = context.getApplicationContext();
            synchronized (lock) {
                appContext = context;
                // Having a connection or a binding already in progress counts as success, which
                // avoids a second bindService call.
                if (scanner != null) return true;
                if (bound) return true;

                boolean ok;
                try {
                    Intent intent = new Intent("com.sunmi.scanner.IScanInterface");
                    intent.setPackage("com.sunmi.scanner");
                    // A true result only means the binding was requested; the connection arrives
                    // later through serviceConnection.
                    ok = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } catch (Throwable t) {
                    ok = false;
                }

                if (ok) {
                    bound = true;
                    return true;
                }

                // After a failed bind, the connection is still unregistered, and any error from
                // doing so is ignored.
                try {
                    context.unbindService(serviceConnection);
                } catch (Throwable ignored) {
                }
                return false;
            }
        }

        public static IScanInterface awaitScanner(Context context, long timeoutMs) {
            IScanInterface s = scanner;
            if (s != null) return s;

            if (!bind(context)) return null;

            CountDownLatch latch;
            synchronized (lock) {
                // The latch is read under lock because disconnect may swap it. A thread waiting on
                // the old latch is still released, since disconnect counts it down first.
                latch = connectedLatch;
            }
            try {
                // The timeout result is ignored; the method returns whatever scanner holds, which
                // is null if nothing connected in time. An interrupt ends the wait early and
                // restores the thread's interrupt flag.
                latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            return scanner;
        }

        public static boolean isScannerAvailable(MainActivity activity) {
            if (!isServicePresent(activity)) return false;
            // A device without a camera is reported as available as soon as the service exists,
            // with binding started.
            if (!hasCamera(activity)) {
                bind(activity);
                return true;
            }
            IScanInterface s = scanner;
            boolean ready = false;

            if (s != null) {
                try {
                    // Ready only when getScannerModel returns more than 100. A RemoteException
                    // drops the connection and leaves ready false.
                    ready = s.getScannerModel() > 100;
                } catch (RemoteException e) {
                    synchronized (lock) {
                        disconnect();
                    }
                } catch (Throwable ignored) {
                }
            } else if (isServicePresent(activity)) {
                bind(activity);
                // On the main thread it does not wait, because that thread delivers the binding
                // callbacks; only an already connected scanner is checked.
                if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                    IScanInterface s2 = scanner;
                    if (s2 != null) {
                        try {
                            ready = s2.getScannerModel() > 100;
                        } catch (Throwable ignored) {
                        }
                    }
                } else {
                    // On other threads it waits up to 600 ms for the connection.
                    IScanInterface s2 = awaitScanner(activity, 600);
                    if (s2 != null) {
                        try {
                            ready = s2.getScannerModel() > 100;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }

            return ready;
        }

        public static boolean hasCamera(Context context) {
            try {
                Object service = context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                CameraManager manager = service instanceof CameraManager ? (CameraManager) service : null;
                boolean hasCamera2 = false;
                if (manager != null) {
                    String[] cameraIds = manager.getCameraIdList();
                    hasCamera2 = cameraIds != null && cameraIds.length > 0;
                }
                int legacyCount = Camera.getNumberOfCameras();
                // Both the camera2 list and the legacy count must be non-empty. Any exception
                // counts as no camera.
                return hasCamera2 && legacyCount > 0;
            } catch (Throwable t) {
                return false;
            }
        }

        public static boolean isServicePresent(Context context) {
            // A live connection proves the service exists, so the package lookup is skipped.
            if (scanner != null) return true;
            try {
                PackageManager pm = context.getApplicationContext().getPackageManager();
                Intent i = new Intent("com.sunmi.scanner.IScanInterface");
                i.setPackage("com.sunmi.scanner");
                // A null from resolveService means no installed service answers this intent.
                return pm.resolveService(i, 0) != null;
            } catch (Throwable t) {
                return false;
            }
        }

        public static void disconnect() {
            scanner = null;
            boolean wasBound = bound;
            bound = false;

            // The latch is counted down before being replaced so that threads already in
            // awaitScanner return now and read the cleared scanner.
            connectedLatch.countDown();
            connectedLatch = new CountDownLatch(1);

            // It unbinds only if an earlier bind succeeded, using the context stored by bind.
            if (wasBound) {
                try {
                    Context context = appContext;
                    if (context != null) context.unbindService(serviceConnection);
                } catch (Throwable ignored) {
                }
            }
        }

        public static void scan(Context context) {
            Context appContext = context.getApplicationContext();
            IScanInterface s = scanner;
            if (s != null) {
                try {
                    s.scan();
                    return;
                } catch (RemoteException e) {
                    synchronized (lock) {
                        disconnect();
                    }
                } catch (Throwable ignored) {
                }
            }

            // When there is no connection or the direct call fails, the request is handed to
            // ScanTask kind 3 on a background task.
            BackgroundTasks.execute("1pos-sunmi-scan", new ScanTask(3, appContext));
        }

        public static void stop() {
            IScanInterface s = scanner;
            // Does nothing when no scanner is connected.
            if (s != null) {
                try {
                    s.stop();
                } catch (RemoteException e) {
                    synchronized (lock) {
                        disconnect();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
