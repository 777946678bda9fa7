/*
 * Continuation base whose constructor rejects any context other than EmptyContext.INSTANCE, with
 * throw null so it cannot complete; getContext reports that empty context.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public abstract class RestrictedContinuation extends ContinuationBase {
    public RestrictedContinuation(Continuation continuation) {
        super(continuation);
        if (continuation.getContext() != EmptyContext.INSTANCE) {
            Failures.fail("Coroutines with restricted suspension must have EmptyCoroutineContext");
            throw null;
        }
    }

    @Override
    public final SuspendContext getContext() {
        return EmptyContext.INSTANCE;
    }
}
