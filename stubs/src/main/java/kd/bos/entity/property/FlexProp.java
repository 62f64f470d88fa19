package kd.bos.entity.property;

import kd.bos.entity.FlexEntityType;
import standin.Flex;

/** Stand-in: a flex (auxiliary property) field; its value references a stored flex value (id, value JSON). */
public class FlexProp extends BasedataProp {
    private final int flexTypeId;

    public FlexProp(String name, int flexTypeId) {
        super(name);
        this.flexTypeId = flexTypeId;
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }

    /** The type of the flex value objects. */
    public FlexEntityType getComplexType() {
        return new FlexEntityType(Flex.entity(flexTypeId));
    }
}
