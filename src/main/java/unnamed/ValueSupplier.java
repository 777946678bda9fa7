/*
 * A single-method supplier that returns an untyped value on each call.
 */
package unnamed;

/**
 * A value computed on request.
 */
public interface ValueSupplier {
    Object get();
}
