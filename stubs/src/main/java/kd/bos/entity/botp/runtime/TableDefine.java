// Stand-in for the host platform: the table of a bill or entry that link rows point at.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
