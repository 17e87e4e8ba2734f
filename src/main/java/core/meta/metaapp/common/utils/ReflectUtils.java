/*
 * Reads a field by name through reflection, turning any failure into one checked exception.
 */
package core.meta.metaapp.common.utils;

import com.tencent.ados.ReflectionErrors;

import java.lang.reflect.Field;

public class ReflectUtils {

    /**
     * getDeclaredField only looks in the given class, not its superclasses; pass null as
     * targetObject for a static field.
     */
    public static Object getField(Class<?> targetObjectClass, Object targetObject,
                                  String fieldName) throws ReflectionErrors.AccessFailedException {
        try {
            Field field = targetObjectClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(targetObject);
        } catch (Throwable ignored) {
        }
        throw new ReflectionErrors.AccessFailedException(targetObjectClass, fieldName);
    }
}
