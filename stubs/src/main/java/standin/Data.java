package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/** Stand-in host: short ways for a driver (a test or the example) to put records in the store. */
public final class Data {
    private Data() {
    }

    /** A new, unsaved object of the entity with the given key/value pairs. */
    public static DynamicObject object(String entity, Object... keyValues) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        return fill(o, keyValues);
    }

    /** Saves a new object of the entity with the given key/value pairs and gives it (with its id). */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject o = object(entity, keyValues);
        Store.save(o);
        return o;
    }

    /** Appends a row to an entry of the object (not saved). */
    public static DynamicObject row(DynamicObject parent, String entryKey, Object... keyValues) {
        return fill(parent.getDynamicObjectCollection(entryKey).addNew(), keyValues);
    }

    private static DynamicObject fill(DynamicObject o, Object[] keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) o.set((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    /** Registers a combo field of the entity's header with its items, given as value, name, value, name ... */
    public static ComboProp combo(String entity, String field, String... valuesAndNames) {
        ComboProp combo = new ComboProp(field);
        for (int i = 0; i + 1 < valuesAndNames.length; i += 2) {
            combo.getComboItems().add(new ValueMapItem(valuesAndNames[i], new LocaleString(valuesAndNames[i + 1])));
        }
        EntityMetadataCache.getDataEntityType(entity).getProperties().standinPut(combo);
        return combo;
    }
}
