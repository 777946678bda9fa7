/*
 * Abstract holder of a reference's target, declaring class, name and signature, with asNamed
 * supplied by subclasses.
 */
package unnamed;

/**
 * A reference to a named member of target: type is the class declaring it, label its signature.
 */
public abstract class NamedReference implements NamedValue {
    public final Object target;
    public final Class<?> type;
    public final String identifier;
    public final String label;

    public NamedReference(Object target, Class<?> type, String identifier, String label) {
        this.target = target;
        this.type = type;
        this.identifier = identifier;
        this.label = label;
    }

    public abstract NamedValue asNamed();

    @Override
    public String getName() {
        // The name is identifier alone, and label is not part of it.
        return this.identifier;
    }
}
