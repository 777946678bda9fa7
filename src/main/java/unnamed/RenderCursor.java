/*
 * Mutable vertical position used while laying out a ticket.
 */
package unnamed;

/** The next free row while a ticket is laid out top to bottom. */
public final class RenderCursor {
    public float y;
}
