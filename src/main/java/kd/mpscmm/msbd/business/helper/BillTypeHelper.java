/*
 * Checks whether a bill type record belongs to a given bill form.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型
 */
public class BillTypeHelper {

    /**
     * 单据类型是否属于该单据
     */
    public static boolean checkBillType(String formId, long billTypeId) {
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_billtype");
        // The cached bos_billtype record must exist and its billformid must equal formId exactly;
        // a missing record gives false.
        return billType != null && formId.equals(billType.getString("billformid"));
    }
}
