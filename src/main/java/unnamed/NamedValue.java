/*
 * Single-method contract for anything that reports a name.
 */
package unnamed;

/**
 * Something that carries a name, as a property reference does (ClassNameSupplier).
 */
public interface NamedValue {
    String getName();
}
