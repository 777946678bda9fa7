/*
 * Hands out long ids from one shared instance, and every method is synchronized on it. assignId
 * gives each new key the next id counting down from -1 and keeps it in a weak map, so an entry
 * lasts only while its key is reachable. getCachedId prefers an id already stored on the holder
 * and records it for the key. getObjectId caches one id per carrier; it takes the id from a
 * reflective method when that yields a nonzero Long, and otherwise assigns one from the carrier's
 * source.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

public final class ObjectIds {
    public static final ObjectIds INSTANCE;

    public static final WeakHashMap idByKey;
    public static final WeakHashMap idByObject;
    public static long nextId;
    public static final LazyHolder methodCache;

    public final synchronized long getCachedId(IdHolder holder) {
        long value = holder.id;
        if (value == 0L) {
            IdKey key = holder.key;
            // Throws NullPointerException on a null key before an id is minted.
            key.getClass();
            return this.assignId(key);
        } else {
            idByKey.put(holder.key, value);
            return value;
        }
    }

    public final synchronized long getObjectId(IdCarrier holder) {
        WeakHashMap cache = ObjectIds.idByObject;
        Object result = cache.get(holder);
        if (result == null) {
            ObjectIds instance = ObjectIds.INSTANCE;
            Method method = (Method) methodCache.getValue();
            long id;
            resolved: {
                if (method != null) {
                    try {
                        Object value = method.invoke(holder, (Object[]) null);
                        // A null result fails unboxing and a non-Long fails the cast; the catch
                        // turns both, like invocation errors, into the fallback.
                        id = (Long) value;
                        if (id != 0L) {
                            break resolved;
                        }
                    } catch (Exception e) {
                    }
                }
                // Fall back to a locally assigned id when the reflective lookup gives none
                Object source = holder.source;
                source.getClass();
                id = instance.assignId(source);
            }
            result = id;
            cache.put(holder, result);
        }

        return ((Number) result).longValue();
    }

    public final synchronized long assignId(Object target) {
        Map ids = idByKey;
        Object existing = ids.get(target);
        if (existing == null) {
            long currentId = ObjectIds.nextId;
            // E.g. the first new target gets -1 and the next gets -2; later lookups of the first
            // still return -1.
            ObjectIds.nextId = currentId - 1L;
            existing = currentId;
            ids.put(target, existing);
        }
        return ((Number) existing).longValue();
    }

    static {
        final ObjectIds instance = new ObjectIds();
        INSTANCE = instance;
        idByKey = new WeakHashMap();
        idByObject = new WeakHashMap();
        nextId = -1L;
        methodCache = new LazyHolder(new VariableGetter(1));
    }
}
