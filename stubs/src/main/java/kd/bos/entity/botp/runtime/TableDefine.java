package kd.bos.entity.botp.runtime;

/** Stand-in: a table define, a stable id per (entity, entry key). */
public class TableDefine {
    private final long tableId;
    private final String entityNumber;
    private final String entityKey;

    public TableDefine(long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
