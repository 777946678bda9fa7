/*
 * Looks up a public method by reflection and returns the Method, or null when it is absent.
 */
package unnamed;

/**
 * Kind 1 looks up IdCarrier's own id getter for ObjectIds, or null when it is not there.
 */
public final class VariableGetter implements ValueSupplier {
    public final int kind;

    public VariableGetter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        try {
            // getMethod finds only public methods, inherited ones included.
            return IdCarrier.class.getMethod("getUniqueId");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
