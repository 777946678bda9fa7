/*
 * Seven constants: the six lifecycle steps in order, then ON_ANY.
 */
package unnamed;

/**
 * The lifecycle steps of an activity that ActivityEventDispatcher hands on.
 */
public enum ActivityEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
    ON_ANY
}
