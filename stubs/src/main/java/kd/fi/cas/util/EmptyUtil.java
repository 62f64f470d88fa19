package kd.fi.cas.util;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.ObjectUtils;

/** Stand-in: empty test that also takes a zero amount as empty. */
public class EmptyUtil {
    public static boolean isEmpty(Object o) {
        if (o instanceof BigDecimal) return ((BigDecimal) o).signum() == 0;
        return ObjectUtils.isEmpty(o);
    }
}
