/*
 * Turns the printer service's asynchronous answer into a blocking wait. onRunResult records the
 * flag and opens a one-shot latch, and awaitResult waits on that latch.
 */
package unnamed;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A printer callback the printing thread waits on for the service's answer. */
public final class ResultFuture extends IPosPrinterCallback.Stub {
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile so the waiting thread sees the value the callback thread wrote; it stays null until
     * an answer arrives.
     */
    private volatile Boolean result;

    @Override
    public void onRunResult(boolean isSuccess) {
        result = isSuccess;
        done.countDown();
    }

    /** The service's answer, or null when it did not answer in time. */
    public Boolean awaitResult(long timeoutMs) {
        try {
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
