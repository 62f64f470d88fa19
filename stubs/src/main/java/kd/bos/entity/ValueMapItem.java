package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in: one item of a combo field, its stored value and its display name. */
public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
