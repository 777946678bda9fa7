package unnamed;

import kotlin.coroutines.CoroutineContext;

/**
 * The context a continuation runs in (EmptyContext for restricted ones).
 */
public interface SuspendContext extends CoroutineContext {
}
