/*
 * Keeps the payment or receipt plan entry of orders, contracts and their change bills in line with
 * the bill's dimension setup. propertyChanged routes events two ways. A change of the pay or
 * receive dimension field re-syncs plan column visibility and rebuilds the plan. A change of a
 * detail-entry dimension field triggers an incremental recalculation per changed row, using
 * snapshots of the values before and after the change. afterAddRow fills dimension values into new
 * plan rows, either from the deduplicated detail-row combinations or from a neighbouring plan row.
 * The page-cache flag "stopAmountPlanRecalc" is shared state: it is set while rows are generated
 * internally, so the row-copy logic skips those rows.
 */
package kd.mpscmm.msbd.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.utils.MetadataUtils;

public class RecPayDimensionChangePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(RecPayDimensionChangePlugin.class);

    // 实体编码常量
    private static final String ENTITY_PUR_ORDER = "pm_purorderbill";
    private static final String ENTITY_PUR_CONTRACT = "conm_purcontract";
    private static final String ENTITY_PUR_ORDER_CHANGE = "pm_xspurorderbill";
    private static final String ENTITY_PUR_CONTRACT_CHANGE = "conm_xpurcontract";
    private static final String ENTITY_SAL_ORDER = "sm_salorder";
    private static final String ENTITY_SAL_CONTRACT = "conm_salcontract";
    private static final String ENTITY_SCPO = "sctm_scpo";
    private static final String ENTITY_SAL_ORDER_CHANGE = "sm_xssalorder";
    private static final String ENTITY_SAL_CONTRACT_CHANGE = "conm_xsalcontract";
    private static final String ENTITY_SCPO_CONTRACT_CHANGE = "sctm_xscpo";

    // 字段常量
    private static final String FIELD_PAY_DIMENSION = "paydimension";
    private static final String FIELD_REC_DIMENSION = "recdimension";

    /**
     * 检查是否为订单或合同实体
     *
     * @param entityName 实体名称
     * @return 是否为订单或合同
     */
    private boolean isOrderOrContract(String entityName) {
        // Gate used by afterAddRow, afterBindData and propertyChanged. It accepts exactly the ten
        // entity constants above, and for any other entity the plugin does nothing.
        return ENTITY_PUR_ORDER.equals(entityName)
                || ENTITY_PUR_CONTRACT.equals(entityName)
                || ENTITY_SAL_ORDER.equals(entityName)
                || ENTITY_SAL_CONTRACT.equals(entityName)
                || ENTITY_PUR_ORDER_CHANGE.equals(entityName)
                || ENTITY_PUR_CONTRACT_CHANGE.equals(entityName)
                || ENTITY_SAL_ORDER_CHANGE.equals(entityName)
                || ENTITY_SCPO_CONTRACT_CHANGE.equals(entityName)
                || ENTITY_SAL_CONTRACT_CHANGE.equals(entityName)
                || ENTITY_SCPO.equals(entityName);
    }

    /**
     * 重建金额计划（维度变化时调用）
     *
     * @param entityName 实体名称
     */
    private void rebuildPlanForDimensionChange(String entityName) {
        // A null context means the entity has no amount-plan configuration, so there is nothing to
        // rebuild.
        CommonContext context = AmountPlanContextHelper.getContext(entityName);
        if (context == null) {
            return;
        }

        // The rebuild is driven through the mapped "amountcondition" field. An entity that maps
        // none is left untouched.
        String amountConditionKey = context.getProperytMapping().get("amountcondition");
        if (amountConditionKey == null || amountConditionKey.isEmpty()) {
            return;
        }

        if (MetadataUtils.isChangeBill(entityName)) {
            // 变更单：重算期间设置 stopAmountPlanRecalc 标记
            getView().getPageCache().put("stopAmountPlanRecalc", "true");
            // On change bills the flag stays set for the whole recalculation, so
            // copyDimFieldsForNewPlanRow skips rows the helper adds. The finally clears it even
            // when the helper throws, so later manual row additions are still handled. Source
            // bills run the same call without the flag.
            try {
                AmountPlanHelper.changeAmountConditionForView(context, getView());
            } finally {
                getView().getPageCache().remove("stopAmountPlanRecalc");
            }
        } else {
            // 源单：正常重算
            AmountPlanHelper.changeAmountConditionForView(context, getView());
        }
    }

    /**
     * 处理维度字段值改变事件，触发金额计划增量重算
     */
    private void checkDimensionFieldChanged(PropertyChangedArgs e, String entityName) {
        // 获取当前维度ID
        DynamicObject bill = this.getModel().getDataEntity();
        // A null or zero dimension id means no dimension is chosen, so nothing is recalculated.
        Long dimensionId = AmountPlanContextHelper.extractDimensionId(entityName, bill);
        if (dimensionId == null || dimensionId == 0L) {
            return;
        }

        // 获取过滤后的维度字段配置
        Map<String, LinkedHashSet<String>> dimensionFields = AmountPlanContextHelper.getFilteredDimensionFields(entityName, dimensionId);
        if (dimensionFields == null || dimensionFields.isEmpty()) {
            return;
        }

        // 检查变化的字段是否属于维度字段
        String fieldKey = e.getProperty().getName();

        // 遍历明细分录的维度字段，提取字段名后与变化字段比较
        boolean isDimField = false;
        // The changed property is matched by its bare name against the "billentry" dimension
        // paths. For example, a change to "companyorg" matches the path "billentry.companyorg".
        LinkedHashSet<String> detailDimFields = dimensionFields.get("billentry");
        if (detailDimFields != null && !detailDimFields.isEmpty()) {
            for (String field : detailDimFields) {
                String fieldName = extractFieldName(field);
                if (fieldKey.equals(fieldName)) {
                    isDimField = true;
                    break;
                }
            }
        }
        // Edits to fields that are not detail dimensions return here, so ordinary edits trigger no
        // recalculation.
        if (!isDimField) {
            return;
        }

        // 检查明细金额是否为0，如果为0则跳过该行，因为0不参与计算
        CommonContext context = AmountPlanContextHelper.getContext(entityName);
        // A batch fill or paste carries one change per detail row, and each row is handled.
        for (ChangeData change : e.getChangeSet()) {
            int rowIndex = change.getRowIndex();
            // With no context, or no "detailamount" mapping, the amount check is skipped and the
            // row is still recalculated.
            if (context != null) {
                String detailAmountField = context.getProperytMapping().get("detailamount");
                if (detailAmountField != null) {
                    Object amtValue = getModel().getValue(detailAmountField, rowIndex);
                    // The cast assumes the mapped amount field holds a BigDecimal. A null or zero
                    // amount skips the recalculation of that row.
                    if (amtValue == null || BigDecimal.ZERO.compareTo((BigDecimal) amtValue) == 0) {
                        // 明细金额为0，0不参与计算
                        continue;
                    }
                }
            }

            // 获取修改前的维度值快照
            Map<String, Object> oldDimensionValues = getOldDimensionValues(e, detailDimFields, rowIndex);

            // 获取修改后的当前维度值
            Map<String, Object> newDimensionValues = getNewDimensionValues(detailDimFields, rowIndex);

            // 触发金额计划重算
            triggerAmtPlanReCal(entityName, dimensionFields, rowIndex, oldDimensionValues, newDimensionValues);
        }
    }

    /**
     * 获取修改前的维度值快照
     *
     * @param e        属性变化事件
     * @param fields   维度字段集合（包含间接维度表达式）
     * @param rowIndex 行索引
     * @return 修改前的维度值Map（字段名 -> 旧值），变化字段取旧值，其余字段取当前值
     */
    private Map<String, Object> getOldDimensionValues(PropertyChangedArgs e, Set<String> fields, int rowIndex) {
        // Builds a map from bare field name to the value before the edit. The changed field takes
        // its old value from this row's ChangeData, and the other fields read the model, since
        // they did not change. Example: with fields {billentry.companyorg, billentry.project},
        // changing companyorg on row 2 from A to B gives {companyorg=A, project=current project}.
        Map<String, Object> oldValues = new HashMap<>();

        // 获取变化的字段和旧值
        String changedField = null;
        Object changedOldValue = null;
        ChangeData[] changeSet = e.getChangeSet();
        // With an empty change set, changedField stays null, so every field takes its current
        // value and the old snapshot equals the new one.
        if (changeSet != null && changeSet.length > 0) {
            // The old value is the one of this row's change.
            for (ChangeData change : changeSet) {
                // If no change matches the row, the changed field's old value stays null. If
                // several changes match, the last one wins.
                if (change.getRowIndex() == rowIndex) {
                    changedOldValue = change.getOldValue();
                }
            }
            changedField = e.getProperty().getName();
        }

        // 遍历所有维度字段
        for (String field : fields) {
            String fieldName = extractFieldName(field);
            if (fieldName != null) {
                if (fieldName.equals(changedField)) {
                    // 当前变化的字段，使用旧值
                    oldValues.put(fieldName, changedOldValue);
                    continue;
                }
                // 其他字段未变化，使用当前值
                Object value = this.getModel().getValue(fieldName, rowIndex);
                oldValues.put(fieldName, value);
            }
        }
        return oldValues;
    }

    /**
     * 获取修改后的当前维度值
     *
     * @param fields   维度字段集合（包含间接维度表达式，如 "billentry.companyorg"）
     * @param rowIndex 行索引
     * @return 当前维度值Map（字段名 -> 当前值）
     */
    private Map<String, Object> getNewDimensionValues(Set<String> fields, int rowIndex) {
        // Uses the same keys as getOldDimensionValues, but with current values, so the helper can
        // compare the two maps key by key.
        Map<String, Object> newValues = new HashMap<>();

        // 遍历所有维度字段，使用当前值
        for (String field : fields) {
            String fieldName = extractFieldName(field);
            if (fieldName != null) {
                Object value = this.getModel().getValue(fieldName, rowIndex);
                newValues.put(fieldName, value);
            }
        }

        return newValues;
    }

    /**
     * 从维度字段表达式中提取字段名（取第一个点号之后的部分）
     * 例如：
     * - "billentry.companyorg" -> "companyorg"
     * - "companyorg" -> "companyorg"
     *
     * @param fieldPath 字段路径表达式
     * @return 字段名
     */
    private String extractFieldName(String fieldPath) {
        // Null or empty paths give null, and every caller skips null names.
        if (fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }
        int dotIndex = fieldPath.indexOf('.');
        // The dot must be neither first nor last. ".x" and "x." come back unchanged, and "a.b.c"
        // gives "b.c", which is everything after the first dot.
        if (dotIndex > 0 && dotIndex < fieldPath.length() - 1) {
            return fieldPath.substring(dotIndex + 1);
        }
        return fieldPath;
    }

    /**
     * 将维度值格式化为字符串，基础资料只输出id
     */
    private String formatDimValues(Map<String, Object> values) {
        // Reference values are written as their id. For example, {org=id:42, note=abc}. A length
        // above 1 means something follows the opening brace, so a separator is needed.
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append("=");
            Object v = entry.getValue();
            if (v instanceof DynamicObject) {
                sb.append("id:").append(((DynamicObject) v).getLong("id"));
                continue;
            }
            sb.append(v);
        }
        return sb.append("}").toString();
    }

    /**
     * 处理新增分录行事件，在付款/收款计划分录创建新行时，自动复制维度字段值
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Base handling runs before the entity gate.
        super.afterAddRow(e);

        String entityName = this.getView().getEntityId();
        if (!isOrderOrContract(entityName)) {
            return;
        }

        // Failures are logged and not rethrown, so the row addition itself still completes.
        try {
            copyDimFieldsForNewPlanRow(e, entityName);
        } catch (Exception ex) {
            logger.error("新增付款计划行复制维度字段失败", ex);
        }
    }

    /**
     * 在 afterBindData 中同步付款/收款计划列显隐
     */
    @Override
    public void afterBindData(EventObject e) {
        // Syncs plan column visibility each time data is bound, so a loaded bill shows the columns
        // that match its dimension.
        super.afterBindData(e);
        String entityName = this.getView().getEntityId();
        if (!isOrderOrContract(entityName)) {
            return;
        }
        try {
            // 同步付款计划列显隐
            AmountPlanContextHelper.syncPlanColVisibility(this.getView(), this.getModel().getDataEntity());
        } catch (Exception ex) {
            logger.error("初始化付款计划列显隐失败", ex);
        }
    }

    /**
     * 监听收付款维度字段变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String entityName = this.getView().getEntityId();
        if (!isOrderOrContract(entityName)) {
            return;
        }

        try {
            String changedField = e.getProperty().getName();

            // 判断是否为收付款维度字段变化
            if (FIELD_PAY_DIMENSION.equals(changedField) || FIELD_REC_DIMENSION.equals(changedField)) {
                // 1. 同步付款计划列显隐
                AmountPlanContextHelper.syncPlanColVisibility(this.getView(), this.getModel().getDataEntity());
                // 2. 重新生成金额计划
                rebuildPlanForDimensionChange(entityName);
                // Returning here keeps a header dimension change out of the per-row detail check.
                return;
            }

            // Every other field goes to the per-row check, which returns early unless the field is
            // a detail dimension.
            checkDimensionFieldChanged(e, entityName);

        } catch (Exception ex) {
            logger.error("处理维度字段变化失败", ex);
        }
    }


    /**
     * 复制维度字段值到新增的付款/收款计划行
     * <p>
     * 计划分录只有一行时：按明细分录的维度组合去重生成计划行并赋值；
     * 否则：从选中行（或倒数第二行）复制维度字段值到新增行。
     * </p>
     *
     * @param e          新增分录行事件参数
     * @param entityName 实体名称
     */
    private void copyDimFieldsForNewPlanRow(AfterAddRowEventArgs e, String entityName) {
        // 跳过内部批量生成付款计划行，在最后统一设置维度字段值
        if ("true".equals(this.getView().getPageCache().get("stopAmountPlanRecalc"))) {
            return;
        }

        // 1. 检查是否为付款/收款计划分录的新增行
        String planEntryKey = AmountPlanContextHelper.getPlanEntryKey(entityName);
        // Only rows added to the plan entry are handled. Additions to the detail or other entries
        // are ignored.
        if (planEntryKey == null || !planEntryKey.equals(e.getEntryProp().getName())) {
            return;
        }

        RowDataEntity[] newRows = e.getRowDataEntities();
        if (newRows == null || newRows.length == 0) {
            return;
        }

        // 2. 获取当前维度ID
        DynamicObject bill = this.getModel().getDataEntity();
        Long dimensionId = AmountPlanContextHelper.extractDimensionId(entityName, bill);
        if (dimensionId == null || dimensionId == 0L) {
            return;
        }

        // 3. 获取过滤后的维度字段配置
        Map<String, LinkedHashSet<String>> dimensionFields = AmountPlanContextHelper.getFilteredDimensionFields(entityName, dimensionId);

        // 4. 检查付款/收款计划分录是否有维度字段配置
        LinkedHashSet<String> planDimFields = dimensionFields != null ? dimensionFields.get(planEntryKey) : null;
        // With no dimension fields configured for the plan entry, there is nothing to copy.
        if (planDimFields == null || planDimFields.isEmpty()) {
            return;
        }

        // 5. 按计划分录行数决定复制来源
        IDataModel model = this.getModel();
        // The count is taken after the add, so a total of 1 means the added row is the only plan
        // row. In that case the values come from the detail entry.
        int totalRows = model.getEntryRowCount(planEntryKey);

        if (totalRows <= 1) {
            // 计划分录只有一行：按明细分录维度组合去重，按组数加行并赋值
            copyDimFromDetailRow(bill, dimensionFields, planEntryKey, planDimFields, newRows);
        } else {
            // 计划分录已有其他行：复制选中行或上一行的维度字段值到新增行
            EntryGrid grid = (EntryGrid) this.getView().getControl(planEntryKey);
            int[] selectRows = grid.getSelectRows();

            int sourceRow;
            // A selection is used only when exactly one row is selected and it is not the last
            // row. Otherwise the second-to-last row is the source. Example: with 4 rows, selection
            // {1} gives source 1, while selection {3} or no selection gives source 2.
            if (selectRows != null && selectRows.length == 1 && selectRows[0] < totalRows - 1) {
                sourceRow = selectRows[0];
            } else {
                sourceRow = totalRows - 2;
            }
            // A negative source index leaves the new rows unfilled.
            if (sourceRow < 0) {
                return;
            }

            // 构建计划分录维度字段的字段key列表（保持顺序对应）
            List<String> planFieldKeys = new ArrayList<>();
            for (String fieldPath : planDimFields) {
                // Strips everything up to the first dot, for example "planentry.project" to
                // "project", so each key can be read and written on plan rows directly.
                String fieldKey = fieldPath.contains(".")
                        ? fieldPath.substring(fieldPath.indexOf(".") + 1)
                        : fieldPath;
                planFieldKeys.add(fieldKey);
            }

            // 复制维度字段值到新增行
            for (RowDataEntity newRow : newRows) {
                int newRowIndex = newRow.getRowIndex();
                for (String fieldKey : planFieldKeys) {
                    Object value = model.getValue(fieldKey, sourceRow);
                    // Null source values are not copied, so the new row keeps its own values for
                    // those fields.
                    if (value != null) {
                        model.setValue(fieldKey, value, newRowIndex);
                    }
                }
            }
        }
    }

    /**
     * 从明细分录行复制维度字段值到付款/收款计划新增行
     * <p>
     * 按明细分录的维度组合去重，每个组合对应一行计划行。
     * </p>
     *
     * @param bill           订单DynamicObject
     * @param dimensionFields 维度字段配置Map
     * @param planEntryKey   付款/收款计划分录key
     * @param planDimFields  付款/收款计划维度字段集合
     * @param newRows        新增的分录行数组
     */
    private void copyDimFromDetailRow(DynamicObject bill,
            Map<String, LinkedHashSet<String>> dimensionFields,
            String planEntryKey, LinkedHashSet<String> planDimFields,
            RowDataEntity[] newRows) {

        // 1. 找到明细分录的 entryKey 和维度字段集合
        String detailEntryKey = null;
        LinkedHashSet<String> detailDimFields = null;
        // The detail entry is taken as the first key, in the map's iteration order, that is not
        // the plan entry.
        for (Map.Entry<String, LinkedHashSet<String>> entry : dimensionFields.entrySet()) {
            if (!planEntryKey.equals(entry.getKey())) {
                detailEntryKey = entry.getKey();
                detailDimFields = entry.getValue();
                break;
            }
        }
        if (detailEntryKey == null || detailDimFields == null || detailDimFields.isEmpty()) {
            return;
        }

        // 2. 从 bill 的明细分录中去重维度组合
        DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(detailEntryKey);
        if (detailEntries == null || detailEntries.isEmpty()) {
            return;
        }

        List<String> dFields = new ArrayList<>(detailDimFields);

        // key=维度组合标识, value=维度值Map(detailField -> value)
        Map<String, Map<String, Object>> dimGroups = new LinkedHashMap<>(detailEntries.size());
        for (DynamicObject detailRow : detailEntries) {
            // The group key joins each field's value, or a reference's id, followed by "|". For
            // example, org id 100 with an empty project gives "100|null|".
            StringBuilder keyBuilder = new StringBuilder();
            Map<String, Object> dimValues = new HashMap<>(dFields.size());
            for (String field : dFields) {
                String fieldName = extractFieldName(field);
                Object value = detailRow.get(fieldName);
                if (value instanceof DynamicObject) {
                    keyBuilder.append(((DynamicObject) value).getLong("id"));
                } else {
                    keyBuilder.append(value);
                }
                keyBuilder.append("|");
                dimValues.put(fieldName, value);
            }
            // putIfAbsent keeps the first row of each combination, and the LinkedHashMap keeps
            // first-appearance order, so plan rows follow the order of the detail rows.
            dimGroups.putIfAbsent(keyBuilder.toString(), dimValues);
        }

        int groupCount = dimGroups.size();
        if (groupCount == 0) {
            return;
        }

        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 两个分录的维度字段按顺序一一对应
        List<String> pFields = new ArrayList<>(planDimFields);
        // Fields are paired by position. Example: with 3 detail fields and 2 plan fields, only the
        // first two are paired, and the third detail field is ignored.
        int size = Math.min(dFields.size(), pFields.size());

        // Group n is written to row firstNewRowIndex + n. Example: the new row at index 0 with 3
        // groups means 2 more rows are created, and groups go to rows 0, 1 and 2.
        int firstNewRowIndex = newRows[0].getRowIndex();

        // 3. 用 batchCreateNewEntryRow 补建 (groupCount-1) 行，使行数与维度组数一致
        if (groupCount > 1) {
            // The flag makes afterAddRow return at once for the batch-created rows, so this method
            // is not re-entered for them. The finally clears the flag even on failure.
            view.getPageCache().put("stopAmountPlanRecalc", "true");
            try {
                model.batchCreateNewEntryRow(planEntryKey, groupCount - 1);
            } finally {
                view.getPageCache().remove("stopAmountPlanRecalc");
            }
        }

        // 4. 逐组赋值维度字段（按两个分录的字段顺序一一对应）
        int offset = 0;
        for (Map.Entry<String, Map<String, Object>> ge : dimGroups.entrySet()) {
            int rowIndex = firstNewRowIndex + offset;
            Map<String, Object> dimValues = ge.getValue();
            for (int i = 0; i < size; i++) {
                String detailFieldName = extractFieldName(dFields.get(i));
                String planFieldName = extractFieldName(pFields.get(i));
                if (detailFieldName == null || planFieldName == null) {
                    continue;
                }
                Object value = dimValues.get(detailFieldName);
                // Null detail values are not written, so those plan fields keep their defaults.
                if (value != null) {
                    model.setValue(planFieldName, value, rowIndex);
                }
            }
            offset++;
        }
    }

    /**
     * 触发金额计划重算
     * @param entityName 实体名称
     * @param dimensionFields 维度字段配置
     * @param detailRowIndex 明细分录行索引
     * @param oldDimensionValues 修改前的维度值快照
     * @param newDimensionValues 修改后的当前值
     */
    private void triggerAmtPlanReCal(String entityName,
                                     Map<String, LinkedHashSet<String>> dimensionFields,
                                     int detailRowIndex,
                                     Map<String, Object> oldDimensionValues,
                                     Map<String, Object> newDimensionValues) {
        try {
            IFormView view = this.getView();
            CommonContext context = AmountPlanContextHelper.getContext(entityName);

            // A null context means there is no plan configuration, so no recalculation runs.
            if (context == null) {
                return;
            }
            // 调用AmountPlanHelper的增量重算方法
            AmountPlanHelper.recalcPlanByDimChange(context, view, dimensionFields,
                    detailRowIndex, oldDimensionValues, newDimensionValues);

        } catch (Exception ex) {
            // The exception goes last, after the two placeholder values, and is logged rather than
            // rethrown, so a failed recalculation does not interrupt the edit.
            logger.error("触发付款计划增量重算失败: entityName={}, rowIndex={}", entityName, detailRowIndex, ex);
        }
    }
}
