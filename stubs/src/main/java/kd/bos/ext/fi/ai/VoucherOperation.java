package kd.bos.ext.fi.ai;

/** Stand-in: what the voucher service did to the vouchers of the bills. */
public enum VoucherOperation {
    Create, Delete
}
