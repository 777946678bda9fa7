package unnamed;

/**
 * Base of the coroutine intrinsics holders; the members live in CoroutineSuspension.
 */
public abstract class CoroutineIntrinsicsBase {
}
