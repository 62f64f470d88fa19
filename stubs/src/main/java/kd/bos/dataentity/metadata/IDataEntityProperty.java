package kd.bos.dataentity.metadata;

/** Stand-in of the platform's property interface: a named property of a data entity type. */
public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
