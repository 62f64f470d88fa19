package kd.imc.bdm.common.message.constant;

/** Stand-in: the invoice cloud's answer codes (the one the code reads). */
public enum ErrorType {
    SUCCESS("0000");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
