package unnamed;

/**
 * A key that ids are kept under, by identity.
 */
public final class IdKey {
}
