/*
 * Holds the source object and a mutable uniqueId that starts at 0; getUniqueId returns the field
 * as it is, with no lookup.
 */
package unnamed;

/**
 * An object that may carry an id of its own (0 when it has none); source is the object it stands
 * for when a local id is needed.
 */
public final class IdCarrier {
    public final Object source;
    public long uniqueId;

    public IdCarrier(Object source) {
        this.source = source;
    }

    public long getUniqueId() {
        return this.uniqueId;
    }
}
