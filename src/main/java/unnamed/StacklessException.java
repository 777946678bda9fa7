/*
 * Checked-exception base whose fillInStackTrace override returns null rather than the throwable.
 * inTestRun is read once, when the class loads, from the surefire.test.class.path system property.
 */
package unnamed;

public abstract class StacklessException extends Exception {
    public static final boolean inTestRun = System.getProperty("surefire.test.class.path") != null;
    public static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

    // No stack trace is recorded for these exceptions.
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }

    public StacklessException() {
    }

    public StacklessException(Throwable cause) {
        super(cause);
    }
}
