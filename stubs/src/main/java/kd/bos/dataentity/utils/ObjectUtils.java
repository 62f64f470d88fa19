package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/** Stand-in: null-or-empty test for strings, arrays, collections and maps. */
public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        if (o == null) return true;
        if (o instanceof CharSequence) return ((CharSequence) o).length() == 0;
        if (o instanceof Object[]) return ((Object[]) o).length == 0;
        if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
        if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
        return false;
    }
}
