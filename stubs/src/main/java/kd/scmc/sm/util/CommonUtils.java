package kd.scmc.sm.util;

import kd.bos.entity.datamodel.events.ChangeData;
import standin.Values;

/** Stand-in: sales helpers; a change is real when the new value differs from the old one. */
public class CommonUtils {
    public static boolean isRealChanged(ChangeData changeData) {
        return !Values.same(changeData.getOldValue(), changeData.getNewValue());
    }
}
