package kd.scmc.pm.enums;

/** Stand-in: bill status values (audited = "C", as the operation pipeline's audit sets it). */
public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
