package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * Stand-in: user services. A user's main organisation is the department ({@code dpt}) of the first row of the
 * stored {@code bos_user}'s {@code entryentity} (the user's departments), or null when there is none.
 */
public class UserServiceHelper {
    public static Long getUserMainOrgId(Long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        if (user == null) return null;
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dpt = row.getDynamicObject("dpt");
            if (dpt != null) return (Long) dpt.getPkValue();
        }
        return null;
    }
}
