package kd.bos.entity.botp.runtime;

/** Stand-in: the conversion report of one source bill; a failed bill carries its fail message. */
public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private String failMessage = "";

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public boolean isSuccess() {
        return failMessage == null || failMessage.isEmpty();
    }
}
