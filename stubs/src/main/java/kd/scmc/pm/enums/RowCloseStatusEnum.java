package kd.scmc.pm.enums;

/** Stand-in: the close status values of an entry row (row closed = "B"). */
public enum RowCloseStatusEnum {
    ROWCLOSE("B");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
