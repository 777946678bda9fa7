/*
 * Pairs a fixed key with a mutable id that can be set later.
 */
package unnamed;

/**
 * An id (0 while none is known) and the key it belongs to.
 */
public final class IdHolder {
    public final IdKey key;
    public long id;

    public IdHolder(IdKey key, long id) {
        this.key = key;
        this.id = id;
    }
}
