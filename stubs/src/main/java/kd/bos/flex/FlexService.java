package kd.bos.flex;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import standin.Flex;
import standin.Store;

/** Stand-in: the flex (auxiliary property) service on the store; the metadata comes from standin.Flex. */
public class FlexService {
    /** The flex properties that the base data object uses in its flex field. */
    public static List<Long> getBaseUseFlexProperties(String baseEntity, Object pk, String field) {
        return Flex.used(baseEntity, pk, field);
    }

    /** Stores the flex value (its values by code and {@code value} = their JSON), or finds the same stored one; gives its id. */
    public static long saveFlexData(MainEntityType type, FlexEntireData data) {
        Map<String, Object> values = data.getFlexValue();
        String json = SerializationUtils.toJsonString(values);
        for (DynamicObject stored : Store.all(type.getName())) {
            if (json.equals(stored.getString("value"))) return stored.getLong("id");
        }
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(type.getName()));
        for (Map.Entry<String, Object> v : values.entrySet()) record.set(v.getKey(), v.getValue());
        record.set("value", json);
        Store.save(record);
        return record.getLong("id");
    }
}
