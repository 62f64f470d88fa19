package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Store;
import standin.Values;

/**
 * Stand-in of the platform's data entity: a type and values by key (see STAND-IN.md). A new object holds the
 * defaults of its type's declared fields. Reference fields hold the referenced object; setting one to a bare
 * id (or setting {@code xxx_id}) resolves it from the store (in the declared base-data entity, if any).
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.putAll(type.standinDefaults());
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The live value map (for the stand-in host). */
    public Map<String, Object> standinValues() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || type.getProperty(key) != null;
    }

    public Object get(String key) {
        if (values.containsKey(key)) return values.get(key);
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) return ((DynamicObject) ref).getPkValue();
        }
        // For a key its type does not declare, this stub gives null, while the platform's
        // DynamicObject throws for a property its type lacks.
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && type.getProperty(key) == null
                && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            set(key.substring(0, key.length() - 3), value);
            return;
        }
        IDataEntityProperty p = type.learn(key, value);
        if (p instanceof BasedataProp && !(value instanceof DynamicObject)) value = Store.reference(value, ((BasedataProp) p).standinEntity());
        if (p instanceof MulBasedataProp && value instanceof Object[]) value = Store.references((Object[]) value, ((MulBasedataProp) p).standinEntity());
        if (value instanceof DynamicObjectCollection) ((DynamicObjectCollection) value).setParent(this);
        values.put(key, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? "" : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : Values.text(v);
    }

    public long getLong(String key) {
        Long v = Values.toLong(get(key));
        return v == null ? 0L : v;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal v = Values.decimal(get(key));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(Values.toBool(get(key)));
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(type.entryType(key), this);
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
