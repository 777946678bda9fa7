/*
 * Singly linked waiter entries whose fields are volatile so other threads see updates.
 */
package unnamed;

/**
 * A thread waiting for a FutureBase, linked to the next waiter.
 */
public final class WaiterNode {
    public volatile Thread thread;
    public volatile WaiterNode next;
}
