package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in: the ordered properties of a type, found by name too. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    /** Puts the property in the place of the one with its name, or at the end. */
    public void standinPut(IDataEntityProperty p) {
        IDataEntityProperty old = get(p.getName());
        if (old != null) set(indexOf(old), p);
        else add(p);
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
