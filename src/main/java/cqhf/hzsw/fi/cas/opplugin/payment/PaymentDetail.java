/*
 * Holds one link from a summary-bill entry row to an ap_payapply entry, with that entry's unpaid
 * amount. PaySummaryBillOp builds one per linked source row, groups them in its sorted map, and
 * reads them back to fill subentry rows.
 */
package cqhf.hzsw.fi.cas.opplugin.payment;

import java.math.BigDecimal;

public class PaymentDetail {
    /**
     * Id of the summary-bill entryentity row. PaySummaryBillOp compares it against entry ids to
     * find which entry receives the subentry.
     */
    private Long entryId;
    private Long sourceEntryId;
    private Long sourceBillId;
    private String sourceBillno;
    /**
     * Apply amount less locked amount of the source entry at the time it was queried.
     */
    private BigDecimal noPayAmount;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillno() {
        return sourceBillno;
    }

    public void setSourceBillno(String sourceBillno) {
        this.sourceBillno = sourceBillno;
    }

    public BigDecimal getNoPayAmount() {
        return noPayAmount;
    }

    public void setNoPayAmount(BigDecimal noPayAmount) {
        this.noPayAmount = noPayAmount;
    }

    /**
     * Argument order is entry id, source entry id, source bill id, bill number, unpaid amount.
     * Both ids are Long, so swapping them compiles without error.
     */
    public PaymentDetail(Long entryId, Long sourceEntryId, Long sourceBillId, String sourceBillno, BigDecimal noPayAmount) {
        this.entryId = entryId;
        this.sourceEntryId = sourceEntryId;
        this.sourceBillId = sourceBillId;
        this.sourceBillno = sourceBillno;
        this.noPayAmount = noPayAmount;
    }

    @Override
    public String toString() {
        return "PaymentDetail{" +
                "entryId=" + entryId +
                ", sourceEntryId=" + sourceEntryId +
                ", sourceBillId=" + sourceBillId +
                ", sourceBillno='" + sourceBillno + '\'' +
                ", noPayAmount=" + noPayAmount +
                '}';
    }
}
