package standin;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;

/**
 * Stand-in host: flex (auxiliary property) metadata, registered by whoever sets up the data. A flex field
 * of an entity (or of one of its entries) belongs to a base-data field and holds values of a flex type;
 * the flex type's properties are named {@code <flex field>__<code>}.
 */
public final class Flex {
    private Flex() {
    }

    /** Registers the flex field {@code flexKey} (in entry {@code entryKey}, or on the header when null). */
    public static FlexProp field(String entity, String entryKey, String flexKey, String baseKey, int flexTypeId, String... codes) {
        FlexEntityType flexType = new FlexEntityType("bd_flex" + flexTypeId);
        for (String code : codes) flexType.learn(flexKey + "__" + code, null);
        FlexProp prop = new FlexProp(flexKey, baseKey, flexTypeId, flexType);
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType type = entryKey == null ? main : main.entryType(entryKey);
        type.getProperties().remove(type.getProperty(flexKey));
        type.getProperties().add(prop);
        return prop;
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
}
