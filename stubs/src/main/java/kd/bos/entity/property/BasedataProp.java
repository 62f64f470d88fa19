package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in: a reference (basedata) property; its value is the referenced DynamicObject of its entity (null: learned, any). */
public class BasedataProp extends DynamicProperty {
    private final String entity;

    public BasedataProp(String name) {
        this(name, null);
    }

    public BasedataProp(String name, String entity) {
        super(name);
        this.entity = entity;
    }

    public String standinEntity() {
        return entity;
    }
}
