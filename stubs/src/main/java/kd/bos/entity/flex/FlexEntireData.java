package kd.bos.entity.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in: a flex value with its type. {@link #getFlexValue()} gives the set flex properties by code (the
 * part of the property name after {@code __}).
 */
public class FlexEntireData {
    private MainEntityType type;
    private DynamicObject data;

    public void setFlexData(MainEntityType type, DynamicObject data) {
        this.type = type;
        this.data = data;
    }

    public Map<String, Object> getFlexValue() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            int at = p.getName().indexOf("__");
            Object v = data.get(p.getName());
            if (at > 0 && v != null) values.put(p.getName().substring(at + 2), v);
        }
        return values;
    }

    /** The flex value object. */
    public DynamicObject standinData() {
        return data;
    }
}
