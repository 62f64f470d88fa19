package kd.fi.cas.enums;

/** Stand-in: the match relation of a bank match rule. */
public enum MatchRelEnum {
    ONE_TO_ONE("1"), ONE_TO_MANY("2");

    private final String value;

    MatchRelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static MatchRelEnum getByValue(String value) {
        for (MatchRelEnum e : values()) {
            if (e.value.equals(value)) return e;
        }
        return null;
    }
}
