package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in: the invoice cloud's data helper; the long value of a reference (its id) or of a plain value, 0 when empty. */
public class DynamicObjectUtil {
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) value = ((DynamicObject) value).getPkValue();
        if (value instanceof Number) return ((Number) value).longValue();
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }
}
