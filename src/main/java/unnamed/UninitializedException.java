/*
 * An unchecked exception with a fixed message, so callers need not declare it.
 */
package unnamed;

/**
 * A message was built while a field it needs was missing.
 */
public final class UninitializedException extends RuntimeException {
    public UninitializedException() {
        super("Message was missing required fields.");
    }
}
