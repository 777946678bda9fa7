/*
 * Continuation for SharedPreferencesApiRegistrar.setEncodedStringList. When resumed, it records
 * the result and re-enters that method with null arguments and itself as the continuation.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar;

import kotlin.coroutines.Continuation;

public final class SetEncodedStringListContinuation extends SuspendContinuation {
    public Object result;
    public int state;
    public final SharedPreferencesApiRegistrar registrar;

    public SetEncodedStringListContinuation(SharedPreferencesApiRegistrar sharedPreferencesApiRegistrar, Continuation continuation) {
        super(continuation);
        this.registrar = sharedPreferencesApiRegistrar;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR-ing with Integer.MIN_VALUE sets only the top bit and keeps the lower bits, so state 1
        // becomes 0x80000001.
        this.state |= Integer.MIN_VALUE;
        return this.registrar.setEncodedStringList(null, null, this);
    }
}
