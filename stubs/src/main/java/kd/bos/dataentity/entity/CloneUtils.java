package kd.bos.dataentity.entity;

import standin.Store;

/** Stand-in: deep copies of data entities; with clearPrimaryKeyValue the copy and its rows get no ids. */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return Store.copy(source, clearPrimaryKeyValue);
    }
}
