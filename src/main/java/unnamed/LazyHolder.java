/*
 * Runs a ValueSupplier once and caches its result for every thread.
 */
package unnamed;

/**
 * Computes its value on first use, once, under a lock; the initializer is dropped afterwards.
 */
public final class LazyHolder {
    /**
     * A private sentinel, so a supplier that returns null is still cached.
     */
    private static final Object UNSET = new Object();

    private ValueSupplier initializer;
    private volatile Object value = UNSET;

    public LazyHolder(ValueSupplier initializer) {
        this.initializer = initializer;
    }

    public Object getValue() {
        Object v = this.value;
        if (v != UNSET) {
            return v;
        }
        synchronized (this) {
            if (this.value == UNSET) {
                // If get throws, value stays UNSET and the initializer is kept, so the next call
                // tries again.
                this.value = this.initializer.get();
                this.initializer = null;
            }
            return this.value;
        }
    }
}
