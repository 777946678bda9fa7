package unnamed;

/**
 * The consumer a LazyValueHolder hands its value to.
 */
public interface Downstream {
}
