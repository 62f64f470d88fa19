package kd.bos.entity;

/**
 * Stand-in: the entity type of a flex (auxiliary property) value: one plain property per flex property,
 * named {@code <flex field>__<property code>}. {@code standin.Flex} makes it when a flex type is registered.
 */
public class FlexEntityType extends MainEntityType {
    public FlexEntityType(String name) {
        super(name);
    }
}
