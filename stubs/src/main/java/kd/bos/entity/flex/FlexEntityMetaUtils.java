package kd.bos.entity.flex;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.FlexEntityType;
import standin.Flex;

/** Stand-in: builds the flex value type of a flex field from the registered flex type (standin.Flex). */
public class FlexEntityMetaUtils {
    /** The type with {@code id} and a {@code <field>__<code>} property for each of the given properties of the flex type. */
    public static FlexEntityType getBasedataPropFlexEntityType(String entity, String field, int flexTypeId, List<Long> propertyIds) {
        FlexEntityType type = new FlexEntityType(Flex.entity(flexTypeId));
        type.getProperties().add(new DynamicProperty("id"));
        for (Map.Entry<Long, String> p : Flex.properties(flexTypeId).entrySet()) {
            if (propertyIds.contains(p.getKey())) type.getProperties().add(new DynamicProperty(field + "__" + p.getValue()));
        }
        return type;
    }
}
