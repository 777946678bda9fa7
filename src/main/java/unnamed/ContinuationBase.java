/*
 * Base for hand-written coroutine state machines: subclasses implement invokeSuspend, and
 * resumeWith runs one step and forwards the outcome up the completion chain. The context is always
 * the completion's, so every frame in a chain shares one context.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * A suspended call's saved state. Resuming it runs the body from where it stopped and hands the
 * outcome on to completion, unless the body suspended again.
 */
public abstract class ContinuationBase implements Continuation<Object> {
    public final Continuation completion;

    public ContinuationBase(Continuation completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() {
        return this.completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
        } catch (Throwable thrown) {
            // A failure goes on to completion as a failed result, as Kotlin's Result carries it.
            outcome = ResultKt.createFailure(thrown);
        }
        // The marker is compared by identity; it means this object will be resumed again later, so
        // completion is not called yet.
        if (outcome != CoroutineSuspension.getCOROUTINE_SUSPENDED()) {
            this.completion.resumeWith(outcome);
        }
    }
}
