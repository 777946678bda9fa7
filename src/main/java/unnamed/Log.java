/*
 * Thin static wrapper over android.util.Log: d and e log under the caller's tag, while warn and
 * error use one fixed tag.
 */
package unnamed;

/** Logging through android.util.Log; warn and error use the app's own tag. */
public final class Log {
    /**
     * The tag that warn and error always use.
     */
    private static final String TAG = "TicketRenderer";

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void warn(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void error(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
