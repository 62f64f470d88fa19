package kd.bos.entity.flex;

import java.util.List;

import kd.bos.entity.FlexEntityType;
import standin.Flex;

/** Stand-in: builds the flex value type of a flex field from the registered flex type (standin.Flex). */
public class FlexEntityMetaUtils {
    /** The type with {@code id} and a {@code <field>__<code>} property for each of the given properties of the flex type. */
    public static FlexEntityType getBasedataPropFlexEntityType(String entity, String field, int flexTypeId, List<Long> propertyIds) {
        return Flex.valueType(field, flexTypeId, propertyIds);
    }
}
