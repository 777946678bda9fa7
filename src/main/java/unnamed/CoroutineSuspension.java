/*
 * Exposes Kotlin's COROUTINE_SUSPENDED marker through a static getter; the $annotations method has
 * an empty body.
 */
package unnamed;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class CoroutineSuspension extends CoroutineIntrinsicsBase {
    public static Object getCOROUTINE_SUSPENDED() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    public static void getCOROUTINE_SUSPENDED$annotations() {
    }
}
