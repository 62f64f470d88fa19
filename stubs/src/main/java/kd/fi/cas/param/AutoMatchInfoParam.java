/*
 * Keeps only the transaction detail's number and id and the bill's type, number and id from its
 * constructor; the other arguments are dropped.
 */
package kd.fi.cas.param;

import java.math.BigDecimal;

/** Stand-in: one matched pair of a bank transaction detail and a business bill. */
public class AutoMatchInfoParam {
    private final String transDetailNumber;
    private final Long transDetailId;
    private final String recedBillType;
    private final String recedBillNumber;
    private final Long recedBillId;

    public AutoMatchInfoParam(String sourceEntityKey, String transDetailNumber, Long transDetailId, String recedBillType,
                              String recedBillNumber, Long recedBillId, Long recedBillEntryId, Long currencyId,
                              String traceType, BigDecimal amount, Object extraA, Object extraB, String matchNumber,
                              String direction, String ruleName, String matchRel) {
        this.transDetailNumber = transDetailNumber;
        this.transDetailId = transDetailId;
        this.recedBillType = recedBillType;
        this.recedBillNumber = recedBillNumber;
        this.recedBillId = recedBillId;
    }

    public String getRecedBillType() {
        return recedBillType;
    }

    public Long getTransDetailId() {
        return transDetailId;
    }

    public String getTransDetailNumber() {
        return transDetailNumber;
    }

    public String getRecedBillNumber() {
        return recedBillNumber;
    }

    public Long getRecedBillId() {
        return recedBillId;
    }
}
