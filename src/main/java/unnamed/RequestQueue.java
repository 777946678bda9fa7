/*
 * Holds one request's outcome and forwards retries. retryWith hands the request to a given
 * callback, buildResult pairs target and request, and complete stores the outcome and sets
 * completed.
 */
package unnamed;

import kotlin.Pair;

/**
 * Runs requests and their retries; complete keeps the final result.
 */
public final class RequestQueue {
    public Object result;
    public boolean completed;

    public static RetryCallback resolveAlternate(RetryCallback original) {
        // A null callback yields null rather than throwing, so a chain of alternates can be walked
        // until it runs out.
        return original == null ? null : original.alternate;
    }

    public boolean retryWith(Target target, RetryCallback callback, Object request) {
        return callback.retry(target, request);
    }

    /** The result of a request no retry took: the target paired with its request. */
    public Object buildResult(Target target, Object request) {
        return new Pair<>(target, request);
    }

    public void complete(Object result) {
        this.result = result;
        this.completed = true;
    }
}
