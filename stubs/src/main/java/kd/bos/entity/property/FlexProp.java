package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.FlexEntityType;

/**
 * Stand-in: a flex (auxiliary property) field. Its value refers to a stored flex value (so it is a reference
 * property); it belongs to a base-data field and has a flex type, registered through {@code standin.Flex}.
 */
public class FlexProp extends BasedataProp {
    private final String baseKey;
    private final int flexTypeId;
    private final FlexEntityType flexType;
    private final DynamicObjectType complexType;

    public FlexProp(String name, String baseKey, int flexTypeId, FlexEntityType flexType) {
        super(name);
        this.baseKey = baseKey;
        this.flexTypeId = flexTypeId;
        this.flexType = flexType;
        this.complexType = new DynamicObjectType(flexType.getName());
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }

    /** The type of the field's value object (its {@code id} and its {@code value} text). */
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    /** The base-data field the flex field belongs to. */
    public String standinBaseKey() {
        return baseKey;
    }

    /** The entity type of the flex values. */
    public FlexEntityType standinFlexType() {
        return flexType;
    }
}
