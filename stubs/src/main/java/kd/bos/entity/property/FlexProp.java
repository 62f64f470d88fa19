package kd.bos.entity.property;

import kd.bos.entity.FlexEntityType;
import standin.Flex;

/**
 * Stand-in: a flex (auxiliary property) field. Its value references a stored flex value (id, value JSON); it
 * belongs to a base-data field and has a flex type, registered through {@code standin.Flex}.
 */
public class FlexProp extends BasedataProp {
    private final String baseKey;
    private final int flexTypeId;

    public FlexProp(String name, String baseKey, int flexTypeId) {
        super(name);
        this.baseKey = baseKey;
        this.flexTypeId = flexTypeId;
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }

    /** The type of the field's value objects. */
    public FlexEntityType getComplexType() {
        return new FlexEntityType(Flex.entity(flexTypeId));
    }

    /** The base-data field the flex field belongs to. */
    public String standinBaseKey() {
        return baseKey;
    }

    /** The type of the flex values with all properties of the flex type. */
    public FlexEntityType standinFlexType() {
        return Flex.valueType(getName(), flexTypeId, null);
    }
}
