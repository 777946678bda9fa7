/*
 * Immutable holder for one class loader, with no behaviour of its own.
 */
package unnamed;

/**
 * The class loader that optional classes are looked up in (ExtensionProbe).
 */
public final class ClassLoaderHolder {
    public final ClassLoader classLoader;

    public ClassLoaderHolder(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
