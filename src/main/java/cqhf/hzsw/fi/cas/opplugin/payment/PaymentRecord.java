/*
 * Immutable sort key pairing a payment application's apply date with its bill id. It orders by
 * date and then by id, and defines equality on the same pair.
 */
package cqhf.hzsw.fi.cas.opplugin.payment;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PaymentRecord implements Comparable<PaymentRecord> {
    private final Date applyDate;
    private final Long sourceBillId;

    public PaymentRecord(Date applyDate, Long sourceBillId) {
        this.applyDate = applyDate;
        this.sourceBillId = sourceBillId;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    /**
     * A null applyDate or sourceBillId in either key throws NullPointerException.
     */
    @Override
    public int compareTo(@NotNull PaymentRecord other) {
        // First compare by applyDate (ascending)
        int result = this.applyDate.compareTo(other.applyDate);
        if (result == 0) {
            // If applyDate is the same, compare by sourceBillId (ascending)
            result = this.sourceBillId.compareTo(other.sourceBillId);
        }
        return result;
    }

    /**
     * equals uses the same two fields as compareTo, so the key matches alike in hash-based and
     * sorted collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PaymentRecord that = (PaymentRecord) o;
        return applyDate.equals(that.applyDate) && sourceBillId.equals(that.sourceBillId);
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes with multiplier 31. Both fields must be non-null.
        return 31 * applyDate.hashCode() + sourceBillId.hashCode();
    }
}
