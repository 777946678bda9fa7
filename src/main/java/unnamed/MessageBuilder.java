/*
 * Builds messages copy-on-write over an immutable default instance. The builder starts with a
 * fresh mutable instance, and buildPartial freezes that instance in place and hands it out.
 * ensureMutable swaps a frozen instance for a new mutable copy merged from it, so it must run
 * before any edit, or the edit would reach a message already returned. build adds the
 * initialization check, and clone gives the new builder the same frozen instance.
 */
package unnamed;

public abstract class MessageBuilder<MessageType extends Message, BuilderType extends MessageBuilder<MessageType, BuilderType>> implements Cloneable {

    public final MessageType defaultInstance;

    public MessageType instance;

    public MessageBuilder(final MessageType base) {
        this.defaultInstance = base;
        if (base.isMutable()) {
            Assertions.fail("Default instance must be immutable.");
            throw null;
        }
        this.instance = (MessageType) base.newMutableInstance();
    }

    public final void ensureMutable() {
        if (!this.instance.isMutable()) {
            final MessageType mutable = (MessageType) this.defaultInstance.newMutableInstance();
            SchemaRegistry.INSTANCE.schemaFor(mutable.getClass()).mergeFrom(mutable, this.instance);
            this.instance = mutable;
        }
    }

    public final MessageType buildPartial() {
        if (!this.instance.isMutable()) {
            return this.instance;
        }
        final MessageType message = this.instance;
        SchemaRegistry.INSTANCE.schemaFor(message.getClass()).makeImmutable(message);
        message.markImmutable();
        return this.instance;
    }

    public final MessageType build() {
        final MessageType partial = buildPartial();
        if (!Message.isInitialized(partial, true)) {
            throw new UninitializedException();
        }
        return partial;
    }

    @Override
    public final Object clone() {
        final BuilderType cloned = (BuilderType) this.defaultInstance.dynamicMethod(5);
        cloned.instance = buildPartial();
        return cloned;
    }
    
}
