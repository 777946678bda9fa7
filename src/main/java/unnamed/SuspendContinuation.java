/*
 * An abstract continuation base that passes its completion straight up to ContinuationBase.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/**
 * Saved state of a suspend call running in its caller's context.
 */
public abstract class SuspendContinuation extends ContinuationBase {
    public SuspendContinuation(Continuation completion) {
        super(completion);
    }
}
