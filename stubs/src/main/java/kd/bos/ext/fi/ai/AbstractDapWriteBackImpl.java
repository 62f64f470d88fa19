package kd.bos.ext.fi.ai;

import java.util.Map;

import kd.bos.db.DBRoute;

/** Stand-in: the base of a voucher write-back; the stand-in host (standin.Vouchers) calls writeBack. */
public abstract class AbstractDapWriteBackImpl {
    protected abstract DBRoute getDBRoute();

    protected abstract String getVchStatusField();

    protected abstract Object getVchEnableStatus();

    protected abstract Object getVchDisableStatus();

    public abstract void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);
}
