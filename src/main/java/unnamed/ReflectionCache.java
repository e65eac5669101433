/*
 * Process-wide cache of reflective Field lookups keyed by class and field name; the first lookup
 * finds the field and makes it accessible, and later lookups return the cached Field.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ReflectionCache {
    private static final ReflectionCache INSTANCE = new ReflectionCache();

    public static ReflectionCache getInstance() {
        return INSTANCE;
    }

    private final Map<Class, Map<String, Field>> fieldCache = new HashMap<>();

    /**
     * Synchronized because the nested plain HashMaps are shared by every caller of the singleton.
     */
    public synchronized Field getField(Class clazz, String fieldName) {
        Map<String, Field> fieldMap = fieldCache.get(clazz);
        if (fieldMap == null) {
            fieldMap = new HashMap<>();
            fieldCache.put(clazz, fieldMap);
        }
        Field field = fieldMap.get(fieldName);
        if (field == null) {
            try {
                // Finds only fields declared by clazz itself, not inherited ones; a missing name
                // becomes an IllegalStateException and nothing is cached for it.
                field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException(e);
            }
            fieldMap.put(fieldName, field);
        }
        return field;
    }
}
