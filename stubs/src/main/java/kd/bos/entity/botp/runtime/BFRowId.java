package kd.bos.entity.botp.runtime;

import java.util.Objects;

/** Stand-in: a linked row: main table id, table id (of the entry, or of the header), bill id and entry id. */
public class BFRowId {
    private final Long mainTableId;
    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long tableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) return false;
        BFRowId r = (BFRowId) o;
        return Objects.equals(mainTableId, r.mainTableId) && Objects.equals(tableId, r.tableId)
                && Objects.equals(billId, r.billId) && Objects.equals(entryId, r.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, tableId, billId, entryId);
    }

    @Override
    public String toString() {
        return "BFRowId[" + mainTableId + "," + tableId + "," + billId + "," + entryId + "]";
    }
}
