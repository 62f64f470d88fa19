package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

/** Stand-in: the rows of an entry (or of a multi-select basedata field, or a query's flat rows). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private Object parent;
    /** Rows of the stored entry that a filtered load left out; saving keeps them. */
    private final List<DynamicObject> hidden = new ArrayList<>();

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection() {
        this(new DynamicObjectType("collection"), null);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public List<DynamicObject> standinHidden() {
        return hidden;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.set("id", Store.newId());
        add(row);
        row.set("seq", size());
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    @Override
    public void clear() {
        hidden.clear();
        super.clear();
    }
}
