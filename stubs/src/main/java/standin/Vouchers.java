package standin;

import java.util.Map;

import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

/**
 * Stand-in host: the voucher service's write-back step. After it has created or deleted the vouchers of bills,
 * it hands them (bill id to voucher) to the write-backs bound as {@code <billEntity>.vchwriteback}.
 */
public final class Vouchers {
    private Vouchers() {
    }

    public static void writeBack(VoucherOperation operation, String billEntity, Map<Long, Voucher> billToVoucher) {
        for (AbstractDapWriteBackImpl w : Bindings.create(billEntity + ".vchwriteback", AbstractDapWriteBackImpl.class)) {
            w.writeBack(operation, billEntity, billToVoucher);
        }
    }
}
