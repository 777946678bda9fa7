/*
 * Continuation for PreferencesStore.clear. When resumed, it stores the result, sets the sign bit
 * of state and calls clear again, passing itself as the continuation.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class ClearContinuation extends SuspendContinuation {
    public Object result;
    public int state;
    public final PreferencesStore store;

    public ClearContinuation(PreferencesStore preferencesStore, Continuation continuation) {
        super(continuation);
        this.store = preferencesStore;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.store.clear(null, null, this);
    }
}
