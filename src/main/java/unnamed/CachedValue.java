/*
 * Immutable wrapper for one value; nothing stops it from holding null.
 */
package unnamed;

/**
 * A value once computed, kept by LazyValueHolder.
 */
public final class CachedValue {
    public final Object value;

    public CachedValue(Object value) {
        this.value = value;
    }
}
