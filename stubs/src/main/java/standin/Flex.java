package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;

/**
 * Stand-in host: flex (auxiliary property) metadata, registered by whoever sets up the data: a flex type with
 * its properties (id and code) as the flex field of an entity that belongs to one of its base-data fields,
 * and the flex properties a base data object uses. The flex values themselves are stored in the store
 * (entity {@code flexdata_<typeId>}) by FlexService.
 */
public final class Flex {
    private static final Map<Integer, Map<Long, String>> TYPES = new HashMap<>();
    private static final Map<String, List<Long>> USED = new HashMap<>();

    private Flex() {
    }

    /**
     * Registers flex type {@code typeId} (property id, code pairs) as the flex field {@code field} of an entry
     * (or of the header, when {@code entryKey} is the entity) that belongs to the base-data field {@code baseKey}.
     */
    public static void type(String entity, String entryKey, String field, String baseKey, int typeId, Object... idCodePairs) {
        Map<Long, String> properties = new LinkedHashMap<>();
        for (int i = 0; i + 1 < idCodePairs.length; i += 2) properties.put(Values.toLong(idCodePairs[i]), (String) idCodePairs[i + 1]);
        TYPES.put(typeId, properties);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        if (!entity.equals(entryKey)) type = type.entryType(entryKey);
        type.getProperties().removeIf(p -> p.getName().equals(field));
        type.getProperties().add(new FlexProp(field, baseKey, typeId));
    }

    /** The flex field of the type (header or entries) that belongs to the base-data field, or null. */
    public static FlexProp of(DynamicObjectType type, String baseKey) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FlexProp && baseKey.equals(((FlexProp) p).standinBaseKey())) return (FlexProp) p;
            FlexProp q = p instanceof EntryProp ? of(((EntryProp) p).getItemType(), baseKey) : null;
            if (q != null) return q;
        }
        return null;
    }

    /** Registers the flex properties that the base data object (e.g. a material) uses in its flex field. */
    public static void use(String baseEntity, Object pk, String field, Long... propertyIds) {
        USED.put(baseEntity + "/" + Values.toLong(pk) + "/" + field, Arrays.asList(propertyIds));
    }

    public static List<Long> used(String baseEntity, Object pk, String field) {
        return new ArrayList<>(USED.getOrDefault(baseEntity + "/" + Values.toLong(pk) + "/" + field, List.of()));
    }

    /** The type of flex values of the field: {@code id} and {@code <field>__<code>} for the given properties (all when null). */
    public static FlexEntityType valueType(String field, int typeId, List<Long> propertyIds) {
        FlexEntityType type = new FlexEntityType(entity(typeId));
        type.getProperties().add(new DynamicProperty("id"));
        for (Map.Entry<Long, String> p : TYPES.getOrDefault(typeId, Map.of()).entrySet()) {
            if (propertyIds == null || propertyIds.contains(p.getKey())) type.getProperties().add(new DynamicProperty(field + "__" + p.getValue()));
        }
        return type;
    }

    /** The store entity that keeps the values of a flex type. */
    public static String entity(int typeId) {
        return "flexdata_" + typeId;
    }
}
