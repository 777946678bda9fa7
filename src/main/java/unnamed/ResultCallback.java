/*
 * A printer-service callback stub that discards the run result it receives.
 */
package unnamed;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;

/** A printer callback whose result nobody waits for (depth and alignment settings). */
public final class ResultCallback extends IPosPrinterCallback.Stub {
    @Override
    public void onRunResult(boolean isSuccess) {
    }
}
