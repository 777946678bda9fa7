/*
 * Runnable that switches on kind. Only kind 3 does any work, and every other kind returns at once.
 */
package unnamed;

/**
 * Work posted to the main thread. Kind 3 hands a deep link to its DeepLinkHandler; the no-argument
 * form is the empty task FlexibleByteMatrix posts to wake the main looper.
 */
public final class PendingTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public PendingTask() {
        this(0, null, null);
    }

    public PendingTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            // target must be a DeepLinkHandler and value a String, or the casts throw
            // ClassCastException.
            case 3:
                ((DeepLinkHandler) target).onDeepLink((String) value);
                return;
            default:
        }
    }
}
