/*
 * Computes one of two values on demand, chosen by kind. Kind 0 reflectively checks that the
 * holder's class loader has a window-extensions provider whose getWindowExtensions is public and
 * returns the WindowExtensions type, and gives a Boolean. Any other kind packs a version triple
 * into one BigInteger. Reflection failures such as a missing class are rethrown unchanged rather
 * than turned into false.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

public final class ExtensionProbe extends IndexedProperty implements ValueSupplier {
    public final int kind;
    public final Object source;

    public ExtensionProbe(int kind, Object source) {
        super(0);
        this.kind = kind;
        this.source = source;
    }

    public Object get() {
        try {
            final Object source = this.source;
            boolean isWindowEx = false;
            switch(this.kind) {
                case 0:
                    final ClassLoaderHolder holder = (ClassLoaderHolder)source;
                    Class providerClass = holder.classLoader.loadClass("androidx.window.extensions.WindowExtensionsProvider");
                    Method method = providerClass.getDeclaredMethod("getWindowExtensions");

                    Class windowExtensionsClass = holder.classLoader.loadClass("androidx.window.extensions.WindowExtensions");
                    if (method.getReturnType().equals(windowExtensionsClass) && Modifier.isPublic(method.getModifiers())) {
                        isWindowEx = true;
                    }

                    return isWindowEx;
                default:
                    final VersionTriple version = (VersionTriple)source;
                    // Computes ((major << 32) | minor) << 32 | patch, so 1.2.3 gives 2^64 + 2·2^32
                    // + 3, and triples order by major, minor, patch when minor and patch lie in 0
                    // to 2^32-1.
                    return ((BigInteger.valueOf(version.major))
                            .shiftLeft(32))
                            .or(BigInteger.valueOf(version.minor))
                            .shiftLeft(32)
                            .or(BigInteger.valueOf(version.patch));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked reflection exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
