package kd.bos.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import standin.Store;

/** Stand-in: the flex value service; a flex value is saved as a new record of its flex type in the store. */
public class FlexService {
    public static long saveFlexData(MainEntityType type, FlexEntireData data) {
        DynamicObject value = Store.copy(data.standinData(), true);
        Store.save(value);
        return (Long) value.getPkValue();
    }
}
