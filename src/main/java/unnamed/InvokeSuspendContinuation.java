/*
 * Holds the saved state of a suspended call to registrar.setInt so the coroutine can resume:
 * invokeFrame stores the value it resumed with, sets the top bit of label, and passes this frame
 * back into setInt.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar;

import kotlin.coroutines.Continuation;

public final class InvokeSuspendContinuation extends ContinuationFrame {
   public Object result;
   public int label;
   public final SharedPreferencesApiRegistrar registrar;

   public InvokeSuspendContinuation(SharedPreferencesApiRegistrar registrar, Continuation continuation) {
      super(continuation);
      this.registrar = registrar;
   }

   @Override
   public final Object invokeFrame(Object result) {
      // The value must be stored before setInt re-enters, because setInt is handed only this
      // frame.
      this.result = result;
      // Flag the continuation as resumed before re-entering setInt
      this.label |= Integer.MIN_VALUE;
      return this.registrar.setInt(null, 0L, this);
   }
}
