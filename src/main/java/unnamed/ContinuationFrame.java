/*
 * invokeSuspend is final and forwards to invokeFrame, so subclasses supply their body there and
 * cannot override the step itself.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/**
 * A continuation whose body is invokeFrame.
 */
public abstract class ContinuationFrame extends ContinuationBase {
    public ContinuationFrame(Continuation completion) {
        super(completion);
    }

    public abstract Object invokeFrame(Object result);

    @Override
    public final Object invokeSuspend(Object result) {
        return invokeFrame(result);
    }
}
