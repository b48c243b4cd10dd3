// Stand-in for the host platform: an open transaction; close commits it unless it was marked for rollback.
package kd.bos.db.tx;

public class TXHandle {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void close() {
        TX.end(this);
    }
}
