/*
 * All three fields are volatile, so a write on one thread is seen by readers on other threads
 * without locking.
 */
package unnamed;

/**
 * A future's state: its value (null while pending), the listeners to run when it completes and
 * the threads waiting for it. The updater (a StringUtils) changes these fields.
 */
public class FutureBase {
    public volatile Object value;
    public volatile ListenerNode listeners;
    public volatile WaiterNode waiters;
}
