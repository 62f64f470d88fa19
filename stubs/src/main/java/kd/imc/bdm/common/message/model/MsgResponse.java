package kd.imc.bdm.common.message.model;

/** Stand-in: the invoice cloud's answer to a request: an error code and the answer data as text. */
public class MsgResponse {
    private final String errorCode;
    private final String respData;

    public MsgResponse(String errorCode, String respData) {
        this.errorCode = errorCode;
        this.respData = respData;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRespData() {
        return respData;
    }
}
