package kd.fi.cas.enums;

/** Stand-in: the kinds of business bill a bank match result can name, with their entity numbers. */
public enum AutoMatchBillTypeEnum {
    PAYBILL("paybill", "cas_paybill"), RECBILL("recbill", "cas_recbill"), EXCHANGEBILL("exchangebill", "cas_exchangebill");

    private final String value;
    private final String billEntity;

    AutoMatchBillTypeEnum(String value, String billEntity) {
        this.value = value;
        this.billEntity = billEntity;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public static AutoMatchBillTypeEnum getByValue(String value) {
        for (AutoMatchBillTypeEnum e : values()) {
            if (e.value.equals(value)) return e;
        }
        return null;
    }
}
