/*
 * Holds the camera's open flag, its session and a worker thread started on first use;
 * CameraThread.enqueue runs tasks one at a time, in the order they were posted, on that single
 * thread.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A camera and the thread its calls run on; isOpen is true between open and close.
 */
public final class CameraController {
    public boolean isOpen;
    public final CameraThread cameraThread = new CameraThread();
    public CameraSession session = new CameraSession();

    /** Runs camera work in order on one background thread, started on first use. */
    public static final class CameraThread {
        private Handler handler;

        public synchronized void enqueue(Runnable task) {
            // The method is synchronized, so two first calls at the same time cannot start two
            // threads.
            if (this.handler == null) {
                HandlerThread thread = new HandlerThread("CameraThread");
                thread.start();
                this.handler = new Handler(thread.getLooper());
            }
            this.handler.post(task);
        }
    }
}
