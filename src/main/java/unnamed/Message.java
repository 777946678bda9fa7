/*
 * Abstract base whose mutable flag and schema lookup the generated subclasses rely on.
 */
package unnamed;

/**
 * A generated message. A fresh instance is mutable until markImmutable; the default instance
 * never is. dynamicMethod(5) makes a new builder.
 */
public abstract class Message {
    /**
     * Starts false, as Java fields do, so an instance is mutable only after code sets this flag.
     */
    public boolean mutable;

    public abstract Object dynamicMethod(int kind);

    /** A new empty instance of the same type that may be filled in. */
    public abstract Message newMutableInstance();

    public boolean isMutable() {
        return this.mutable;
    }

    public void markImmutable() {
        this.mutable = false;
    }

    public static boolean isInitialized(Message message, boolean memoize) {
        // The check is handed to the schema registered for the message's runtime class.
        return SchemaRegistry.INSTANCE.schemaFor(message.getClass()).isInitialized(message);
    }
}
