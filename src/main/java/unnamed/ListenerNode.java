/*
 * Singly linked node holding one listener task, with next pointing at the one added earlier.
 */
package unnamed;

/**
 * A listener of a FutureBase, linked to the one added before it. TOMBSTONE replaces the list once
 * the listeners have been taken to run.
 */
public final class ListenerNode {
    public static final ListenerNode TOMBSTONE = new ListenerNode(null);

    public final Runnable task;
    public ListenerNode next;

    public ListenerNode(Runnable task) {
        this.task = task;
    }
}
