/*
 * Holds one static helper that always throws IllegalArgumentException with the given message.
 */
package unnamed;

public final class Failures {
    private Failures() {
    }

    /** A broken requirement on an argument. */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
