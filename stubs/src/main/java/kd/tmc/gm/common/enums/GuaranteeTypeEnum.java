package kd.tmc.gm.common.enums;

/**
 * Stand-in: the guarantor types of a guarantee contract. Each type's value is the form id of the lookup
 * that picks a guarantor of that type (the stand-in's choice of ids), with a display name.
 */
public enum GuaranteeTypeEnum {
    ORG("bos_org", "本单位"),
    TMCORG("tmc_org", "内部单位"),
    TMCBANK("bd_finorginfo", "金融机构"),
    TMCNOTBANK("tmc_notbankorg", "非金融机构"),
    PARTNER("bd_bizpartner", "商务伙伴");

    private final String value;
    private final String name;

    GuaranteeTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getFormid() {
        return value;
    }

    public static String getName(String value) {
        for (GuaranteeTypeEnum t : values()) {
            if (t.value.equals(value)) return t.name;
        }
        return null;
    }
}
