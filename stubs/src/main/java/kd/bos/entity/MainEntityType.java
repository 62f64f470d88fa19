package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** Stand-in of a main entity's metadata: its number, table alias and (learned) properties. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's table: {@code t_} + the entity number. */
    public String getAlias() {
        return "t_" + getName();
    }

    /** The property of that name on the header or in any entry. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) return p;
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof EntryProp && (p = find(((EntryProp) q).getItemType(), name)) != null) return p;
        }
        return null;
    }
}
