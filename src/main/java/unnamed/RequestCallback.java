/*
 * An abstract hook that pairs a cancellation check with a failure notice.
 */
package unnamed;

/**
 * Told when a request fails, unless it was cancelled first.
 */
public abstract class RequestCallback {
    public abstract boolean isCancelled();

    public abstract void onFailure(Throwable error);
}
