/*
 * Handles a failed request for one target. It first tries an alternate callback that the owning
 * queue derives from the original. If no alternate exists or the queue refuses it, it sends an
 * ErrorMessage(2) to the target's channel and asks for an alternate once more. Failing that, it
 * completes the queue with a result built for the target and request. It never reports itself
 * cancelled.
 */
package unnamed;

public final class FailureHandler extends RequestCallback {
    public final RequestQueue owner;
    public final Target target;
    public final RetryCallback retryCallback;
    public final Object request;

    public FailureHandler(RequestQueue owner, Target target, RetryCallback original, Object request) {
        this.owner = owner;
        this.target = target;
        this.retryCallback = original;
        this.request = request;
    }

    @Override
    public final boolean isCancelled() { return false; }

    @Override
    public final void onFailure(Throwable error) {
        RetryCallback original = this.retryCallback;
        RetryCallback alternate = RequestQueue.resolveAlternate(original);
        if (alternate != null && this.owner.retryWith(this.target, alternate, this.request)) {
            return;
        }
        Target chosen = this.target;
        chosen.channel.send(new ErrorMessage(2), 2);
        alternate = RequestQueue.resolveAlternate(original);
        if (alternate != null && this.owner.retryWith(this.target, alternate, this.request)) {
            return;
        }
        this.owner.complete(this.owner.buildResult(chosen, this.request));
    }
}
