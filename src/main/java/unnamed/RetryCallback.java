/*
 * A retry strategy node; each alternate links to the next, and RequestQueue.resolveAlternate walks
 * the chain.
 */
package unnamed;

/**
 * One way to try a request again; alternate is the way to try when this one is used up.
 */
public abstract class RetryCallback {
    public RetryCallback alternate;

    /** True when the retry was taken on. */
    public abstract boolean retry(Target target, Object request);
}
