package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in: a reference (basedata) property; its value is the referenced DynamicObject. */
public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name) {
        super(name);
    }
}
