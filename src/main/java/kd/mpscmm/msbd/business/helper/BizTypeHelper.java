/*
 * Lists the line type ids linked to a business type, read from its cached record.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型
 */
public class BizTypeHelper {

    /**
     * 业务类型关联的全部行类型，业务类型不存在时为 null
     */
    public static List<Long> getAllLineTypes(Long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        // Null, not an empty list, tells callers that the business type was not found; a found
        // type with no linetypes rows gives an empty list.
        if (bizType == null) {
            return null;
        }
        List<Long> lineTypes = new ArrayList<>();
        for (DynamicObject row : bizType.getDynamicObjectCollection("linetypes")) {
            // Each linetypes row holds one line type id in fbasedataid_id; ids keep row order, and
            // repeated ids are kept.
            lineTypes.add(row.getLong("fbasedataid_id"));
        }
        return lineTypes;
    }
}
