package kd.bos.entity;

/** Stand-in: the type of a flex value: {@code id} and one property per flex property, named {@code <field>__<code>}. */
public class FlexEntityType extends MainEntityType {
    public FlexEntityType(String name) {
        super(name);
    }
}
