package unnamed;

/**
 * The source a LazyValueHolder reads from.
 */
public interface Upstream {
}
