package kd.scmc.pm.enums;

/** Stand-in: the close status values of a bill (closed = "B"). */
public enum BizCloseStatusEnum {
    CLOSE("B");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
