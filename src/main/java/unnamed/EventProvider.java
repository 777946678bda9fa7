/*
 * Exposes one getter for the activity's EventHandler, which may be null.
 */
package unnamed;

/**
 * An activity that takes its own lifecycle events; null when it has no handler yet.
 */
public interface EventProvider {
    EventHandler getEventHandler();
}
