/*
 * Supplies the simple class name of its target object and serves as its own named value.
 */
package unnamed;

public final class ClassNameSupplier extends NamedReference implements ValueSupplier {
    public ClassNameSupplier(Object owner, Class<?> type, String identifier, String label) {
        super(owner, type, identifier, label);
    }

    @Override
    public final NamedValue asNamed() {
        return this;
    }

    @Override
    public final Object get() {
        // Uses the runtime class, so a subclass instance reports the subclass name.
        return this.target.getClass().getSimpleName();
    }
}
