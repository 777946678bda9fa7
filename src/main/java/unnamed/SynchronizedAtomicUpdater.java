/*
 * Implements compare-and-set for a future's listeners, waiters and value by locking on the future
 * itself, so all three checks use one monitor per future. Each one compares by reference and
 * returns false without writing when the field no longer holds the expected object.
 */
package unnamed;

public final class SynchronizedAtomicUpdater extends StringUtils {
    @Override
    public final boolean compareAndSetListener(FutureBase future, ListenerNode expect) {
        synchronized (future) {
            if (future.listeners != expect) {
                return false;
            }
            // No new value is passed in here, so a match always installs ListenerNode.TOMBSTONE.
            future.listeners = ListenerNode.TOMBSTONE;
            return true;
        }
    }

    @Override
    public final boolean compareAndSetWaiter(FutureBase future, WaiterNode expect, WaiterNode update) {
        synchronized (future) {
            if (future.waiters != expect) {
                return false;
            }
            future.waiters = update;
            return true;
        }
    }

    @Override
    public final boolean compareAndSetValue(FutureBase future, Object expect, Object update) {
        synchronized (future) {
            if (future.value != expect) {
                return false;
            }
            future.value = update;
            return true;
        }
    }

    /**
     * setNext and setThread write the field directly, without taking the future's lock.
     */
    @Override
    public final void setNext(WaiterNode waiter, WaiterNode next) {
        waiter.next = next;
    }

    @Override
    public final void setThread(WaiterNode waiter, Thread thread) {
        waiter.thread = thread;
    }
}
