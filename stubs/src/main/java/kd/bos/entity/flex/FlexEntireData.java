package kd.bos.entity.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** Stand-in: a flex value with its type; getFlexValue gives the set values by flex property code. */
public class FlexEntireData {
    private MainEntityType type;
    private DynamicObject data;

    public void setFlexData(MainEntityType type, DynamicObject data) {
        this.type = type;
        this.data = data;
    }

    /** The values set on the {@code <field>__<code>} properties, by code. */
    public Map<String, Object> getFlexValue() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            int sep = p.getName().indexOf("__");
            Object v = sep < 0 ? null : data.get(p.getName());
            if (v != null) values.put(p.getName().substring(sep + 2), v);
        }
        return values;
    }
}
