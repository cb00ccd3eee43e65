/*
 * Renders an object graph as one debug string: platform and enum values through toString, arrays,
 * maps and iterables element by element, and other objects as their fields, inherited and private
 * ones included. An identity map holds the objects on the current path; an object is added before
 * recursing and removed afterwards, so a repeated but non-cyclic reference is dumped in full each
 * time.
 */
package com.ixvario.commons.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Log dumps of objects: fields by reflection, null-safe, and an object already being dumped is
 * shown by its class name only, so cyclic graphs end.
 */
public class ObjectUtils {

    public static String dump(Object object) {
        StringBuilder sb = new StringBuilder();
        dump(object, sb, new IdentityHashMap<Object, Boolean>());
        return sb.toString();
    }

    private static void dump(Object object, StringBuilder sb, Map<Object, Boolean> seen) {
        if (object == null) {
            sb.append("null");
            return;
        }
        Class<?> type = object.getClass();
        String name = type.getName();
        boolean container = type.isArray() || object instanceof Iterable || object instanceof Map;
        // Containers are checked first so a java.util list or map is walked, while other java.,
        // android. and enum values, boxed primitives included, print through toString.
        if (!container && (name.startsWith("java.") || name.startsWith("android.") || type.isEnum())) {
            sb.append(object);
            return;
        }
        if (seen.put(object, Boolean.TRUE) != null) {
            sb.append(type.getSimpleName()).append("{...}");
            return;
        }
        if (type.isArray()) {
            sb.append('[');
            for (int i = 0; i < Array.getLength(object); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                dump(Array.get(object, i), sb, seen);
            }
            sb.append(']');
        } else if (object instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Keys print through toString and are not dumped; each entry and item is followed
                // by ", ", so a one-entry map prints as {a=1, }.
                sb.append(entry.getKey()).append('=');
                dump(entry.getValue(), sb, seen);
                sb.append(", ");
            }
            sb.append('}');
        } else if (object instanceof Iterable) {
            sb.append('[');
            for (Object item : (Iterable<?>) object) {
                dump(item, sb, seen);
                sb.append(", ");
            }
            sb.append(']');
        } else {
            sb.append(type.getSimpleName()).append('{');
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Static fields and synthetic ones, such as a reference to an enclosing
                    // instance, are left out.
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                        continue;
                    }
                    sb.append(field.getName()).append('=');
                    try {
                        field.setAccessible(true);
                        dump(field.get(object), sb, seen);
                    } catch (Exception e) {
                        // A field whose value cannot be read shows as ?.
                        sb.append('?');
                    }
                    sb.append(", ");
                }
            }
            sb.append('}');
        }
        seen.remove(object);
    }
}
