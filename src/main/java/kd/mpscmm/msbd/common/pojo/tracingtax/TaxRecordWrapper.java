/*
 * Pairs a tax-tracing DynamicObject with a flag that marks it as needing an update. The flag
 * starts false and can only be set true.
 */
package kd.mpscmm.msbd.common.pojo.tracingtax;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxRecordWrapper {

    /**
     * 溯源税 Dynamic Object
     */
    private final DynamicObject taxRecord;

    /**
     * 标记有待更新的数据
     */
    private boolean dirty;

    /**
     * Stores the given object itself, so changes made through getTaxRecord act on the caller's
     * instance.
     */
    public TaxRecordWrapper(DynamicObject taxRecord) {
        this.taxRecord = taxRecord;
    }

    public DynamicObject getTaxRecord() {
        return taxRecord;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }
}
