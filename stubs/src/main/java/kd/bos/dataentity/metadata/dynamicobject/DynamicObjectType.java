package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in of a dynamic entity type. The stand-in is map based, so a type learns its properties from the
 * values that are set on its objects: a DynamicObject value makes a reference (BasedataProp), a collection
 * an entry (EntryProp), anything else a plain property. The form metadata (standin.Metadata) declares
 * properties with the default value that a new object of the type holds.
 */
public class DynamicObjectType {
    private final String name;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** The number of the main entity this type belongs to (its own name for a main type). */
    public String getMainEntityName() {
        return parent == null ? name : parent.getMainEntityName();
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String key) {
        return properties.get(key);
    }

    public IDataEntityProperty getPrimaryKey() {
        return learn("id", null);
    }

    /** The item type of the entry {@code key}, made on first use. */
    public synchronized DynamicObjectType entryType(String key) {
        IDataEntityProperty p = properties.get(key);
        if (!(p instanceof EntryProp)) {
            DynamicObjectType item = new DynamicObjectType(key);
            item.parent = this;
            EntryProp entry = new EntryProp(key, item);
            properties.standinPut(entry);
            return item;
        }
        return ((EntryProp) p).getItemType();
    }

    /** Declares a property (form metadata) with the value that a new object holds. */
    public synchronized void standinDeclare(IDataEntityProperty p, Object defaultValue) {
        properties.standinPut(p);
        defaults.put(p.getName(), defaultValue);
    }

    /** The declared properties' defaults, in declaration order. */
    public Map<String, Object> standinDefaults() {
        return defaults;
    }

    /** Records what a value set under {@code key} tells about the property, and gives the property. */
    public synchronized IDataEntityProperty learn(String key, Object value) {
        IDataEntityProperty p = properties.get(key);
        if (value instanceof DynamicObjectCollection) {
            entryType(key);
            return properties.get(key);
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject && !(p instanceof BasedataProp)) {
            BasedataProp ref = new BasedataProp(key);
            properties.standinPut(ref);
            return ref;
        }
        if (p == null) {
            p = new DynamicProperty(key);
            properties.add(p);
        }
        return p;
    }

    @Override
    public String toString() {
        return name;
    }

    /** A new object of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
