package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in: a multi-select base-data property; set by the picked pks, its value is the collection of those objects of its entity. */
public class MulBasedataProp extends DynamicProperty {
    private final String entity;

    public MulBasedataProp(String name, String entity) {
        super(name);
        this.entity = entity;
    }

    public String standinEntity() {
        return entity;
    }
}
