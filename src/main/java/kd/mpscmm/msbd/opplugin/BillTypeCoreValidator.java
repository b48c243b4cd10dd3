/*
 * On submit, save and audit, checks that each bill's type belongs to its entity and that each
 * detail row's line type is linked to the bill's business type. Other operations are not checked.
 * preparePropertys requests the fields these checks read. The allowed line types are fetched once
 * per business type and cached in a map shared by all bills in one validate call.
 */
package kd.mpscmm.msbd.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 单据类型、行类型核心校验
 **/
public class BillTypeCoreValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // The base set may be null, so a fresh set is used instead.
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys))
            preparePropertys = new HashSet<>();
        preparePropertys.add("billtype");
        preparePropertys.add("biztype");
        preparePropertys.add("linetype");
        preparePropertys.add("material");
        preparePropertys.add("materialmasterid");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // With no bills there is nothing to check.
        if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
            return;
        }
        // Only these three operations run the checks. Every other operation key returns without a
        // message.
        switch (this.getOperateKey()) {
            case "submit":
            case "save":
            case "audit":
                // Cache from business type id to its allowed line type ids. It lives only for this
                // call, so each new operation fetches afresh.
                Map<Long, Set<Long>> biztype2LineType = new HashMap<>(4);
                for (ExtendedDataEntity dataEntitie : this.getDataEntities()) {
                    DynamicObject bill = dataEntitie.getDataEntity();
                    String formId = bill.getDataEntityType().getName();
                    DynamicObject billtype = bill.getDynamicObject("billtype");
                    DynamicObject biztype = bill.getDynamicObject("biztype");
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    // 业务类型或单据类型为空时不校验
                    if (CommonUtils.isNull(biztype) || CommonUtils.isNull(billtype) || CommonUtils.isNull(biztype))
                        continue;
                    // 校验单据类型和单据实体是否一致
                    if (!BillTypeHelper.checkBillType(formId, billtype.getLong("id"))) {
                        // A bill whose type does not match gets this single message, and its rows
                        // are not checked.
                        this.addMessage(dataEntitie, ResManager.loadKDString("单据类型与单据实体不一致。",
                                "BillTypeCoreValidator_0", "mpscmm-msbd-common", new Object[0]), ErrorLevel.Error);
                        continue;
                    }
                    // 校验物料明细的行类型是否为当前单据业务类型关联的行类型
                    if (CommonUtils.isNull(billentry))
                        continue;
                    // Row numbers start at 1 and count every row, including rows without a line
                    // type, so the number matches the row's position. For example, the third row
                    // is reported as row 3.
                    int row = 0;
                    for (DynamicObject entry : billentry) {
                        row++;
                        DynamicObject linetype = entry.getDynamicObject("linetype");
                        if (CommonUtils.isNull(linetype))
                            continue;
                        Long biztypeid = biztype.getLong("id"), linetypeid = linetype.getLong("id");
                        Set<Long> lineTypes = biztype2LineType.get(biztypeid);
                        if (lineTypes == null) {
                            // A null result is stored as an empty set, so every row of that
                            // business type that has a line type fails.
                            List<Long> allLineTypes = BizTypeHelper.getAllLineTypes(biztypeid);
                            lineTypes = new HashSet<>(4);
                            if (allLineTypes != null)
                                lineTypes.addAll(allLineTypes);
                            biztype2LineType.put(biztypeid, lineTypes);
                        }
                        if (!lineTypes.contains(linetypeid)) {
                            // The row number fills the %s placeholder. Each bad row adds its own
                            // message.
                            String tipMsg = String.format(ResManager.loadKDString("物料明细第%s行“行类型”不是当前单据“业务类型”关联的行类型。",
                                    "BillTypeCoreValidator_1", "mpscmm-msbd-common", new Object[0]), row);
                            this.addMessage(dataEntitie, tipMsg, ErrorLevel.Error);
                        }
                    }
                }
                break;
            default:
                return;
        }
        return;
    }
}
