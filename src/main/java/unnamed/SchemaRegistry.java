/*
 * Reflection-based schemas for message classes. schemaFor builds one Schema per class and caches
 * it. A Schema lists the instance fields from the class up to, but not including, Message, so that
 * merging and freezing can walk them generically.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One schema per message class, made once: the instance fields the class declares below Message.
 */
public final class SchemaRegistry {
    public static final SchemaRegistry INSTANCE = new SchemaRegistry();

    /**
     * A concurrent map, so schemaFor may be called from several threads; computeIfAbsent builds
     * each class's schema at most once.
     */
    private final ConcurrentHashMap<Class<?>, Schema> schemas = new ConcurrentHashMap<>();

    public Schema schemaFor(Class<?> type) {
        return this.schemas.computeIfAbsent(type, Schema::new);
    }

    public static final class Schema {
        public final List<Field> fields = new ArrayList<>();

        public Schema(Class<?> type) {
            // Walks up the hierarchy and stops at Message or at the root, so fields of Message and
            // its ancestors are skipped; subclass fields come first in the list.
            for (Class<?> c = type; c != null && c != Message.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        // Makes private fields readable and writable for the reflective get and
                        // set calls below.
                        field.setAccessible(true);
                        this.fields.add(field);
                    }
                }
            }
        }

        /** Copies every field that source has set (not null) into target; lists as new copies. */
        public void mergeFrom(Object target, Object source) {
            try {
                for (Field field : this.fields) {
                    Object value = field.get(source);
                    if (value instanceof List) {
                        // The source's list may be read-only; the target must stay editable.
                        value = new ArrayList<>((List<?>) value);
                    }
                    if (value != null) {
                        field.set(target, value);
                    }
                }
            } catch (IllegalAccessException e) {
                // Wraps the checked reflection error so that callers need not declare it.
                throw new IllegalStateException(e);
            }
        }

        /** Repeated fields become read-only lists, so a built message cannot change. */
        public void makeImmutable(Object message) {
            try {
                for (Field field : this.fields) {
                    Object value = field.get(message);
                    if (value instanceof List && !Modifier.isFinal(field.getModifiers())) {
                        field.set(message, Collections.unmodifiableList((List<?>) value));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** These messages have no required fields, so every one is initialized. */
        public boolean isInitialized(Object message) {
            return true;
        }
    }
}
