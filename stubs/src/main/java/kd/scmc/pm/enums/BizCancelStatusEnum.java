package kd.scmc.pm.enums;

/** Stand-in: the cancel status values of a bill (cancelled = "B"). */
public enum BizCancelStatusEnum {
    CANCEL("B");

    private final String value;

    BizCancelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
