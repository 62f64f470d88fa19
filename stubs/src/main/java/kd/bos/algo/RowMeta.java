package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: the ordered fields of a DataSet. */
public class RowMeta {
    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = new ArrayList<>(names);
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public Field[] getFields() {
        Field[] out = new Field[names.size()];
        for (int i = 0; i < out.length; i++) out[i] = new Field(names.get(i));
        return out;
    }

    public Field getField(int index) {
        return new Field(names.get(index));
    }

    public int getFieldCount() {
        return names.size();
    }

    /** The index of a field (exact name first, then ignoring case), -1 or an error when absent. */
    public int indexOf(String name, boolean required) {
        int i = names.indexOf(name);
        if (i < 0) {
            for (int k = 0; k < names.size(); k++) {
                if (names.get(k).equalsIgnoreCase(name)) return k;
            }
        }
        if (i < 0 && required) throw new IllegalArgumentException("no field '" + name + "' in " + names);
        return i;
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
