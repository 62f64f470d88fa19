package kd.bos.ext.fi.ai;

/** Stand-in: a voucher made from a bill, as the voucher service hands it to a write-back. */
public class Voucher {
    private final String voucherNo;

    public Voucher(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getVoucherNo() {
        return voucherNo;
    }
}
