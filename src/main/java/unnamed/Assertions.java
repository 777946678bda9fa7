/*
 * Static helpers that always throw, so a broken argument or a broken state is reported in one
 * call; neither method returns normally.
 */
package unnamed;

public final class Assertions {
    private Assertions() {
    }

    /** A broken requirement on an argument. */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    /** A call made when the object's state does not allow it. */
    public static void failState(String message) {
        throw new IllegalStateException(message);
    }
}
