// Stand-in for the host platform: the table of a bill or entry that link rows point at.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final long tableId;
    private final String entityNumber;

    public TableDefine(long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
