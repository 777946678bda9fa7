package unnamed;

/**
 * Marks the objects that stand for a state rather than a value (ActiveState).
 */
public interface StateMarker {
}
