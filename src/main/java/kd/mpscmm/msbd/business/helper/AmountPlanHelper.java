/*
 * Builds and recalculates a bill's plan entry (rows of item, rate, amount and date) from its
 * payment or receipt condition, working either through a form view's IDataModel or directly on a
 * DynamicObject. Field keys come from the CommonContext property mapping, and condition rows come
 * from getAmountConditionEntryInfo, with a JSON copy kept in the view page cache per condition id.
 * When the bill references a nonzero dimension and dimension fields are configured, detail rows
 * are grouped by dimension values and plan rows are matched to groups by "dim_" string keys;
 * otherwise amounts follow the bill total. Batch edits set the page cache flag
 * stopAmountPlanRecalc, which makes calAmountPlanForView return at once.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Stateless helper with only static members. Every public method takes a CommonContext whose
 * property mapping turns the logical keys declared below into the actual field keys of the bill in
 * hand, so the same code serves several bill types.
 */
public class AmountPlanHelper {

    /**
     * These constants are not field names themselves; each one is a key looked up in the property
     * mapping, and the mapped value is the real field or entry key. A key with no mapping yields
     * null, and each method decides how far it gets with that.
     */
    public static final String ENTRY_ID = "entrynum";
    public static final String TOTALALLAMOUNT = "totalallamount";
    public static final String BIZTIME = "biztime";
    public static final String AMOUNTCONDITION = "amountcondition";
    public static final String ISPAYRATE = "ispayrate";
    public static final String SETTLECURRENCY = "settlecurrency";
    public static final String ENTRY_ITEMNAME = "itemname";
    public static final String ENTRY_AMOUNT = "amount";
    public static final String ENTRY_RATE = "rate";
    public static final String ENTRY_ISPREPAY = "isprepay";
    public static final String ENTRY_AMOUNTDATE = "amountdate";
    /**
     * The mapped change type field marks plan rows on change bills: rows set to "A" are physically
     * deleted when the plan is rebuilt, and other rows are set to "C" with zero amount and rate
     * instead of being removed.
     */
    public static final String CHANGETYPE = "changetype";
    /**
     * The mapped value of this key is compared with the literal plan type names "purchase",
     * "purconm", "sales" and "salconm" to choose how condition rows are loaded and whether the
     * sales-only control fields are copied.
     */
    public static final String PLANTYPE = "plantype";
    public static final String CONTROL_SEND = "controlsend";
    public static final String PREPAYCTRLSTRATEGY = "prepayctrlstrategy";

    // ========== 往来类型动态化相关常量 ==========
    /** 源单往来类型字段 */
    public static final String RECPAY_DIMENSION = "recpaydimension";
    /** 源单明细分录标识（通用） */
    public static final String DETAIL_ENTRY_ID = "detailentryid";
    /** 源单明细分录金额字段（通用） */
    public static final String DETAIL_AMOUNT = "detailamount";

    /** 100 */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** 条件分录缓存key前缀 */
    private static final String CONDITION_CACHE_PREFIX = "conditionEntries_";

    /**
     * 按维度分组后的金额汇总信息
     */
    private static class DetailGroupInfo {
        /** 维度值（key为维度字段标识，value为对应值） */
        private Map<String, Object> dimensionValues;
        /** 该维度组的金额合计 */
        private BigDecimal totalAmount;

        /**
         * Keys are the full configured detail field keys, including the part before the dot, in
         * the order of the dimension field set; setDimensionFieldsForRow and
         * fillDimensionValuesForGroup look values up by those same full keys.
         */
        public Map<String, Object> getDimensionValues() {
            return dimensionValues;
        }

        public void setDimensionValues(Map<String, Object> dimensionValues) {
            this.dimensionValues = dimensionValues;
        }

        /**
         * For groups built by groupDetailEntryByDimension this is never null, because each row's
         * amount falls back to zero before being stored or added; callers still guard against
         * null.
         */
        public BigDecimal getTotalAmount() {
            return totalAmount;
        }

        public void setTotalAmount(BigDecimal totalAmount) {
            this.totalAmount = totalAmount;
        }
    }

    /**
     * 根据收付条件重新生成金额要求明细数据
     *
     * @param commonContext commonContext
     * @param view IFormView
     */
    @SuppressWarnings("unchecked")
    @SdkDeprecated
    public static void changeAmountConditionForView(CommonContext commonContext, IFormView view){
        // Rebuilds the plan entry in the view from the current payment condition. On change bills,
        // rows not marked "A" are kept as "C" with zero amount and rate, and rows marked "A" are
        // deleted; otherwise the whole entry is cleared. With a dimension and detail rows, rows
        // are generated per dimension group; otherwise one row is generated per condition entry.
        // view must not be null.
        if(commonContext == null){
            return;
        }
        // Each mapping lookup below may return null when the bill type does not configure that
        // key; model calls then receive a null field key, so the mapping is expected to cover the
        // plan entry fields.
        Map<String, String> properytMapping = commonContext.getProperytMapping();
        if(properytMapping == null){
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        String entityId = commonContext.getEntityId();
        String entryNoKey = properytMapping.get(ENTRY_ID);
        String isPayRateKey = properytMapping.get(ISPAYRATE);
        String amountConditionKey= properytMapping.get(AMOUNTCONDITION);
        String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);
        String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);
        String rateKey = properytMapping.get(ENTRY_RATE);
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);
        String changeTypeKey = properytMapping.get(CHANGETYPE);
        String plantTypeKey = properytMapping.get(PLANTYPE);
        // ========== 通用维度化：获取源单往来类型字段key ==========
        String recPayDimensionKey = properytMapping.get(AmountPlanHelper.RECPAY_DIMENSION);
        String detailEntryKey = properytMapping.get(AmountPlanHelper.DETAIL_ENTRY_ID);
        String detailAmountKey = properytMapping.get(AmountPlanHelper.DETAIL_AMOUNT);
        /////////////////////////////////////获取收付条件字段的值///////////////////////////////////////
        DynamicObject amountCondition = (DynamicObject) model.getValue(amountConditionKey);
        // The condition's basis decides the mode before any rows are built: basis "B" sets
        // isPayRate false (amount mode), and any other basis, including null, sets it true (rate
        // mode).
        if(amountCondition != null){
            model.setValue(isPayRateKey, !"B".equals(amountCondition.get("basis")));
        }
        // 删除原来的数据
        int startRowIndex = 0;
        // On change bills, startRowIndex counts the rows that are kept and marked "C". The "A"
        // rows are deleted after the loop, so the kept rows end up first and new rows are written
        // from startRowIndex on. Example: rows [old, A, old] become [C, C], startRowIndex is 2,
        // and the first new row is written at index 2.
        boolean isChangeBill = MetadataUtils.isChangeBill(entityId);
        if(isChangeBill){
            List<Integer> newRowIndexs = new ArrayList<>(10);
            int entryRowCount = model.getEntryRowCount(entryNoKey);
            for(int i = 0; i < entryRowCount; i++){
                String rowChangeType = (String) model.getValue(changeTypeKey, i);
                if(!"A".equals(rowChangeType)){
                    model.setValue(changeTypeKey, "C", i);
                    model.setValue(amountKey, BigDecimal.ZERO, i);
                    model.setValue(rateKey, BigDecimal.ZERO, i);
                    startRowIndex++;
                }else{
                    newRowIndexs.add(i);
                }
            }
            if(!newRowIndexs.isEmpty()){
                // Deleting only after the loop keeps the indexes read inside the loop valid; all
                // "A" rows go in one call.
                model.deleteEntryRows(entryNoKey,newRowIndexs.stream().mapToInt(Integer::valueOf).toArray());
            }
        }else{
            // 非变更单：直接删除所有行
            model.deleteEntryData(entryNoKey);
        }

        // ========== 通用维度化：获取往来类型ID ==========
        Long recPayDimensionId = null;
        // A missing dimension key, a null reference or an id of zero all leave the id null or
        // zero, which sends the method down the plain condition path further below.
        if (recPayDimensionKey != null) {
            DynamicObject recPayDimension = bill.getDynamicObject(recPayDimensionKey);
            if (recPayDimension != null) {
                recPayDimensionId = recPayDimension.getLong("id");
            }
        }

        // 提前获取条件分录数据（缓存到View pageCache，变更单重算时可复用）
        List<Map<String, Object>> conditionEntries = getAmountConditionEntryInfo(properytMapping, bill);
        // getAmountConditionEntryInfo returns null when the bill has no condition, so the
        // condition reference dereferenced next is non-null here. The serialized rows are stored
        // under the prefix plus the condition id, where getOrFetchConditionEntries later finds
        // them instead of loading the condition again.
        if (conditionEntries != null && !conditionEntries.isEmpty()) {
            Long conditionId = (Long) bill.getDynamicObject(amountConditionKey).getPkValue();
            String serialized = serializeConditionEntries(conditionEntries);
            if (serialized != null && conditionId != null) {
                view.getPageCache().put(CONDITION_CACHE_PREFIX + conditionId, serialized);
            }
        }

        // ========== 通用维度化：按往来类型动态分组生成另行支付明细 ==========
        if (recPayDimensionId != null && recPayDimensionId.longValue() != 0) {
            // The runtime entity type name, not the context entity id, is what the dimension field
            // configuration is looked up by.
            String entityNumber = bill.getDataEntityType().getName();
            Map<String, LinkedHashSet<String>> dimensionFields = getRecPayDimensionFields(entityNumber, recPayDimensionId);

            // Both the detail entry key and the detail amount key must be mapped; without them the
            // dimension path is skipped and the plain condition path runs instead.
            if (dimensionFields != null && !dimensionFields.isEmpty()
                    && detailEntryKey != null && detailAmountKey != null) {
                DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(detailEntryKey);
                // The dimension configuration is keyed by entry key: the detail entry's set lists
                // the grouping fields, and the plan entry's set lists the fields that receive the
                // values, matched by position.
                LinkedHashSet<String> dimFields = dimensionFields.get(detailEntryKey);

                if (detailEntries != null && !detailEntries.isEmpty()
                        && dimFields != null && !dimFields.isEmpty()) {
                    // planDimFields may be null; setDimensionFieldsForRow then writes no dimension
                    // values, but rows are still generated.
                    LinkedHashSet<String> planDimFields = dimensionFields.get(entryNoKey);
                    // 按维度分组
                    Map<String, DetailGroupInfo> groupMap = groupDetailEntryByDimension(detailEntries, dimFields, detailAmountKey);

                    // 过滤掉合计金额为0的组
                    groupMap.entrySet().removeIf(e -> {
                        // A group whose total is zero produces no plan rows. Detail rows marked
                        // "C" are already excluded from totals, so a group made only of those rows
                        // ends up here too.
                        BigDecimal total = e.getValue().getTotalAmount();
                        return total == null || BigDecimal.ZERO.compareTo(total) == 0;
                    });
                    // When every group totals zero the method returns with the entry already
                    // cleared or marked "C", and the plain condition path is not run as a
                    // fallback.
                    if (groupMap.isEmpty()) {
                        return;
                    }

                    //批量创建分录并赋值（不触发重算）
                    view.getPageCache().put("stopAmountPlanRecalc", "true");
                    // The finally block removes the flag even if row creation throws; while it is
                    // set, any call to calAmountPlanForView returns without recalculating.
                    try {
                        if (conditionEntries != null && !conditionEntries.isEmpty()) {
                            //有条件分录：按条件展开，生成 维度组数 × 条件数 行
                            String settleCurrencyKey = properytMapping.get(SETTLECURRENCY);
                            DynamicObject currency = bill.getDynamicObject(settleCurrencyKey);
                            // Precision is the number of decimal places used when a rate is turned
                            // into an amount; 10 is used when the bill has no settlement currency.
                            int precision = 10;
                            if (currency != null) {
                                precision = currency.getInt("amtprecision");
                            }
                            // This reads the flag that getAmountConditionEntryInfo has just
                            // written back onto the bill from the condition's basis.
                            boolean isPayRate = (Boolean) bill.getBoolean(isPayRateKey);

                            // 每个维度组按条件分录展开
                            List<Map<String, Object>> splitPlanRows = splitPlanEntryByDimension(
                                    groupMap, conditionEntries, isPayRate, precision);

                            // 排序：按维度组分组，组内按date排序
                            sortPlanRows(splitPlanRows);

                            if (splitPlanRows.isEmpty()) {
                                return;
                            }

                            // Exactly groups × conditions rows are created, e.g. 2 groups and 3
                            // condition rows give 6 rows, and splitPlanRows holds them in the
                            // sorted order they are written in.
                            model.batchCreateNewEntryRow(entryNoKey, splitPlanRows.size());

                            for (int i = 0; i < splitPlanRows.size(); i++) {
                                // New rows follow the startRowIndex kept rows, so index i of
                                // splitPlanRows lands at startRowIndex + i.
                                int rowIndex = startRowIndex + i;
                                Map<String, Object> row = splitPlanRows.get(i);

                                // Marking generated rows "A" makes a later rebuild delete them
                                // physically instead of keeping them as "C" rows.
                                if (isChangeBill && changeTypeKey != null) {
                                    model.setValue(changeTypeKey, "A", rowIndex);
                                }
                                model.setValue(itemNameKey, row.get("itemname"), rowIndex);
                                model.setValue(isPrePayKey, row.get("ispre"), rowIndex);
                                model.setValue(rateKey, row.get("rate"), rowIndex);
                                model.setValue(amountKey, row.get("amount"), rowIndex);
                                Date amountDate = (Date) row.get("date");
                                if (amountDate != null) {
                                    model.setValue(amountDateKey, amountDate, rowIndex);
                                }
                                // The two control fields are only copied for sales plan types, and
                                // each only when its own mapping key is present.
                                if ("sales".equals(plantTypeKey) || "salconm".equals(plantTypeKey)) {
                                    String controlSendKey = properytMapping.get(CONTROL_SEND);
                                    String prePayCtrlStrategyKey = properytMapping.get(PREPAYCTRLSTRATEGY);
                                    if (!CommonUtils.isNull(controlSendKey)) model.setValue(controlSendKey, row.get("controlsend"), rowIndex);
                                    if (!CommonUtils.isNull(prePayCtrlStrategyKey)) model.setValue(prePayCtrlStrategyKey, row.get("prepayctrlstrategy"), rowIndex);
                                }
                                @SuppressWarnings("unchecked")
                                Map<String, Object> dimValues = (Map<String, Object>) row.get("dimensionValues");
                                // Copies the group's values into the plan row's dimension fields
                                // by position; on change bills null values are written too.
                                setDimensionFieldsForRow(model, rowIndex, dimValues, dimFields, planDimFields, isChangeBill);
                            }
                        } else {
                            //无条件分录：每个维度组生成1行，金额=组合计，比例=100%
                            Boolean isPayRate = (Boolean) model.getValue(isPayRateKey);
                            // One row per group is created in group order. These rows get amount
                            // and rate only; item name, prepay flag and date stay empty because
                            // there is no condition row to take them from.
                            model.batchCreateNewEntryRow(entryNoKey, groupMap.size());

                            int offset = 0;
                            for (Map.Entry<String, DetailGroupInfo> ge : groupMap.entrySet()) {
                                int rowIndex = startRowIndex + offset;
                                if (isChangeBill && changeTypeKey != null) {
                                    model.setValue(changeTypeKey, "A", rowIndex);
                                }
                                BigDecimal groupTotal = ge.getValue().getTotalAmount();
                                if (groupTotal == null) {
                                    groupTotal = BigDecimal.ZERO;
                                }
                                model.setValue(amountKey, groupTotal, rowIndex);
                                if (rateKey != null) {
                                    model.setValue(rateKey, HUNDRED, rowIndex);
                                }
                                // 设置维度字段
                                setDimensionFieldsForRow(model, rowIndex, ge.getValue().getDimensionValues(), dimFields, planDimFields, isChangeBill);
                                offset++;
                            }
                        }
                    } finally {
                        //完成后移除标记
                        view.getPageCache().remove("stopAmountPlanRecalc");
                    }
                    // Returning here skips the plain condition path, so the dimension path is the
                    // only one that fills the entry once it has got this far.
                    return;
                }
            }
        }

        // ========== 原始逻辑：条件分录展开 ==========
        if (conditionEntries != null && !conditionEntries.isEmpty()) {
            //第一阶段：批量创建分录框架（不触发重算）
            view.getPageCache().put("stopAmountPlanRecalc", "true");
            // The flag covers only row creation; it is cleared before calAmountPlanForView is
            // called at the end so that call actually recalculates.
            try {
                model.batchCreateNewEntryRow(entryNoKey, conditionEntries.size());
            } finally {
                view.getPageCache().remove("stopAmountPlanRecalc");
            }
            // 用beginInit/endInit包裹赋值
            model.beginInit();
            // Rows are filled from startRowIndex, one per condition row, in the order the
            // condition service or entry returned them.
            for (int i = 0; i < conditionEntries.size(); i++) {
                int rowIndex = startRowIndex + i;
                if (isChangeBill && changeTypeKey != null) {
                    model.setValue(changeTypeKey, "A", rowIndex);
                }
                Map<String, Object> amountEntryInfo = conditionEntries.get(i);
                model.setValue(itemNameKey, amountEntryInfo.get("itemname"), rowIndex);
                model.setValue(isPrePayKey, amountEntryInfo.get("ispre"), rowIndex);
                // Rate and amount are taken as the condition gives them; in sales conditions the
                // unused one of the two is zero, and calAmountPlanForView below derives it from
                // the other.
                model.setValue(rateKey, amountEntryInfo.get("rate"), rowIndex);
                model.setValue(amountKey, amountEntryInfo.get("amount"), rowIndex);
                Date amountDate = (Date) amountEntryInfo.get("date");
                if (amountDate != null) {
                    model.setValue(amountDateKey, amountDate, rowIndex);
                }
                if ("sales".equals(plantTypeKey) || "salconm".equals(plantTypeKey)) {
                    String controlSendKey = properytMapping.get(CONTROL_SEND);
                    String prePayCtrlStrategyKey = properytMapping.get(PREPAYCTRLSTRATEGY);
                    if (!CommonUtils.isNull(controlSendKey)) model.setValue(controlSendKey, amountEntryInfo.get("controlsend"), rowIndex);
                    if (!CommonUtils.isNull(prePayCtrlStrategyKey)) model.setValue(prePayCtrlStrategyKey, amountEntryInfo.get("prepayctrlstrategy"), rowIndex);
                }
            }
            // endInit must be reached before the recalculation, which reads the values set above
            // through the bill data entity.
            model.endInit();
            // 第二阶段：对新增行重算金额和比例（内部已保护stopAmountPlanRecalc）
            calAmountPlanForView(commonContext,view);
            // 刷新明细分录
            view.updateView(entryNoKey);
        }
    }

    /**
     * 设置维度字段值到明细行
     *
     * @param model 数据模型
     * @param rowIndex 行索引
     * @param dimensionValues 维度值
     * @param detailDimFields 明细分录维度字段
     * @param planDimFields 另行支付维度字段
     * @param isChange 是否变更单
     */
    private static void setDimensionFieldsForRow(IDataModel model, int rowIndex,
            Map<String, Object> dimensionValues,
            LinkedHashSet<String> detailDimFields,
            LinkedHashSet<String> planDimFields,
            Boolean isChange) {
        // Detail and plan fields are paired by position in their insertion order, and only the
        // first min(n, m) pairs are used. Example: detail fields [e.customer, e.org] and plan
        // fields [p.customer] copy only the customer value. Nothing is written when planDimFields
        // is null or empty.
        if (dimensionValues != null && planDimFields != null && !planDimFields.isEmpty()) {
            List<String> dFields = new ArrayList<>(detailDimFields);
            List<String> pFields = new ArrayList<>(planDimFields);
            int size = Math.min(dFields.size(), pFields.size());
            for (int k = 0; k < size; k++) {
                Object dimVal = dimensionValues.get(dFields.get(k));
                // On change bills a null value is written as well, so a row's old dimension value
                // is cleared; otherwise a null leaves the field as it was.
                if (isChange || dimVal != null) {
                    String planFieldKey = pFields.get(k);
                    // Plan field keys are set on the model by the part after the first dot, e.g.
                    // "planentry.customer" becomes "customer".
                    if (planFieldKey.contains(".")) {
                        planFieldKey = planFieldKey.substring(planFieldKey.indexOf(".") + 1);
                    }
                    model.setValue(planFieldKey, dimVal, rowIndex);
                }
            }
        }
    }
    /**
     * 根据收付条件重新生成金额要求明细数据
     *
     * @param commonContext commonContext
     * @param bill 单据
     */
    @SuppressWarnings("unchecked")
    @SdkDeprecated
    public static void changeAmountConditionForDynamicObject(CommonContext commonContext, DynamicObject bill){
        // Works on the data object alone with no view; both arguments null and an empty mapping
        // make it a no-op.
        if(bill == null || commonContext == null){
            return;
        }
        Map<String, String> properytMapping = commonContext.getProperytMapping();
        if(properytMapping == null || properytMapping.isEmpty()){
            return;
        }
        String entryNoKey = properytMapping.get(ENTRY_ID);
        String amountConditionKey= properytMapping.get(AMOUNTCONDITION);
        String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);
        String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);
        String rateKey = properytMapping.get(ENTRY_RATE);
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);
        String plantTypeKey = properytMapping.get(PLANTYPE);
        DynamicObjectCollection amountPlanEntrys = bill.getDynamicObjectCollection(entryNoKey);
        // When the bill already has plan rows they are only recalculated, never regenerated from
        // the condition.
        if(amountPlanEntrys != null && !amountPlanEntrys.isEmpty()){
            //已有明细：直接重算
            calAmountPlanForDynamicObject(commonContext, bill);
            return;
        }
        // 获取收付条件
        DynamicObject amountCondition = (DynamicObject) bill.get(amountConditionKey);

        // ========== 通用维度化：获取往来类型ID ==========
        String recPayDimensionKey = properytMapping.get(AmountPlanHelper.RECPAY_DIMENSION);
        Long recPayDimensionId = null;
        if (recPayDimensionKey != null) {
            DynamicObject recPayDimension = bill.getDynamicObject(recPayDimensionKey);
            if (recPayDimension != null) {
                recPayDimensionId = recPayDimension.getLong("id");
            }
        }

        //有往来类型：按往来类型动态分组生成另行支付明细
        if (recPayDimensionId != null && recPayDimensionId.longValue() != 0L) {
            // Here the plan collection is either null or empty; only a null collection stops the
            // method.
            if (amountPlanEntrys == null) {
                return;
            }
            // 获取收付条件分录数据
            List<Map<String, Object>> conditionEntries = getAmountConditionEntryInfo(properytMapping, bill);

            // Reaching the condition rows also writes the basis-derived isPayRate flag onto the
            // bill as a side effect.
            if (conditionEntries != null && !conditionEntries.isEmpty()) {
                // 有条件分录：按维度分组，每组按条件展开
                String settleCurrencyKey = properytMapping.get(SETTLECURRENCY);
                DynamicObject currency = bill.getDynamicObject(settleCurrencyKey);
                int precision = 10;
                if (currency != null) {
                    precision = currency.getInt("amtprecision");
                }
                // calAmountPlanWithDimension clears the plan entry and rebuilds it from the groups
                // expanded by the condition rows, falling back to calAmountPlanOriginal if the
                // dimension configuration is incomplete.
                calAmountPlanWithDimension(commonContext, bill, recPayDimensionId, conditionEntries, precision);
            } else {
                // 无条件分录：每组只产出1行
                String entityNumber = bill.getDataEntityType().getName();
                Map<String, LinkedHashSet<String>> dimensionFields = getRecPayDimensionFields(entityNumber, recPayDimensionId);
                String detailEntryKey = properytMapping.get(AmountPlanHelper.DETAIL_ENTRY_ID);
                String detailAmountKey = properytMapping.get(AmountPlanHelper.DETAIL_AMOUNT);
                String planEntryKey = properytMapping.get(ENTRY_ID);
                // If the configuration or detail rows are incomplete in this branch, nothing is
                // generated and no fallback runs.
                if (dimensionFields != null && !dimensionFields.isEmpty()
                        && detailEntryKey != null && detailAmountKey != null) {
                    DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(detailEntryKey);
                    LinkedHashSet<String> dimFields = dimensionFields.get(detailEntryKey);
                    if (detailEntries != null && !detailEntries.isEmpty()
                            && dimFields != null && !dimFields.isEmpty()) {
                        Map<String, DetailGroupInfo> groupMap = groupDetailEntryByDimension(detailEntries, dimFields, detailAmountKey);

                        // 过滤掉合计金额为0的组
                        groupMap.entrySet().removeIf(e -> {
                            BigDecimal total = e.getValue().getTotalAmount();
                            return total == null || BigDecimal.ZERO.compareTo(total) == 0;
                        });
                        LinkedHashSet<String> planDimFields = dimensionFields.get(planEntryKey);
                        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(planEntryKey);
                        // The collection was empty on entry, so clearing it here only guards
                        // against rows added in between.
                        planEntries.clear();
                        for (Map.Entry<String, DetailGroupInfo> ge : groupMap.entrySet()) {
                            DynamicObject planEntry = planEntries.addNew();
                            BigDecimal groupTotal = ge.getValue().getTotalAmount();
                            if (groupTotal == null) {
                                groupTotal = BigDecimal.ZERO;
                            }
                            planEntry.set(amountKey, groupTotal);
                            // A single row per group carries the whole group total at a rate of
                            // 100.
                            planEntry.set(rateKey, HUNDRED);
                            fillDimensionValuesForGroup(planEntry, ge.getValue().getDimensionValues(), dimFields, planDimFields);

                        }
                    }
                }

            }
        } else {
            // Without a condition there is nothing to generate; the bill is left unchanged.
            if(amountCondition == null){
                return;
            }
            List<Map<String, Object>> amountConditionEntryInfos = getAmountConditionEntryInfo(properytMapping, bill);
            // amountPlanEntrys is known to be empty here, so the condition rows are appended in
            // their own order and then recalculated against the bill total.
            if(amountConditionEntryInfos != null && !amountConditionEntryInfos.isEmpty() && amountPlanEntrys != null){
                for(Map<String, Object> amountConditionEntry : amountConditionEntryInfos){
                    DynamicObject amountPlanentry = amountPlanEntrys.addNew();
                    amountPlanentry.set(itemNameKey, amountConditionEntry.get("itemname"));
                    amountPlanentry.set(isPrePayKey, amountConditionEntry.get("ispre"));
                    amountPlanentry.set(rateKey, amountConditionEntry.get("rate"));
                    amountPlanentry.set(amountKey, amountConditionEntry.get("amount"));
                    Date date = (Date) amountConditionEntry.get("date");
                    if(date != null){
                        amountPlanentry.set(amountDateKey, date);
                    }
                    // Purchase and other non-sales plan types skip the two control fields.
                    if(!"sales".equals(plantTypeKey) && !"salconm".equals(plantTypeKey)){
                        continue;
                    }
                    String controlSendKey = properytMapping.get(CONTROL_SEND);
                    String prePayCtrlStrategyKey = properytMapping.get(PREPAYCTRLSTRATEGY);
                    if(!CommonUtils.isNull(controlSendKey)) amountPlanentry.set(controlSendKey, amountConditionEntry.get("controlsend"));
                    if(!CommonUtils.isNull(prePayCtrlStrategyKey)) amountPlanentry.set(prePayCtrlStrategyKey, amountConditionEntry.get("prepayctrlstrategy"));
                }
                // The rate or amount that the condition left at zero is derived here from the bill
                // total.
                calAmountPlanForDynamicObject(commonContext, bill);
            }
        }
    }

    /**
     * 计算金额要求明细数据(即金额和支付比例)
     *
     * @param commonContext commonContext
     * @param view IFormView
     */
    @SuppressWarnings("unchecked")
    @SdkDeprecated
    public static void calAmountPlanForView(CommonContext commonContext, IFormView view){
        // Public entry point for view-side recalculation; a null context or view makes it a no-op.
        if(commonContext == null || view == null){
            return;
        }
        //防重入：如果已经在批量操作中，跳过计算
        if ("true".equals(view.getPageCache().get("stopAmountPlanRecalc"))) {
            return;
        }
        // The flag is set for the whole recalculation and removed in finally, so nested calls
        // reached from value changes during it return early.
        view.getPageCache().put("stopAmountPlanRecalc", "true");
        try {
            calAmountPlanForViewInternal(commonContext, view);
        } finally {
            view.getPageCache().remove("stopAmountPlanRecalc");
        }
    }

    /**
     * calAmountPlanForView的内部实现
     */
    @SuppressWarnings("unchecked")
    private static void calAmountPlanForViewInternal(CommonContext commonContext, IFormView view){
        IDataModel model = view.getModel();
        // The data entity is read from the model so that the plain path can work on it directly
        // and then refresh the view cells.
        DynamicObject bill = model.getDataEntity(true);
        Map<String, String> properytMapping = commonContext.getProperytMapping();
        if(properytMapping == null || properytMapping.isEmpty()){
            return;
        }
        String amountPlanEntryKey = properytMapping.get(ENTRY_ID);
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String rateKey = properytMapping.get(ENTRY_RATE);
        // ========== 通用维度化：获取往来类型ID ==========
        String recPayDimensionKey = properytMapping.get(AmountPlanHelper.RECPAY_DIMENSION);
        Long recPayDimensionId = null;
        // Unlike the other entry points, this one checks containsProperty first, so a mapping that
        // names a field the bill lacks is treated as having no dimension.
        if (recPayDimensionKey != null && bill.containsProperty(recPayDimensionKey)) {
            DynamicObject recPayDimension = bill.getDynamicObject(recPayDimensionKey);
            if (recPayDimension != null) {
                recPayDimensionId = recPayDimension.getLong("id");
            }
        }
        // ========== 有往来类型：按维度分组计算金额/比例 ==========
        if (recPayDimensionId != null && recPayDimensionId.longValue() != 0L) {
            // Dimension bills are reconciled group by group in calPlanWithDimForView; the plain
            // recalculation below does not run for them.
            calPlanWithDimForView(commonContext, view, recPayDimensionId);
            return;
        }
        // ========== 无往来类型：原始逻辑 ==========
        calAmountPlanForDynamicObject(commonContext,bill);
        // 刷新金额和比例字段
        int entryRowCount = model.getEntryRowCount(amountPlanEntryKey);
        for(int i=0;i<entryRowCount;i++){
            view.updateView(amountKey, i);
            view.updateView(rateKey, i);
        }
    }

    /**
     * 按维度重算另行支付金额（视图端）
     *
     * @param commonContext commonContext
     * @param view IFormView
     * @param dimensionFields 维度字段映射（分录标识 → 维度字段）
     * @param detailRowIndex 明细分录行号
     * @param oldDimensionValues 改变前的维度值
     * @param newDimensionValues 改变后的维度值
     */
    @SuppressWarnings("unchecked")
    @SdkDeprecated
    public static void recalcPlanByDimChange(CommonContext commonContext, IFormView view, Map<String, LinkedHashSet<String>> dimensionFields, int detailRowIndex, Map<String, Object> oldDimensionValues, Map<String, Object> newDimensionValues) {
        // Adjusts the plan after one detail row's dimension values change from oldDimensionValues
        // to newDimensionValues: the old group's rows are recalculated or removed, and the new
        // group's rows are recalculated or created. dimensionFields must not be null, since it is
        // read before any other check.
        if (commonContext == null || view == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        Map<String, String> properytMapping = commonContext.getProperytMapping();
        if (properytMapping == null || properytMapping.isEmpty()) {
            return;
        }

        String amountPlanEntryKey = properytMapping.get(ENTRY_ID);
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String rateKey = properytMapping.get(ENTRY_RATE);
        String isPayRateKey = properytMapping.get(ISPAYRATE);
        String detailEntryKey = properytMapping.get(AmountPlanHelper.DETAIL_ENTRY_ID);
        String detailAmountKey = properytMapping.get(AmountPlanHelper.DETAIL_AMOUNT);
        String settleCurrencyKey = properytMapping.get(SETTLECURRENCY);
        String changeTypeKey = properytMapping.get(CHANGETYPE);

        String entityId = commonContext.getEntityId();
        boolean isChangeBill = MetadataUtils.isChangeBill(entityId);

        //必须有维度配置
        LinkedHashSet<String> dimFields = dimensionFields.get(detailEntryKey);
        LinkedHashSet<String> planDimFields = dimensionFields.get(amountPlanEntryKey);
        // Without detail dimension fields no key can be built, so nothing is changed.
        if (dimFields == null || dimFields.isEmpty()) {
            return;
        }

        //获取精度
        DynamicObject currency = bill.getDynamicObject(settleCurrencyKey);
        int precision = 10;
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        // isPayRate decides for every recalculation below whether rates drive amounts or amounts
        // drive rates.
        boolean isPayRate = (Boolean) bill.getBoolean(isPayRateKey);

        // Keys use the same "dim_" + value + "_" format as the detail grouping. The value maps are
        // looked up by the part of each field key after the dot, and fields missing from a map are
        // read from the detail row at detailRowIndex. Example: fields [e.customer, e.org], old
        // values {customer: object with id 7}, row org "x" give "dim_7_x_".
        String oldDimKey = buildDimensionKeyFromValues(dimFields, oldDimensionValues, detailRowIndex, bill, detailEntryKey);
        String newDimKey = buildDimensionKeyFromValues(dimFields, newDimensionValues, detailRowIndex, bill, detailEntryKey);

        //新老key一样的话没有必要处理
        if (oldDimKey.equals(newDimKey)) {
            return;
        }
        //重新按维度分组计算各组合计金额
        DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(detailEntryKey);
        // Passing the model makes grouping read the current view values, including the changed
        // dimension. Unlike calPlanWithDimForView, zero-total groups are kept in this map.
        Map<String, DetailGroupInfo> newGroupMap = groupDetailEntryByDimension(detailEntries, dimFields, detailAmountKey, model, detailEntryKey);
        //建立现有另行支付行的 维度key→行索引 映射（跳过C行）
        int planRowCount = model.getEntryRowCount(amountPlanEntryKey);
        Map<String, List<Integer>> existingPlanDimMap = new LinkedHashMap<>();
        // On change bills rows already marked "C" are left out of the map, so they are never
        // recalculated or deleted again.
        for (int i = 0; i < planRowCount; i++) {
            if (isChangeBill && changeTypeKey != null) {
                String rowChangeType = (String) model.getValue(changeTypeKey, i);
                if ("C".equals(rowChangeType)) {
                    //跳过已标记删除的行
                    continue;
                }
            }
            String dimKey = buildPlanEntryDimensionKey(model, i, amountPlanEntryKey, dimFields, planDimFields);
            existingPlanDimMap.computeIfAbsent(dimKey, k -> new ArrayList<>()).add(i);
        }

        // 找到旧key对应的原组
        if (!existingPlanDimMap.containsKey(oldDimKey)) {
            // 找一个在新分组中已不存在的key作为原组
            String orphanedKey = null;
            // When the old key matches no plan row, the first plan key in row order that has no
            // group left is taken as the old group instead.
            for (String planKey : existingPlanDimMap.keySet()) {
                if (!newGroupMap.containsKey(planKey)) {
                    orphanedKey = planKey;
                    break;
                }
            }
            if (orphanedKey != null) {
                oldDimKey = orphanedKey;
            } else {
                //未找到原组：仅按新分组重算现有行
                view.getPageCache().put("stopAmountPlanRecalc", "true");
                // With no old group to settle, each plan group that still has a detail group is
                // recalculated to its new total, under the recalculation flag.
                try {
                    for (Map.Entry<String, List<Integer>> pe : existingPlanDimMap.entrySet()) {
                        DetailGroupInfo gi = newGroupMap.get(pe.getKey());
                        if (gi != null) {
                            BigDecimal total = gi.getTotalAmount() != null ? gi.getTotalAmount() : BigDecimal.ZERO;
                            recalcPlanRowsAmount(model, pe.getValue(), total, amountKey, rateKey, isPayRate, precision);
                        }
                    }
                } finally {
                    view.getPageCache().remove("stopAmountPlanRecalc");
                }
                // 原组置空，后续不再处理原组
                oldDimKey = "";
            }
        }
        // 处理原组：原组仍存在则重算，否则新增行删除、其他行置C
        String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);
        String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);
        String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);
        String plantTypeKey = properytMapping.get(PLANTYPE);

        view.getPageCache().put("stopAmountPlanRecalc", "true");
        boolean needDelete = false;
        int[] deleteIndexes = null;

        // An empty old key matches no plan key, because every built key starts with "dim_", so
        // this block is skipped after the fallback above.
        if (existingPlanDimMap.containsKey(oldDimKey)) {
            List<Integer> oldPlanRowIndexes = existingPlanDimMap.get(oldDimKey);
            // The old group still has detail rows, so its plan rows keep their rates or amounts
            // and are rescaled to the group's new total.
            if (newGroupMap.containsKey(oldDimKey)) {
                //原组仍存在，重算金额比例
                DetailGroupInfo oldGroupInfo = newGroupMap.get(oldDimKey);
                BigDecimal oldGroupTotal = oldGroupInfo.getTotalAmount();
                if (oldGroupTotal == null) {
                    oldGroupTotal = BigDecimal.ZERO;
                }
                recalcPlanRowsAmount(model, oldPlanRowIndexes, oldGroupTotal, amountKey, rateKey, isPayRate, precision);
            } else {
                //原组已不存在：A行物理删除，其他行置C
                if (isChangeBill && changeTypeKey != null) {
                    // On change bills only rows marked "A" are collected for physical deletion;
                    // rows that existed before are kept as "C" with zero amount and rate.
                    List<Integer> rowsToPhysicalDelete = new ArrayList<>();
                    for (int idx : oldPlanRowIndexes) {
                        String rowChangeType = (String) model.getValue(changeTypeKey, idx);
                        if ("A".equals(rowChangeType)) {
                            rowsToPhysicalDelete.add(idx);
                        } else {
                            model.setValue(changeTypeKey, "C", idx);
                            model.setValue(amountKey, BigDecimal.ZERO, idx);
                            model.setValue(rateKey, BigDecimal.ZERO, idx);
                        }
                    }
                    if (!rowsToPhysicalDelete.isEmpty()) {
                        needDelete = true;
                        deleteIndexes = rowsToPhysicalDelete.stream().mapToInt(Integer::intValue).toArray();
                    }
                } else {
                    // Outside change bills all rows of the vanished group are deleted.
                    needDelete = true;
                    deleteIndexes = oldPlanRowIndexes.stream().mapToInt(Integer::intValue).toArray();
                }
            }
        }

        try {
            //物理删除行
            if (needDelete) {
                // Deleting rows shifts the indexes of the rows after them, so the key-to-rows map
                // is rebuilt from scratch afterwards.
                model.deleteEntryRows(amountPlanEntryKey, deleteIndexes);
                // 重新建立行映射（索引变）
                planRowCount = model.getEntryRowCount(amountPlanEntryKey);
                existingPlanDimMap.clear();
                for (int i = 0; i < planRowCount; i++) {
                    if (isChangeBill && changeTypeKey != null) {
                        String rowCT = (String) model.getValue(changeTypeKey, i);
                        if ("C".equals(rowCT)) continue;
                    }
                    String dimKey = buildPlanEntryDimensionKey(model, i, amountPlanEntryKey, dimFields, planDimFields);
                    existingPlanDimMap.computeIfAbsent(dimKey, k -> new ArrayList<>()).add(i);
                }
            } else if (isChangeBill) {
                // 重新建立行映射
                planRowCount = model.getEntryRowCount(amountPlanEntryKey);
                existingPlanDimMap.clear();
                for (int i = 0; i < planRowCount; i++) {
                    if (changeTypeKey != null) {
                        String rowCT = (String) model.getValue(changeTypeKey, i);
                        if ("C".equals(rowCT)) continue;
                    }
                    String dimKey = buildPlanEntryDimensionKey(model, i, amountPlanEntryKey, dimFields, planDimFields);
                    existingPlanDimMap.computeIfAbsent(dimKey, k -> new ArrayList<>()).add(i);
                }
            }
            //新组处理：已有行则重算，否则新增行
            if (newGroupMap.containsKey(newDimKey)) {
                DetailGroupInfo newGroupInfo = newGroupMap.get(newDimKey);
                BigDecimal newGroupTotal = newGroupInfo.getTotalAmount();
                if (newGroupTotal == null) {
                    newGroupTotal = BigDecimal.ZERO;
                }
                // Rows already carrying the new group's dimension values are rescaled to the new
                // group total.
                if (existingPlanDimMap.containsKey(newDimKey)) {
                    List<Integer> newPlanRowIndexes = existingPlanDimMap.get(newDimKey);
                    recalcPlanRowsAmount(model, newPlanRowIndexes, newGroupTotal, amountKey, rateKey, isPayRate, precision);
                } else {
                    // 批量创建并初始化新行
                    List<Map<String, Object>> conditionEntries = getOrFetchConditionEntries(view, properytMapping, bill);
                    if (conditionEntries != null && !conditionEntries.isEmpty()) {
                        // The row count is read before creation, so the new rows occupy indexes
                        // currentRowCount to currentRowCount + templateSize - 1.
                        int currentRowCount = model.getEntryRowCount(amountPlanEntryKey);
                        int templateSize = conditionEntries.size();
                        model.batchCreateNewEntryRow(amountPlanEntryKey, templateSize);

                        BigDecimal accumulatedAmount = BigDecimal.ZERO;
                        BigDecimal accumulatedRate = BigDecimal.ZERO;
                        BigDecimal amountSum = BigDecimal.ZERO;
                        // In amount mode the condition amounts are summed once, so each row's rate
                        // is its share of that sum.
                        if (!isPayRate) {
                            for (Map<String, Object> c : conditionEntries) {
                                BigDecimal a = (BigDecimal) c.get("amount");
                                if (a != null) amountSum = amountSum.add(a);
                            }
                        }

                        for (int i = 0; i < templateSize; i++) {
                            int rowIndex = currentRowCount + i;
                            Map<String, Object> tmpl = conditionEntries.get(i);
                            if (isChangeBill && changeTypeKey != null) {
                                model.setValue(changeTypeKey, "A", rowIndex);
                            }
                            model.setValue(itemNameKey, tmpl.get("itemname"), rowIndex);
                            model.setValue(isPrePayKey, tmpl.get("ispre"), rowIndex);
                            Date amountDate = (Date) tmpl.get("date");
                            if (amountDate != null) {
                                model.setValue(amountDateKey, amountDate, rowIndex);
                            }
                            // 按比例支付时用组合计按比例计算金额，否则按条件金额反算比例
                            BigDecimal planRate;
                            BigDecimal planAmount;
                            // Rate mode: each row gets total × rate / 100 rounded half up to
                            // precision, and the last row takes what is left. Example: total
                            // 100.01, rates 33.33, 33.33, 33.34, precision 2 give 33.33, 33.33 and
                            // 100.01 - 66.66 = 33.35.
                            if (isPayRate) {
                                planRate = (BigDecimal) tmpl.get("rate");
                                if (planRate == null) planRate = BigDecimal.ZERO;
                                if (i == templateSize - 1) {
                                    planAmount = newGroupTotal.subtract(accumulatedAmount);
                                } else {
                                    planAmount = newGroupTotal.multiply(planRate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                                    accumulatedAmount = accumulatedAmount.add(planAmount);
                                }
                            } else {
                                // 金额模式：根据条件分录的金额反算比例
                                planAmount = (BigDecimal) tmpl.get("amount");
                                if (planAmount == null) planAmount = BigDecimal.ZERO;
                                if (amountSum.compareTo(BigDecimal.ZERO) == 0) {
                                    planRate = BigDecimal.ZERO;
                                } else if (i == templateSize - 1) {
                                    planRate = HUNDRED.subtract(accumulatedRate);
                                } else {
                                    planRate = planAmount.multiply(HUNDRED).divide(amountSum, 2, RoundingMode.HALF_UP);
                                    accumulatedRate = accumulatedRate.add(planRate);
                                }
                            }
                            model.setValue(rateKey, planRate, rowIndex);
                            model.setValue(amountKey, planAmount, rowIndex);

                            if ("sales".equals(plantTypeKey) || "salconm".equals(plantTypeKey)) {
                                String controlSendKey = properytMapping.get(CONTROL_SEND);
                                String prePayCtrlStrategyKey = properytMapping.get(PREPAYCTRLSTRATEGY);
                                if (!CommonUtils.isNull(controlSendKey)) model.setValue(controlSendKey, tmpl.get("controlsend"), rowIndex);
                                if (!CommonUtils.isNull(prePayCtrlStrategyKey)) model.setValue(prePayCtrlStrategyKey, tmpl.get("prepayctrlstrategy"), rowIndex);
                            }
                            // 回填维度字段
                            setDimensionFieldsForRow(model, rowIndex, newGroupInfo.getDimensionValues(), dimFields, planDimFields, isChangeBill);
                        }
                    } else {
                        // 无条件分录：生成1行
                        int currentRowCount = model.getEntryRowCount(amountPlanEntryKey);
                        // Without condition rows the group gets one row carrying its whole total
                        // at a rate of 100, with no item or date.
                        model.batchCreateNewEntryRow(amountPlanEntryKey, 1);

                        if (isChangeBill && changeTypeKey != null) {
                            model.setValue(changeTypeKey, "A", currentRowCount);
                        }
                        model.setValue(amountKey, newGroupTotal, currentRowCount);
                        if (rateKey != null) {
                            model.setValue(rateKey, HUNDRED, currentRowCount);
                        }
                        setDimensionFieldsForRow(model, currentRowCount, newGroupInfo.getDimensionValues(), dimFields, planDimFields, isChangeBill);
                    }
                }
            }
        } finally {
            view.getPageCache().remove("stopAmountPlanRecalc");
        }
    }

    /**
     * 根据维度值构建维度key
     */
    private static String buildDimensionKeyFromValues(LinkedHashSet<String> dimFields,
            Map<String, Object> dimensionValues, int detailRowIndex,
            DynamicObject bill, String detailEntryKey) {
        // Builds the key in the same format as the detail grouping so it can be compared with
        // group map keys and plan row keys.
        StringBuilder keyBuilder = new StringBuilder("dim_");
        DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(detailEntryKey);
        // An index outside the detail entry gives no row to fall back on; fields missing from the
        // value map then contribute "null" to the key.
        DynamicObject detailEntry = (detailRowIndex >= 0 && detailRowIndex < detailEntries.size())
                ? detailEntries.get(detailRowIndex) : null;

        for (String fieldKey : dimFields) {
            // Fields without a dot are skipped, matching the detail grouping, which also leaves
            // them out of its keys.
            if (!fieldKey.contains(".")) {
                continue;
            }
            String actualKey = fieldKey.substring(fieldKey.indexOf(".") + 1);
            Object value = null;

            // 优先从 dimensionValues 取，缺失时从明细行读取
            if (dimensionValues != null && dimensionValues.containsKey(actualKey)) {
                value = dimensionValues.get(actualKey);
            } else if (detailEntry != null) {
                // An exception while reading the row, for example when the property is absent, is
                // swallowed and the value stays null.
                try {
                    value = detailEntry.get(actualKey);
                } catch (Exception ignore) {
                }
            }
            // Reference values contribute their id and other values their string form, so two
            // references to the same record give the same key even if they are different objects.
            if (value instanceof DynamicObject) {
                keyBuilder.append(((DynamicObject) value).getLong("id"));
            } else {
                keyBuilder.append(value);
            }
            keyBuilder.append("_");
        }
        return keyBuilder.toString();
    }

    /**
     * 按往来类型重算另行支付金额（视图端）
     */
    @SuppressWarnings("unchecked")
    private static void calPlanWithDimForView(CommonContext commonContext, IFormView view, Long recPayDimensionId) {
        // Reconciles the view's plan rows with the current detail groups: rows of surviving groups
        // are rescaled, rows of vanished groups are deleted or marked "C", and groups without rows
        // get new rows. Row indexes are taken before deletion and new rows are appended
        // afterwards.
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        Map<String, String> properytMapping = commonContext.getProperytMapping();
        String amountPlanEntryKey = properytMapping.get(ENTRY_ID);
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String rateKey = properytMapping.get(ENTRY_RATE);
        String isPayRateKey = properytMapping.get(ISPAYRATE);
        String detailEntryKey = properytMapping.get(AmountPlanHelper.DETAIL_ENTRY_ID);
        String detailAmountKey = properytMapping.get(AmountPlanHelper.DETAIL_AMOUNT);
        String plantTypeKey = properytMapping.get(PLANTYPE);
        String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);
        String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);
        String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);
        String settleCurrencyKey = properytMapping.get(SETTLECURRENCY);
        String changeTypeKey = properytMapping.get(CHANGETYPE);

        // 判断是否变更单：实体编码或entityId任一为变更单即可
        String entityNumber = bill.getDataEntityType().getName();
        String entityId = commonContext.getEntityId();
        // A bill counts as a change bill if either its runtime entity name or the context entity
        // id says so.
        boolean isChangeBill = MetadataUtils.isChangeBill(entityNumber) || MetadataUtils.isChangeBill(entityId);

        // 获取维度字段映射
        Map<String, LinkedHashSet<String>> dimensionFields = getRecPayDimensionFields(entityNumber, recPayDimensionId);
        // With no dimension configuration the plain recalculation against the bill total is used,
        // followed by refreshing every row's amount and rate cells.
        if (dimensionFields == null || dimensionFields.isEmpty()
                || detailEntryKey == null || detailAmountKey == null) {
            // 维度字段丢失或不完整，回退到原始逻辑
            calAmountPlanForDynamicObject(commonContext, bill);
            int rowCount = model.getEntryRowCount(amountPlanEntryKey);
            for (int i = 0; i < rowCount; i++) {
                view.updateView(amountKey, i);
                view.updateView(rateKey, i);
            }
            return;
        }

        // 获取明细分录数据，按维度分组
        DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(detailEntryKey);
        LinkedHashSet<String> dimFields = dimensionFields.get(detailEntryKey);

        // 明细分录为空 → 删除所有另行支付行
        if (detailEntries == null || detailEntries.isEmpty()) {
            int rowCount = model.getEntryRowCount(amountPlanEntryKey);
            if (rowCount > 0) {
                if (isChangeBill && changeTypeKey != null) {
                    List<Integer> rowsToPhysicalDelete = new ArrayList<>();
                    for (int i = 0; i < rowCount; i++) {
                        String rowChangeType = (String) model.getValue(changeTypeKey, i);
                        if ("A".equals(rowChangeType)) {
                            rowsToPhysicalDelete.add(i);
                        } else {
                            model.setValue(changeTypeKey, "C", i);
                            model.setValue(amountKey, BigDecimal.ZERO, i);
                            model.setValue(rateKey, BigDecimal.ZERO, i);
                        }
                    }
                    if (!rowsToPhysicalDelete.isEmpty()) {
                        model.deleteEntryRows(amountPlanEntryKey, rowsToPhysicalDelete.stream().mapToInt(Integer::intValue).toArray());
                    }
                } else {
                    // 非变更单直接物理删除所有行
                    int[] allIndexes = new int[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        allIndexes[i] = i;
                    }
                    model.deleteEntryRows(amountPlanEntryKey, allIndexes);
                }
                return;
            }
        }

        // 明细维度字段为空，回退原始逻辑
        if (dimFields == null || dimFields.isEmpty()) {
            calAmountPlanForDynamicObject(commonContext, bill);
            int rowCount = model.getEntryRowCount(amountPlanEntryKey);
            for (int i = 0; i < rowCount; i++) {
                view.updateView(amountKey, i);
                view.updateView(rateKey, i);
            }
            return;
        }

        //获取精度
        DynamicObject currency = bill.getDynamicObject(settleCurrencyKey);
        int precision = 10;
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        // The flag read here picks rate-driven or amount-driven recalculation for the existing
        // rows.
        boolean isPayRate = (Boolean) bill.getBoolean(isPayRateKey);

        // 获取另行支付维度字段
        LinkedHashSet<String> planDimFields = dimensionFields.get(amountPlanEntryKey);

        //按维度分组
        Map<String, DetailGroupInfo> newGroupMap = groupDetailEntryByDimension(detailEntries, dimFields, detailAmountKey, model, detailEntryKey);
        // 过滤掉合计金额为0的组
        newGroupMap.entrySet().removeIf(e -> {
            // Zero-total groups are dropped before matching, so their existing plan rows are
            // treated as belonging to a vanished group below.
            BigDecimal total = e.getValue().getTotalAmount();
            return total == null || BigDecimal.ZERO.compareTo(total) == 0;
        });

        //从 View 端读取现有另行支付行，建立DimKey→行索引映射
        int planRowCount = model.getEntryRowCount(amountPlanEntryKey);
        Map<String, List<Integer>> existingPlanDimMap = new LinkedHashMap<>();
        // Existing rows are indexed by their dimension key in row order; on change bills rows
        // already marked "C" are left out and stay untouched.
        for (int i = 0; i < planRowCount; i++) {
            if (isChangeBill && changeTypeKey != null) {
                String rowChangeType = (String) model.getValue(changeTypeKey, i);
                if ("C".equals(rowChangeType)) {
                    //跳过已标记删除的行
                    continue;
                }
            }
            String dimKey = buildPlanEntryDimensionKey(model, i, amountPlanEntryKey, dimFields, planDimFields);
            existingPlanDimMap.computeIfAbsent(dimKey, k -> new ArrayList<>()).add(i);
        }

        //计算差异：仅处理差异部分
        Set<String> existingDimKeys = existingPlanDimMap.keySet();
        Set<String> newDimKeys = newGroupMap.keySet();
        List<Integer> rowsToDelete = new ArrayList<>();

        // 存在旧行 + 存在新分组 → 重算金额比例
        for (Map.Entry<String, DetailGroupInfo> entry : newGroupMap.entrySet()) {
            String dimKey = entry.getKey();
            // A group that already has plan rows keeps its row count; the rows are rescaled to the
            // new total by recalcPlanRowsAmount.
            if (existingDimKeys.contains(dimKey)) {
                DetailGroupInfo groupInfo = entry.getValue();
                BigDecimal groupTotal = groupInfo.getTotalAmount();
                if (groupTotal == null) {
                    groupTotal = BigDecimal.ZERO;
                }
                List<Integer> planRowIndexes = existingPlanDimMap.get(dimKey);
                //分组合计为0，且为变更单时处理为C行
                if (isChangeBill && changeTypeKey != null && groupTotal.compareTo(BigDecimal.ZERO) == 0) {
                    for (int idx : planRowIndexes) {
                        String rowChangeType = (String) model.getValue(changeTypeKey, idx);
                        if ("A".equals(rowChangeType)) {
                            //新增行直接删除
                            rowsToDelete.add(idx);
                        } else {
                            model.setValue(changeTypeKey, "C", idx);
                            model.setValue(amountKey, BigDecimal.ZERO, idx);
                            model.setValue(rateKey, BigDecimal.ZERO, idx);
                        }
                    }
                    continue;
                }
                recalcPlanRowsAmount(model, planRowIndexes, groupTotal, amountKey, rateKey, isPayRate, precision);
            }
        }

        // 新分组不存在旧行 → 批量创建另行支付行
        List<String> addedDimKeys = new ArrayList<>();
        for (String dimKey : newDimKeys) {
            if (!existingDimKeys.contains(dimKey)) {
                addedDimKeys.add(dimKey);
            }
        }
        //读取条件分录列表
        List<Map<String, Object>> conditionEntries = null;
        // Condition rows are only needed when rows will be created, so the cache or condition
        // service is not touched otherwise.
        if (!addedDimKeys.isEmpty()) {
            conditionEntries = getOrFetchConditionEntries(view, properytMapping, bill);
        }

        // 旧行存在但新分组不存在 → 删除
        for (String dimKey : existingDimKeys) {
            if (!newDimKeys.contains(dimKey)) {
                rowsToDelete.addAll(existingPlanDimMap.get(dimKey));
            }
        }

        // All indexes are passed to deleteEntryRows in one call, so indexes gathered before
        // deletion remain correct.
        if (!rowsToDelete.isEmpty()) {
            if (isChangeBill && changeTypeKey != null) {
                //变更单处理：新增行物理删除，其他行标记为C
                List<Integer> rowsToPhysicalDelete = new ArrayList<>();
                // On change bills rows marked "A" are deleted physically and the others are kept
                // as "C" rows with zero amount and rate.
                for (int idx : rowsToDelete) {
                    String rowChangeType = (String) model.getValue(changeTypeKey, idx);
                    if ("A".equals(rowChangeType)) {
                        rowsToPhysicalDelete.add(idx);
                    } else {
                        model.setValue(changeTypeKey, "C", idx);
                        model.setValue(amountKey, BigDecimal.ZERO, idx);
                        model.setValue(rateKey, BigDecimal.ZERO, idx);
                    }
                }
                if (!rowsToPhysicalDelete.isEmpty()) {
                    model.deleteEntryRows(amountPlanEntryKey, rowsToPhysicalDelete.stream().mapToInt(Integer::intValue).toArray());
                }
            } else {
                model.deleteEntryRows(amountPlanEntryKey, rowsToDelete.stream().mapToInt(Integer::intValue).toArray());
            }
        }

        //批量创建新行
        if (!addedDimKeys.isEmpty()) {
            if (conditionEntries != null && !conditionEntries.isEmpty()) {
                //有条件分录：每组展开条件行，直接写model.setValue
                int currentRowCount = model.getEntryRowCount(amountPlanEntryKey);
                // Rows are created group by group, each group expanding to one row per condition
                // row, e.g. 2 new groups × 3 condition rows = 6 rows.
                int totalNewRows = addedDimKeys.size() * conditionEntries.size();
                model.batchCreateNewEntryRow(amountPlanEntryKey, totalNewRows);
                int newRowOffset = 0;
                for (String dimKey : addedDimKeys) {
                    DetailGroupInfo groupInfo = newGroupMap.get(dimKey);
                    // Rates and amounts follow the condition's basis, as in splitPlanEntryByDimension:
                    // by rate the last row takes the rest of the group total, by amount the rates
                    // are derived from the condition amounts.
                    List<Map<String, Object>> groupRows = splitPlanEntryByDimension(
                            Collections.singletonMap(dimKey, groupInfo), conditionEntries, isPayRate, precision);
                    // splitPlanEntryByDimension returns one row per condition row, in order, for a
                    // single group, so the counter aligns each condition row with its computed
                    // rate and amount.
                    int currentCondition = 0;

                    for (Map<String, Object> tmpl : conditionEntries) {
                        currentCondition++;
                        int rowIndex = currentRowCount + newRowOffset;
                        if (isChangeBill && changeTypeKey != null) {
                            model.setValue(changeTypeKey, "A", rowIndex);
                        }
                        model.setValue(itemNameKey, tmpl.get("itemname"), rowIndex);
                        model.setValue(isPrePayKey, tmpl.get("ispre"), rowIndex);
                        model.setValue(rateKey, groupRows.get(currentCondition - 1).get("rate"), rowIndex);
                        model.setValue(amountKey, groupRows.get(currentCondition - 1).get("amount"), rowIndex);

                        Date amountDate = (Date) tmpl.get("date");
                        if (amountDate != null) {
                            model.setValue(amountDateKey, amountDate, rowIndex);
                        }
                        if ("sales".equals(plantTypeKey) || "salconm".equals(plantTypeKey)) {
                            String controlSendKey = properytMapping.get(CONTROL_SEND);
                            String prePayCtrlStrategyKey = properytMapping.get(PREPAYCTRLSTRATEGY);
                            if (!CommonUtils.isNull(controlSendKey)) model.setValue(controlSendKey, tmpl.get("controlsend"), rowIndex);
                            if (!CommonUtils.isNull(prePayCtrlStrategyKey)) model.setValue(prePayCtrlStrategyKey, tmpl.get("prepayctrlstrategy"), rowIndex);
                        }
                        // Each new row gets its group's dimension values through the positional
                        // field pairing.
                        setDimensionFieldsForRow(model, rowIndex, groupInfo.getDimensionValues(), dimFields, planDimFields, isChangeBill);
                        newRowOffset++;
                    }
                }
            } else {
                // 无条件分录：每组只产出1行
                int currentRowCount = model.getEntryRowCount(amountPlanEntryKey);
                // Without condition rows each new group gets one row with its whole total at a
                // rate of 100.
                model.batchCreateNewEntryRow(amountPlanEntryKey, addedDimKeys.size());

                int offset = 0;
                for (String dimKey : addedDimKeys) {
                    int rowIndex = currentRowCount + offset;
                    if (isChangeBill && changeTypeKey != null) {
                        model.setValue(changeTypeKey, "A", rowIndex);
                    }
                    DetailGroupInfo groupInfo = newGroupMap.get(dimKey);
                    BigDecimal groupTotal = groupInfo.getTotalAmount();
                    if (groupTotal == null) {
                        groupTotal = BigDecimal.ZERO;
                    }
                    model.setValue(amountKey, groupTotal, rowIndex);
                    if (rateKey != null) {
                        model.setValue(rateKey, HUNDRED, rowIndex);
                    }
                    setDimensionFieldsForRow(model, rowIndex, groupInfo.getDimensionValues(), dimFields, planDimFields, isChangeBill);
                    offset++;
                }
            }
        }

    }

    /**
     * 构建另行支付行的维度key（View端，从model读取实际维度字段值）
     */
    private static String buildPlanEntryDimensionKey(IDataModel model, int rowIndex, String entryKey,
            LinkedHashSet<String> detailDimFields, LinkedHashSet<String> planDimFields) {
        // Builds a plan row's key in the same "dim_" format as the detail groups; the keys match
        // only when the plan fields hold the same values in the same order as the detail dimension
        // fields.
        StringBuilder keyBuilder = new StringBuilder("dim_");
        // 优先使用planDimFields，否则使用明细维度字段
        LinkedHashSet<String> fields = (planDimFields != null && !planDimFields.isEmpty())
                ? planDimFields : detailDimFields;
        DynamicObject planEntry = null;
        try {
            // The entry object is a second source for values the model cannot give; any failure
            // while fetching it leaves it null.
            DynamicObject bill = model.getDataEntity();
            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(entryKey);
            if (rowIndex >= 0 && rowIndex < planEntries.size()) {
                planEntry = planEntries.get(rowIndex);
            }
        } catch (Exception ignore) {
        }

        for (String fieldKey : fields) {
            // Unlike the detail grouping, fields without a dot are used as they stand rather than
            // skipped.
            String actualKey = fieldKey.contains(".") ? fieldKey.substring(fieldKey.indexOf(".") + 1) : fieldKey;
            Object value = null;
            // 优先 model.getValue，取不到时从分录对象读取
            try {
                // The model is tried first, and the entry object only when the model gives null or
                // throws.
                value = model.getValue(actualKey, rowIndex);
            } catch (Exception ignore) {
            }
            if (value == null && planEntry != null) {
                try {
                    value = planEntry.get(actualKey);
                } catch (Exception ignore) {
                }
            }
            // Reference values contribute their id, everything else its string form with null as
            // "null", as in the detail group keys.
            if (value instanceof DynamicObject) {
                keyBuilder.append(((DynamicObject) value).getLong("id"));
            } else {
                keyBuilder.append(value);
            }
            keyBuilder.append("_");
        }
        return keyBuilder.toString();
    }

    /**
     * 构建另行支付行的维度key（DynamicObject端）
     */
    private static String buildPlanEntryDimensionKey(DynamicObject planEntry,
            LinkedHashSet<String> detailDimFields, LinkedHashSet<String> planDimFields) {
        // Same key format as the model-based overload, but values are read only from the entry
        // object; read failures leave the value as "null" in the key.
        StringBuilder keyBuilder = new StringBuilder("dim_");
        LinkedHashSet<String> fields = (planDimFields != null && !planDimFields.isEmpty())
                ? planDimFields : detailDimFields;
        for (String fieldKey : fields) {
            String actualKey = fieldKey.contains(".") ? fieldKey.substring(fieldKey.indexOf(".") + 1) : fieldKey;
            Object value = null;
            try {
                value = planEntry.get(actualKey);
            } catch (Exception ignore) {
            }
            if (value instanceof DynamicObject) {
                keyBuilder.append(((DynamicObject) value).getLong("id"));
            } else {
                keyBuilder.append(value);
            }
            keyBuilder.append("_");
        }
        return keyBuilder.toString();
    }

    /**
     * 重算指定另行支付行的金额和比例
     */
    private static void recalcPlanRowsAmount(IDataModel model, List<Integer> planRowIndexes,
            BigDecimal groupTotal, String amountKey, String rateKey, boolean isPayRate, int precision) {
        // Rescales the given plan rows of one group; with no rows there is nothing to do.
        if (planRowIndexes == null || planRowIndexes.isEmpty()) {
            return;
        }
        if (groupTotal == null) {
            groupTotal = BigDecimal.ZERO;
        }
        // 计算当前已有的金额之和，用于金额算法反算比例
        BigDecimal amountSum = BigDecimal.ZERO;
        for (int idx : planRowIndexes) {
            BigDecimal a = (BigDecimal) model.getValue(amountKey, idx);
            if (a != null) {
                amountSum = amountSum.add(a);
            }
        }

        // The group total is not used in this branch; amounts stay as they are and only the rates
        // change. Example: amounts 200, 300, 500 give 20.00, 30.00 and 100 - 50.00 = 50.00.
        if (!isPayRate && amountSum.compareTo(BigDecimal.ZERO) != 0) {
            //金额算法：根据金额反算比例，末行吸收尾差
            BigDecimal rateTotal = BigDecimal.ZERO;
            for (int i = 0; i < planRowIndexes.size(); i++) {
                int rowIndex = planRowIndexes.get(i);
                BigDecimal amount = (BigDecimal) model.getValue(amountKey, rowIndex);
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                }
                BigDecimal rate;
                // A zero amount gets a zero rate even on the last row, in which case the rates no
                // longer add up to 100.
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    rate = BigDecimal.ZERO;
                } else if (i == planRowIndexes.size() - 1) {
                    rate = HUNDRED.subtract(rateTotal);
                } else {
                    rate = amount.multiply(HUNDRED).divide(amountSum, 2, RoundingMode.HALF_UP);
                }
                rateTotal = rateTotal.add(rate);
                model.setValue(rateKey, rate, rowIndex);
            }
        } else {
            // 比例算法：根据支付比例计算金额
            BigDecimal rateSum = BigDecimal.ZERO;
            for (int idx : planRowIndexes) {
                BigDecimal r = (BigDecimal) model.getValue(rateKey, idx);
                if (r != null) {
                    rateSum = rateSum.add(r);
                }
            }
            BigDecimal accumulatedAmount = BigDecimal.ZERO;
            for (int i = 0; i < planRowIndexes.size(); i++) {
                int rowIndex = planRowIndexes.get(i);
                BigDecimal rate = (BigDecimal) model.getValue(rateKey, rowIndex);
                if (rate == null) {
                    rate = BigDecimal.ZERO;
                }
                BigDecimal amount;
                // The last row takes the remainder only when the rates add up to exactly 100
                // (compareTo, so 100.00 counts). Example: total 999, rates 33.33, 33.33, 33.34,
                // precision 2 give 332.97, 332.97 and 999 - 665.94 = 333.06. Otherwise each row is
                // computed on its own.
                if (i == planRowIndexes.size() - 1 && rateSum.compareTo(HUNDRED) == 0) {
                    amount = groupTotal.subtract(accumulatedAmount);
                } else {
                    amount = groupTotal.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                    accumulatedAmount = accumulatedAmount.add(amount);
                }
                model.setValue(amountKey, amount, rowIndex);
            }
        }
    }

    /**
     * 计算金额要求明细数据（DynamicObject端）
     */
    @SuppressWarnings("unchecked")
    @SdkDeprecated
    public static void calAmountPlanForDynamicObject(CommonContext commonContext, DynamicObject bill){
        // Public data-object entry point: bills with a nonzero dimension id are reconciled by
        // group, all others are recalculated against the bill total.
        if(bill == null || commonContext == null){
            return;
        }
        Map<String, String> properytMapping = commonContext.getProperytMapping();
        if(properytMapping == null || properytMapping.isEmpty()){
            return;
        }

        // 获取往来类型ID
        String recPayDimensionKey = properytMapping.get(AmountPlanHelper.RECPAY_DIMENSION);
        Long recPayDimensionId = null;
        if (recPayDimensionKey != null) {
            DynamicObject recPayDimension = bill.getDynamicObject(recPayDimensionKey);
            if (recPayDimension != null) {
                recPayDimensionId = recPayDimension.getLong("id");
            }
        }

        // 有往来类型：按维度分组计算
        if (recPayDimensionId != null && recPayDimensionId.longValue() != 0L) {
            calPlanWithDimForDO(commonContext, bill, recPayDimensionId);
            return;
        }

        // 无往来类型：原始逻辑
        calAmountPlanOriginal(commonContext, bill);
    }
    
    /**
     * 按往来类型计算另行支付（DynamicObject端）
     */
    @SuppressWarnings("unchecked")
    private static void calPlanWithDimForDO(CommonContext commonContext, DynamicObject bill, Long recPayDimensionId) {
        // Data-object version of calPlanWithDimForView: plan rows of surviving groups are
        // rescaled, rows of vanished groups are removed, and new groups get rows. Change type
        // markings are not consulted here.
        Map<String, String> properytMapping = commonContext.getProperytMapping();
        String entityNumber = bill.getDataEntityType().getName();
        Map<String, LinkedHashSet<String>> dimensionFields = getRecPayDimensionFields(entityNumber, recPayDimensionId);
        String detailEntryKey = properytMapping.get(AmountPlanHelper.DETAIL_ENTRY_ID);
        String detailAmountKey = properytMapping.get(AmountPlanHelper.DETAIL_AMOUNT);
        String planEntryKey = properytMapping.get(ENTRY_ID);

        // Any missing configuration falls back to the plain recalculation against the bill total.
        if (dimensionFields == null || dimensionFields.isEmpty()
                || detailEntryKey == null || detailAmountKey == null) {
            calAmountPlanOriginal(commonContext, bill);
            return;
        }

        DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(detailEntryKey);
        LinkedHashSet<String> dimFields = dimensionFields.get(detailEntryKey);
        if (detailEntries == null || detailEntries.isEmpty()
                || dimFields == null || dimFields.isEmpty()) {
            calAmountPlanOriginal(commonContext, bill);
            return;
        }

        // 获取精度配置
        String settleCurrencyKey = properytMapping.get(SETTLECURRENCY);
        DynamicObject currency = bill.getDynamicObject(settleCurrencyKey);
        int precision = 10;
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        String isPayRateKey = properytMapping.get(ISPAYRATE);
        // The flag is read before getAmountConditionEntryInfo runs further down, so that call's
        // write-back of isPayRate does not change this value.
        boolean isPayRate = (Boolean) bill.getBoolean(isPayRateKey);

        // 获取字段key
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String rateKey = properytMapping.get(ENTRY_RATE);
        String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);
        String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);
        String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);
        String plantTypeKey = properytMapping.get(PLANTYPE);

        // 另行支付维度字段
        LinkedHashSet<String> planDimFields = dimensionFields.get(planEntryKey);
        // 按维度分组
        Map<String, DetailGroupInfo> newGroupMap = groupDetailEntryByDimension(detailEntries, dimFields, detailAmountKey);
        // 过滤掉合计金额为0的组
        newGroupMap.entrySet().removeIf(e -> {
            BigDecimal total = e.getValue().getTotalAmount();
            return total == null || BigDecimal.ZERO.compareTo(total) == 0;
        });
        // 建立现有另行支付行的 维度key→行索引 映射
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(planEntryKey);
        Map<String, List<Integer>> existingPlanDimMap = new LinkedHashMap<>();
        // Every plan row is indexed, since this side keeps no "C" markings to skip.
        for (int i = 0; i < planEntries.size(); i++) {
            DynamicObject planEntry = planEntries.get(i);
            String dimKey = buildPlanEntryDimensionKey(planEntry, dimFields, planDimFields);
            existingPlanDimMap.computeIfAbsent(dimKey, k -> new ArrayList<>()).add(i);
        }
        // 计算差异：存在旧行 + 存在新分组 → 重算金额比例
        Set<String> existingDimKeys = existingPlanDimMap.keySet();
        Set<String> newDimKeys = newGroupMap.keySet();

        // Surviving groups are rescaled before any removal, while the indexes in the map still
        // point at the right rows.
        for (Map.Entry<String, DetailGroupInfo> entry : newGroupMap.entrySet()) {
            String dimKey = entry.getKey();
            if (existingDimKeys.contains(dimKey)) {
                DetailGroupInfo groupInfo = entry.getValue();
                BigDecimal groupTotal = groupInfo.getTotalAmount();
                if (groupTotal == null) {
                    groupTotal = BigDecimal.ZERO;
                }
                List<Integer> planRowIndexes = existingPlanDimMap.get(dimKey);
                recalcPlanRowsAmountForDO(planEntries, planRowIndexes, groupTotal, amountKey, rateKey, isPayRate, precision);
            }
        }

        // 存在旧行但新分组不存在 → 删除（倒序删除避免索引漂移）
        List<Integer> rowsToDelete = new ArrayList<>();
        for (String dimKey : existingDimKeys) {
            if (!newDimKeys.contains(dimKey)) {
                rowsToDelete.addAll(existingPlanDimMap.get(dimKey));
            }
        }
        if (!rowsToDelete.isEmpty()) {
            // Removing from the highest index down keeps the lower indexes valid; e.g. rows [1, 3]
            // are removed as 3 then 1.
            rowsToDelete.sort(Collections.reverseOrder());
            for (int idx : rowsToDelete) {
                planEntries.remove(idx);
            }
        }

        // 新分组不存在旧行 → 创建分录行
        List<String> addedDimKeys = new ArrayList<>();
        for (String dimKey : newDimKeys) {
            if (!existingDimKeys.contains(dimKey)) {
                addedDimKeys.add(dimKey);
            }
        }
        // New rows are appended after the remaining rows, group by group in group order.
        if (!addedDimKeys.isEmpty()) {
            //有收付条件分录
            List<Map<String, Object>> conditionEntries = getAmountConditionEntryInfo(properytMapping, bill);
            if (conditionEntries != null && !conditionEntries.isEmpty()) {
                for (String dimKey : addedDimKeys) {
                    DetailGroupInfo groupInfo = newGroupMap.get(dimKey);
                    BigDecimal groupTotal = groupInfo.getTotalAmount();
                    if (groupTotal == null) {
                        groupTotal = BigDecimal.ZERO;
                    }
                    //条件分录数
                    int conditionCount = conditionEntries.size();
                    int currentCondition = 0;
                    BigDecimal accumulatedAmount = BigDecimal.ZERO;
                    BigDecimal accumulatedRate = BigDecimal.ZERO;
                    // 金额和
                    BigDecimal amountSum = BigDecimal.ZERO;
                    // In amount mode rates are shares of the condition amounts' sum, and every
                    // group gets the same condition amounts.
                    if (!isPayRate) {
                        for (Map<String, Object> c : conditionEntries) {
                            BigDecimal a = (BigDecimal) c.get("amount");
                            if (a != null) amountSum = amountSum.add(a);
                        }
                    }
                    for (Map<String, Object> condition : conditionEntries) {
                        currentCondition++;
                        DynamicObject planEntry = planEntries.addNew();

                        planEntry.set(itemNameKey, condition.get("itemname"));
                        planEntry.set(isPrePayKey, condition.get("ispre"));
                        // 按支付方式计算比例与金额
                        BigDecimal planRate;
                        BigDecimal planAmount;
                        // Rate mode: total × rate / 100 rounded to precision, with the last
                        // condition row taking what is left of the group total.
                        if (isPayRate) {
                            planRate = (BigDecimal) condition.get("rate");
                            if (planRate == null) {
                                planRate = BigDecimal.ZERO;
                            }
                            if (currentCondition == conditionCount) {
                                planAmount = groupTotal.subtract(accumulatedAmount);
                            } else {
                                planAmount = groupTotal.multiply(planRate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                                accumulatedAmount = accumulatedAmount.add(planAmount);
                            }
                        } else {
                            // 金额类型：根据条件分录的金额反算比例
                            planAmount = (BigDecimal) condition.get("amount");
                            if (planAmount == null) {
                                planAmount = BigDecimal.ZERO;
                            }
                            // A zero sum of condition amounts gives every row a zero rate.
                            if (amountSum.compareTo(BigDecimal.ZERO) == 0) {
                                planRate = BigDecimal.ZERO;
                            } else if (currentCondition == conditionCount) {
                                planRate = HUNDRED.subtract(accumulatedRate);
                            } else {
                                planRate = planAmount.multiply(HUNDRED).divide(amountSum, 2, RoundingMode.HALF_UP);
                                accumulatedRate = accumulatedRate.add(planRate);
                            }
                        }

                        planEntry.set(rateKey, planRate);
                        planEntry.set(amountKey, planAmount);
                        Date date = (Date) condition.get("date");
                        if (date != null) {
                            planEntry.set(amountDateKey, date);
                        }

                        if ("sales".equals(plantTypeKey) || "salconm".equals(plantTypeKey)) {
                            String controlSendKey = properytMapping.get(CONTROL_SEND);
                            String prePayCtrlStrategyKey = properytMapping.get(PREPAYCTRLSTRATEGY);
                            if (!CommonUtils.isNull(controlSendKey)) planEntry.set(controlSendKey, condition.get("controlsend"));
                            if (!CommonUtils.isNull(prePayCtrlStrategyKey)) planEntry.set(prePayCtrlStrategyKey, condition.get("prepayctrlstrategy"));
                        }
                        // Wrapping the values in a row map lets fillDimensionValues be reused,
                        // since it reads them from the "dimensionValues" entry.
                        Map<String, Object> dimRow = new HashMap<>();
                        dimRow.put("dimensionValues", groupInfo.getDimensionValues());
                        fillDimensionValues(planEntry, dimRow, dimFields, planDimFields);
                    }
                }

            } else {
                //无收付条件分录：每组一行
                for (String dimKey : addedDimKeys) {
                    DetailGroupInfo groupInfo = newGroupMap.get(dimKey);
                    BigDecimal groupTotal = groupInfo.getTotalAmount();
                    if (groupTotal == null) {
                        groupTotal = BigDecimal.ZERO;
                    }
                    DynamicObject planEntry = planEntries.addNew();
                    // One row per group carries the whole total at a rate of 100, with no item or
                    // date.
                    planEntry.set(amountKey, groupTotal);
                    planEntry.set(rateKey, HUNDRED);
                    Map<String, Object> dimRow = new HashMap<>();
                    dimRow.put("dimensionValues", groupInfo.getDimensionValues());
                    fillDimensionValues(planEntry, dimRow, dimFields, planDimFields);
                }
            }
        }
    }

    /**
     * 重算指定另行支付行的金额和比例（DynamicObject端）
     */
    private static void recalcPlanRowsAmountForDO(DynamicObjectCollection planEntries, List<Integer> planRowIndexes,
            BigDecimal groupTotal, String amountKey, String rateKey, boolean isPayRate, int precision) {
        // Same calculation as recalcPlanRowsAmount, applied to the entry objects directly instead
        // of through the model.
        if (planRowIndexes == null || planRowIndexes.isEmpty()) {
            return;
        }
        if (groupTotal == null) {
            groupTotal = BigDecimal.ZERO;
        }
        // 计算当前已有的金额之和
        BigDecimal amountSum = BigDecimal.ZERO;
        for (int idx : planRowIndexes) {
            BigDecimal a = planEntries.get(idx).getBigDecimal(amountKey);
            if (a != null) {
                amountSum = amountSum.add(a);
            }
        }

        // Amount mode with a nonzero sum keeps the amounts and derives rates; the last row gets
        // 100 minus the earlier rates unless its amount is zero.
        if (!isPayRate && amountSum.compareTo(BigDecimal.ZERO) != 0) {
            // 金额算法：根据金额算比例
            BigDecimal rateTotal = BigDecimal.ZERO;
            for (int i = 0; i < planRowIndexes.size(); i++) {
                DynamicObject entry = planEntries.get(planRowIndexes.get(i));
                BigDecimal amount = entry.getBigDecimal(amountKey);
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                }
                BigDecimal rate;
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    rate = BigDecimal.ZERO;
                } else if (i == planRowIndexes.size() - 1) {
                    rate = HUNDRED.subtract(rateTotal);
                } else {
                    rate = amount.multiply(HUNDRED).divide(amountSum, 2, RoundingMode.HALF_UP);
                }
                rateTotal = rateTotal.add(rate);
                entry.set(rateKey, rate);
            }
        } else {
            // 比例算法：根据比例算金额
            BigDecimal rateSum = BigDecimal.ZERO;
            for (int idx : planRowIndexes) {
                BigDecimal r = planEntries.get(idx).getBigDecimal(rateKey);
                if (r != null) {
                    rateSum = rateSum.add(r);
                }
            }
            BigDecimal accumulatedAmount = BigDecimal.ZERO;
            for (int i = 0; i < planRowIndexes.size(); i++) {
                DynamicObject entry = planEntries.get(planRowIndexes.get(i));
                BigDecimal rate = entry.getBigDecimal(rateKey);
                if (rate == null) {
                    rate = BigDecimal.ZERO;
                }
                BigDecimal amount;
                // The last row takes the remainder of the group total only when the rates add up
                // to exactly 100.
                if (i == planRowIndexes.size() - 1 && rateSum.compareTo(HUNDRED) == 0) {
                    amount = groupTotal.subtract(accumulatedAmount);
                } else {
                    amount = groupTotal.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                    accumulatedAmount = accumulatedAmount.add(amount);
                }
                entry.set(amountKey, amount);
            }
        }
    }

    /**
     * 序列化条件分录列表为JSON
     * 将itemname从DynamicObject转为主键，其他字段原样保留
     */
    private static String serializeConditionEntries(List<Map<String, Object>> entries) {
        // Returns null for no entries, and callers then skip the cache write.
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        //转为可序列化的map：itemname转为主键
        List<Map<String, Object>> cacheList = new ArrayList<>(entries.size());
        for (Map<String, Object> entry : entries) {
            // Each map is copied, so the caller's list keeps its item objects while the copy holds
            // only the primary key.
            Map<String, Object> cacheEntry = new HashMap<>(entry);
            Object itemname = cacheEntry.get("itemname");
            if (itemname instanceof DynamicObject) {
                cacheEntry.put("itemname", ((DynamicObject) itemname).getPkValue());
            }
            cacheList.add(cacheEntry);
        }
        // Rates, amounts, dates and flags go through SerializationUtils as they are;
        // deserializeConditionEntries reads a date back only when it comes out as a number.
        return SerializationUtils.toJsonString(cacheList);
    }

    /**
     * 反序列化条件分录列表
     * 批量加载itemname，从主键还原为bos_assistantdata_detail对象
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> deserializeConditionEntries(String json) {
        // Rebuilds condition rows in the shape getAmountConditionEntryInfo produces; an empty or
        // unparsable cache value gives null, and the caller then gets no rows.
        if (json == null || json.isEmpty()) {
            return null;
        }
        List<Map> rawList = SerializationUtils.fromJsonStringToList(json, Map.class);
        if (rawList == null || rawList.isEmpty()) {
            return null;
        }
        //收集需要加载的itemname主键
        Set<Long> itemNamePks = new HashSet<>();
        for (Map raw : rawList) {
            Object itemnameVal = raw.get("itemname");
            // Only numeric item values are collected, so one batch load fetches every referenced
            // item.
            if (itemnameVal instanceof Number) {
                itemNamePks.add(((Number) itemnameVal).longValue());
            }
        }
        // 批量加载数据实体
        Map<Object, DynamicObject> itemNameMap = new HashMap<>(16);
        if (!itemNamePks.isEmpty()) {
            // The loaded map is keyed by primary key, and the lookups below use the long value of
            // each stored number.
            itemNameMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail",
                    new QFilter[]{new QFilter("id", "in", itemNamePks.toArray())});
        }

        List<Map<String, Object>> result = new ArrayList<>(rawList.size());
        for (Map raw : rawList) {
            Map<String, Object> map = new HashMap<>();
            //itemname数据项实体
            Object itemnameVal = raw.get("itemname");
            if (itemnameVal instanceof Number) {
                // An item whose record is no longer found comes back as null.
                map.put("itemname", itemNameMap.get(((Number) itemnameVal).longValue()));
            } else {
                map.put("itemname", null);
            }
            map.put("ispre", raw.get("ispre"));
            Object rateVal = raw.get("rate");
            // Rate and amount are rebuilt from their string form, and a missing value becomes
            // zero, so cached rows never carry a null rate or amount.
            map.put("rate", rateVal != null ? new BigDecimal(rateVal.toString()) : BigDecimal.ZERO);
            Object amountVal = raw.get("amount");
            map.put("amount", amountVal != null ? new BigDecimal(amountVal.toString()) : BigDecimal.ZERO);
            Object dateVal = raw.get("date");
            // A date that did not come back as a number is dropped, which leaves the row's date
            // field unset when the row is written.
            map.put("date", (dateVal instanceof Number) ? new Date(((Number) dateVal).longValue()) : null);
            map.put("controlsend", raw.get("controlsend"));
            map.put("prepayctrlstrategy", raw.get("prepayctrlstrategy"));
            result.add(map);
        }
        return result;
    }

    /**
     * 获取收付条件分录数据：优先从View PageCache缓存读取，没有才批量加载
     */
    private static List<Map<String, Object>> getOrFetchConditionEntries(IFormView view, Map<String, String> properytMapping, DynamicObject bill) {
        // Reads the condition rows cached under the bill's current condition id, loading and
        // caching them on a miss; returns null when there is no view, condition or id.
        if (view == null || bill == null) {
            return null;
        }
        String amountConditionKey = properytMapping.get(AMOUNTCONDITION);
        if (amountConditionKey == null) {
            return null;
        }
        DynamicObject amountCondition = bill.getDynamicObject(amountConditionKey);
        if (amountCondition == null) {
            return null;
        }
        // The cache key carries the condition id, so switching the bill to another condition never
        // reads the rows of the previous one.
        Long conditionId = (Long) amountCondition.getPkValue();
        if (conditionId == null || conditionId.longValue() == 0L) {
            return null;
        }

        // 尝试从PageCache读取缓存
        String cacheKey = CONDITION_CACHE_PREFIX + conditionId;
        String cached = view.getPageCache().get(cacheKey);
        if (cached != null && !cached.isEmpty()) {
            // A cache hit skips the condition service, but the items are still reloaded through
            // the batch load.
            return deserializeConditionEntries(cached);
        }

        // 缓存未命中，批量加载
        List<Map<String, Object>> entries = getAmountConditionEntryInfo(properytMapping, bill);
        // A miss stores the fresh rows for later calls and returns them as loaded, with their item
        // objects intact.
        if (entries != null && !entries.isEmpty()) {
            // 写入缓存
            String serialized = serializeConditionEntries(entries);
            if (serialized != null) {
                view.getPageCache().put(cacheKey, serialized);
            }
        }
        return entries;
    }

    /**
     * 获取收付条件分录数据
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String,Object>> getAmountConditionEntryInfo(Map<String, String> properytMapping, DynamicObject bill){
        // Loads the condition's rows as maps with keys itemname, ispre, rate, amount, date,
        // controlsend and prepayctrlstrategy. It also writes the isPayRate flag back onto the
        // bill, but only on paths that reach the end.
        if(bill == null){
            return null;
        }
        String amountConditionKey= properytMapping.get(AMOUNTCONDITION);
        String totalAmountAndTaxKey = properytMapping.get(TOTALALLAMOUNT);
        String bizTimeKey = properytMapping.get(BIZTIME);
        // The literal key is the same as PLANTYPE; its mapped value selects the purchase or sales
        // branch.
        String planType = properytMapping.get("plantype");
        String isPayRateKey = properytMapping.get(ISPAYRATE);
        // For plan types other than the four named ones the list stays empty, and only the flag
        // write-back below happens.
        List<Map<String,Object>> amountConditionEntrys = new ArrayList<>(10);
        DynamicObject amountCondition = bill.getDynamicObject(amountConditionKey);
        if(amountCondition == null){
            return null;
        }
        Long amountConditionId = (Long) amountCondition.getPkValue();
        if("purchase".equals(planType) || "purconm".equals(planType)){
            BigDecimal totalAllAmount = bill.getBigDecimal(totalAmountAndTaxKey);
            Date bizTime = (Date) bill.get(bizTimeKey);
            // The condition is reloaded from the purchase condition entity so that its basis can
            // be read for the flag written at the end.
            amountCondition = BusinessDataServiceHelper.loadSingleFromCache(amountConditionId,"bd_paycondition");
            // The service computes the schedule from the condition id, the bill's business time
            // and its total amount; the null arguments are passed through as they are.
            amountConditionEntrys = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("bd", "sbd",
                    "PayConditionService", "getPayPlanData",
                    new Object[]{amountConditionId,bizTime,null,null,null,totalAllAmount});
            if(amountConditionEntrys == null || amountConditionEntrys.isEmpty()){
                return null;
            }else{
                // 批量加载itemname字段
                Set<Long> itemNamePks = new HashSet<>();
                // The service returns item references as long ids; they are gathered so all items
                // load in one query.
                for(Map<String, Object> oneEntry : amountConditionEntrys){
                    if(oneEntry.get("itemname") != null){
                        itemNamePks.add((Long) oneEntry.get("itemname"));
                    }
                }
                Map<Object, DynamicObject> itemNameMap = new HashMap<>(16);
                if(!itemNamePks.isEmpty()){
                    itemNameMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", new QFilter[]{new QFilter("id", "in", itemNamePks.toArray())});
                }
                for(Map<String, Object> oneAmountConditionEntry : amountConditionEntrys){
                    Date date = (Date) oneAmountConditionEntry.get("date");
                    Long itemname = (Long) oneAmountConditionEntry.get("itemname");
                    // A row without its own date falls back to the bill's business time.
                    if(date == null){
                        date = bizTime;
                        oneAmountConditionEntry.put("date", date);
                    }
                    if(itemname != null){
                        // The id is swapped for the loaded item object, which becomes null if the
                        // record is not found.
                        oneAmountConditionEntry.put("itemname",itemNameMap.get(itemname));
                    }
                }
            }
        } else if("sales".equals(planType) || "salconm".equals(planType)){
            // Sales conditions are read from their own entity, and the rows are built from its
            // "entry" collection.
            amountCondition = BusinessDataServiceHelper.loadSingleFromCache(amountConditionId,"bd_reccondition");
            DynamicObjectCollection entitys = amountCondition.getDynamicObjectCollection("entry");
            String basis = amountCondition.getString("basis");
            if(entitys == null || entitys.isEmpty()){
                return null;
            }else{
                for(int i = 0; i < entitys.size(); i++){
                    DynamicObject row = entitys.get(i);
                    Map<String,Object> map =new HashMap<>();
                    DynamicObject itemName =(DynamicObject) row.get("itemname");
                    boolean ispre = row.getBoolean("ispre");
                    String controlsend = row.getString("controlsend");
                    String prePayCtrlStrategy = row.getString("prepayctrlstrategy");
                    map.put("ispre",ispre);
                    map.put("itemname",itemName);
                    map.put("controlsend",controlsend);
                    map.put("prepayctrlstrategy",prePayCtrlStrategy);
                    // Basis "B" keeps the row's amount with a zero rate; any other basis keeps the
                    // rate with a zero amount, matching the isPayRate flag written below.
                    if("B".equals(basis)){
                        BigDecimal amount = row.getBigDecimal("amount");
                        map.put("amount", amount);
                        map.put("rate",BigDecimal.ZERO );
                    }else{
                        BigDecimal rate = row.getBigDecimal("rate");
                        map.put("rate", rate);
                        map.put("amount",BigDecimal.ZERO);
                    }
                    amountConditionEntrys.add(map);
                }
            }
        }
        // Reached only when the condition produced rows (or the plan type is neither purchase nor
        // sales); an empty condition returns earlier without touching the flag.
        bill.set(isPayRateKey, !"B".equals(amountCondition.get("basis")));

        return amountConditionEntrys;
    }

    // ========== 往来类型动态化相关方法 ==========

    /**
     * 根据往来类型ID获取维度字段标识映射
     *
     * @param entityNumber 实体编号
     * @param recPayDimensionId 往来类型ID
     * @return Map{分录标识 → LinkedHashSet(维度字段标识)}
     */
    private static Map<String, LinkedHashSet<String>> getRecPayDimensionFields(String entityNumber, Long recPayDimensionId) {
        // Delegates the lookup; the result is keyed by entry key, and callers take the detail
        // entry's set for grouping and the plan entry's set for writing. Field keys with a dot are
        // used by the part after the dot.
        return AmountPlanContextHelper.getFilteredDimensionFields(entityNumber, recPayDimensionId);
    }

    /**
     * 按维度字段标识将明细分录分组
     *
     * @param detailEntries 明细分录集合
     * @param dimensionFields 维度字段标识Set
     * @param detailAmountKey 金额字段标识
     * @return Map{维度值组合key → DetailGroupInfo}
     */
    private static Map<String, DetailGroupInfo> groupDetailEntryByDimension(
            DynamicObjectCollection detailEntries, LinkedHashSet<String> dimensionFields,
            String detailAmountKey) {
        // Data-object form: amounts and values come only from the entry objects, with no model to
        // read current view values from.
        return groupDetailEntryByDimension(detailEntries, dimensionFields, detailAmountKey, null, null);
    }

    /**
     * 按维度字段标识将明细分录分组（支持IDataModel传入，读取视图中的最新值）
     *
     * @param detailEntries 明细分录集合
     * @param dimensionFields 维度字段标识Set
     * @param detailAmountKey 金额字段标识
     * @param model 视图数据模型（View端传入，DB端传null）
     * @param detailEntryKey 明细分录标识（配合model使用）
     * @return Map{维度值组合key → DetailGroupInfo}
     */
    private static Map<String, DetailGroupInfo> groupDetailEntryByDimension(
            DynamicObjectCollection detailEntries, LinkedHashSet<String> dimensionFields,
            String detailAmountKey, IDataModel model, String detailEntryKey) {
        // Insertion order is kept, so groups appear in the order the detail rows first show them,
        // and plan rows are generated in that order.
        Map<String, DetailGroupInfo> groupMap = new LinkedHashMap<>();
        if (detailEntries == null || detailEntries.isEmpty()) {
            return groupMap;
        }
        // The index advances for skipped rows as well, so it always matches the model row index of
        // the current detail row.
        int entryIndex = 0;
        for (DynamicObject detailEntry : detailEntries) {
            // 跳过变更单中已标记删除的明细行
            if (isDetailEntryCancelled(detailEntry)) {
                entryIndex++;
                continue;
            }
            StringBuilder keyBuilder = new StringBuilder("dim_");
            Map<String, Object> dimValues = new LinkedHashMap<>();
            for (String fieldKey : dimensionFields) {
                // Fields without a dot are left out of both the key and the value map.
                if (!fieldKey.contains(".")) {
                    continue;
                }
                String actualKey = fieldKey.substring(fieldKey.indexOf(".") + 1);
                Object value = null;
                // View端优先用model.getValue读取最新维度值
                if (model != null) {
                    try {
                        // The model gives the value currently shown in the view; if it throws, the
                        // entry object's value is used.
                        value = model.getValue(actualKey, entryIndex);
                    } catch (Exception ignore) {
                        // fallback到DynamicObject读取
                    }
                }
                // model取不到或DB端，从DynamicObject读取
                Object deValue = detailEntry.get(actualKey);
                if (value == null) {
                    value = deValue;
                }
                // Values are stored under the full field key, and the key gets the id of a
                // reference or the string form of any other value. Example: fields [e.customer,
                // e.currency] with customer id 5 and no currency give "dim_5_null_".
                dimValues.put(fieldKey, value);
                if (value instanceof DynamicObject) {
                    keyBuilder.append(((DynamicObject) value).getLong("id"));
                } else {
                    keyBuilder.append(value);
                }
                keyBuilder.append("_");
            }
            String groupKey = keyBuilder.toString();
            // 金额读取同样遵循View优先策略
            BigDecimal amount;
            // With a model, a value that is not a BigDecimal counts as zero; without one, a null
            // amount counts as zero.
            if (model != null && detailEntryKey != null) {
                Object modelAmt = model.getValue(detailAmountKey, entryIndex);
                amount = (modelAmt instanceof BigDecimal) ? (BigDecimal) modelAmt : BigDecimal.ZERO;
            } else {
                amount = detailEntry.getBigDecimal(detailAmountKey);
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                }
            }
            DetailGroupInfo groupInfo = groupMap.get(groupKey);
            if (groupInfo == null) {
                groupInfo = new DetailGroupInfo();
                groupInfo.setDimensionValues(dimValues);
                groupInfo.setTotalAmount(amount);
                groupMap.put(groupKey, groupInfo);
            } else {
                // Later rows of the same group add their amount to the total set by the first row.
                groupInfo.setTotalAmount(groupInfo.getTotalAmount().add(amount));
            }
            entryIndex++;
        }
        return groupMap;
    }

    /**
     * 判断明细分录是否为变更单中已标记删除（C）的行
     *
     * @param detailEntry 明细分录
     * @return true=已删除行，false=正常参与分组
     */
    private static boolean isDetailEntryCancelled(DynamicObject detailEntry) {
        // 根据分录变更类型字段判断
        if (detailEntry.containsProperty("entrychangetype")) {
            // Two change type property names are checked; a "C" in either excludes the row, and
            // bills with neither property keep all rows.
            String changeType = detailEntry.getString("entrychangetype");
            if ("C".equals(changeType)) {
                return true;
            }
        }
        if (detailEntry.containsProperty("billentrychangetype")) {
            String changeType = detailEntry.getString("billentrychangetype");
            if ("C".equals(changeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按维度分组生成另行支付拆分行
     * 每个维度组按收付条件展开，生成 维度组数 × 条件数 行
     *
     * @param groupMap 维度分组信息
     * @param conditionEntries 收付条件分录列表
     * @param isPayRate 是否按比例支付
     * @param precision 金额精度
     * @return 拆分后的另行支付行列表
     */
    private static List<Map<String, Object>> splitPlanEntryByDimension(
            Map<String, DetailGroupInfo> groupMap,
            List<Map<String, Object>> conditionEntries,
            boolean isPayRate, int precision) {
        // Either input null or empty gives an empty list, and callers then create no rows.
        List<Map<String, Object>> result = new ArrayList<>();
        if (groupMap == null || groupMap.isEmpty()
                || conditionEntries == null || conditionEntries.isEmpty()) {
            return result;
        }
        // 金额类型：预计算条件分录的金额之和（用于前n-1行的比例反算）
        BigDecimal amountSum = BigDecimal.ZERO;
        // The condition amounts are summed once for all groups, since amount mode gives every
        // group the same condition amounts.
        if (!isPayRate) {
            for (Map<String, Object> condition : conditionEntries) {
                BigDecimal amt = (BigDecimal) condition.get("amount");
                if (amt != null) {
                    amountSum = amountSum.add(amt);
                }
            }
        }
        // 遍历每个维度组，按条件展开
        for (DetailGroupInfo groupInfo : groupMap.values()) {
            // Each group expands to one row per condition row, with its own counters so that
            // group's rounding remainder stays in its own last row.
            BigDecimal groupTotal = groupInfo.getTotalAmount();
            if (groupTotal == null) {
                groupTotal = BigDecimal.ZERO;
            }
            int conditionCount = conditionEntries.size();
            int currentCondition = 0;
            // 比例模式：前n-1条按比例计算金额，最后一条吸收尾差
            BigDecimal accumulatedAmount = BigDecimal.ZERO;
            // 金额模式：前n-1条反算比例，最后一条吸收尾差
            BigDecimal accumulatedRate = BigDecimal.ZERO;
            for (Map<String, Object> condition : conditionEntries) {
                currentCondition++;
                // The row map holds the condition fields plus the group's values under
                // "dimensionValues", the key sortPlanRows and fillDimensionValues read.
                Map<String, Object> planRow = new HashMap<>();
                // 条件字段
                planRow.put("itemname", condition.get("itemname"));
                planRow.put("ispre", condition.get("ispre"));
                planRow.put("date", condition.get("date"));
                planRow.put("controlsend", condition.get("controlsend"));
                planRow.put("prepayctrlstrategy", condition.get("prepayctrlstrategy"));
                // The group's value map is shared by reference among all rows of that group, not
                // copied.
                planRow.put("dimensionValues", groupInfo.getDimensionValues());
                BigDecimal planRate;
                BigDecimal planAmount;
                // Rate mode example: group total 1000 with rates 30, 30, 40 and precision 2 gives
                // 300.00, 300.00 and 1000 - 600.00 = 400.00.
                if (isPayRate) {
                    planRate = (BigDecimal) condition.get("rate");
                    if (planRate == null) {
                        planRate = BigDecimal.ZERO;
                    }
                    if (currentCondition == conditionCount) {
                        planAmount = groupTotal.subtract(accumulatedAmount);
                    } else {
                        planAmount = groupTotal.multiply(planRate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                        accumulatedAmount = accumulatedAmount.add(planAmount);
                    }
                } else {
                    // 金额类型：按条件金额反算比例
                    planAmount = (BigDecimal) condition.get("amount");
                    if (planAmount == null) {
                        planAmount = BigDecimal.ZERO;
                    }
                    if (amountSum.compareTo(BigDecimal.ZERO) == 0) {
                        planRate = BigDecimal.ZERO;
                    } else if (currentCondition == conditionCount) {
                        planRate = HUNDRED.subtract(accumulatedRate);
                    } else {
                        planRate = planAmount.multiply(HUNDRED).divide(amountSum, 2, RoundingMode.HALF_UP);
                        accumulatedRate = accumulatedRate.add(planRate);
                    }
                }
                planRow.put("rate", planRate);
                planRow.put("amount", planAmount);
                result.add(planRow);
            }
        }
        return result;
    }

    /**
     * 按往来类型 + 收付条件重新计算另行支付
     * 每个维度组按收付条件展开
     *
     * @param commonContext commonContext
     * @param bill DynamicObject
     * @param recPayDimensionId 往来类型ID
     * @param conditionEntries 收付条件分录列表
     * @param precision 金额精度
     */
    @SuppressWarnings("unchecked")
    private static void calAmountPlanWithDimension(CommonContext commonContext, DynamicObject bill,
            Long recPayDimensionId, List<Map<String, Object>> conditionEntries, int precision) {
        // Rebuilds the data object's plan entry from scratch, groups × condition rows; any missing
        // configuration falls back to calAmountPlanOriginal, which works from existing rows.
        Map<String, String> properytMapping = commonContext.getProperytMapping();
        String entityNumber = bill.getDataEntityType().getName();
        Map<String, LinkedHashSet<String>> dimensionFields = getRecPayDimensionFields(entityNumber, recPayDimensionId);
        if (dimensionFields == null || dimensionFields.isEmpty()) {
            // 维度字段丢失，回退到原始逻辑
            calAmountPlanOriginal(commonContext, bill);
            return;
        }
        String detailEntryKey = properytMapping.get(AmountPlanHelper.DETAIL_ENTRY_ID);
        String detailAmountKey = properytMapping.get(AmountPlanHelper.DETAIL_AMOUNT);
        String planEntryKey = properytMapping.get(ENTRY_ID);
        if (detailEntryKey == null || detailAmountKey == null) {
            // 明细分录配置为空，回退到原始逻辑
            calAmountPlanOriginal(commonContext, bill);
            return;
        }
        DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(detailEntryKey);
        LinkedHashSet<String> dimFields = dimensionFields.get(detailEntryKey);
        if (detailEntries == null || detailEntries.isEmpty()
                || dimFields == null || dimFields.isEmpty()) {
            // 维度字段丢失或不完整，回退到原始逻辑
            calAmountPlanOriginal(commonContext, bill);
            return;
        }
        //按维度分组
        Map<String, DetailGroupInfo> groupMap = groupDetailEntryByDimension(detailEntries, dimFields, detailAmountKey);
        // 过滤掉合计金额为0的组（变更单C行过滤后组合计为0，不应生成另行支付）
        groupMap.entrySet().removeIf(e -> {
            BigDecimal total = e.getValue().getTotalAmount();
            return total == null || BigDecimal.ZERO.compareTo(total) == 0;
        });
        String isPayRateKey = properytMapping.get(ISPAYRATE);
        // The flag was written back by getAmountConditionEntryInfo before this method was called.
        boolean isPayRate = (Boolean) bill.getBoolean(isPayRateKey);
        // 按维度分组生成拆分行
        List<Map<String, Object>> splitPlanRows = splitPlanEntryByDimension(groupMap, conditionEntries, isPayRate, precision);
        //排序：按维度组分组，组内按date排序
        sortPlanRows(splitPlanRows);
        // 获取另行支付维度字段用于回填
        LinkedHashSet<String> planDimFields = dimensionFields.get(planEntryKey);
        // 清空现有分录
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(planEntryKey);
        // Existing plan rows are discarded, so nothing from a previous plan survives, including
        // any change type markings.
        planEntries.clear();
        // 获取另行支付分录字段key
        String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);
        String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);
        String rateKey = properytMapping.get(ENTRY_RATE);
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);
        String plantTypeKey = properytMapping.get(PLANTYPE);

        // Rows are written in sorted order: grouped by dimension values, then by date within each
        // group.
        for (Map<String, Object> row : splitPlanRows) {
            DynamicObject planEntry = planEntries.addNew();
            // 收付条件字段直接写入
            planEntry.set(itemNameKey, row.get("itemname"));
            planEntry.set(isPrePayKey, row.get("ispre"));
            planEntry.set(rateKey, row.get("rate"));
            planEntry.set(amountKey, row.get("amount"));
            Date date = (Date) row.get("date");
            if (date != null) {
                planEntry.set(amountDateKey, date);
            }
            if ("sales".equals(plantTypeKey) || "salconm".equals(plantTypeKey)) {
                String controlSendKey = properytMapping.get(CONTROL_SEND);
                String prePayCtrlStrategyKey = properytMapping.get(PREPAYCTRLSTRATEGY);
                if (!CommonUtils.isNull(controlSendKey)) planEntry.set(controlSendKey, row.get("controlsend"));
                if (!CommonUtils.isNull(prePayCtrlStrategyKey)) planEntry.set(prePayCtrlStrategyKey, row.get("prepayctrlstrategy"));
            }
            // Dimension values are written by position from the detail fields to the plan fields,
            // or by same name when no plan fields are configured.
            fillDimensionValues(planEntry, row, dimFields, planDimFields);
        }
    }

    /**
     * 填入维度字段值（按位置对应）
     */
    private static void fillDimensionValues(DynamicObject planEntry, Map<String, Object> row,
            LinkedHashSet<String> detailDimFields, LinkedHashSet<String> planDimFields) {
        // Reads the group's values from the row map's "dimensionValues" entry and passes them on.
        @SuppressWarnings("unchecked")
        Map<String, Object> dimensionValues = (Map<String, Object>) row.get("dimensionValues");
        fillDimensionValuesForGroup(planEntry, dimensionValues, detailDimFields, planDimFields);
    }

    /**
     * 填入维度字段值（按位置对应，直接写入目标行）
     *
     * @param planEntry 目标另行支付行
     * @param dimensionValues 维度组的值Map（key为明细分录维度字段标识）
     * @param detailDimFields 明细分录侧维度字段Set
     * @param planDimFields 另行支付侧维度字段（为空时按同名字段设置）
     */
    private static void fillDimensionValuesForGroup(DynamicObject planEntry,
            Map<String, Object> dimensionValues, LinkedHashSet<String> detailDimFields,
            LinkedHashSet<String> planDimFields) {
        // An empty or missing value map writes nothing.
        if (dimensionValues == null || dimensionValues.isEmpty()) {
            return;
        }
        if (planDimFields != null && !planDimFields.isEmpty()) {
            // 按位置对应填入
            List<String> detailFields = new ArrayList<>(detailDimFields);
            List<String> planFields = new ArrayList<>(planDimFields);
            int size = Math.min(detailFields.size(), planFields.size());
            // Pairs fields by position up to the shorter list. Example: detail [e.customer, e.org]
            // and plan [p.cust, p.org] write customer into cust and org into org; null values are
            // skipped.
            for (int i = 0; i < size; i++) {
                Object value = dimensionValues.get(detailFields.get(i));
                if (value != null) {
                    String actualKey = planFields.get(i);
                    if (actualKey.contains(".")) {
                        actualKey = actualKey.substring(actualKey.indexOf(".") + 1);
                    }
                    planEntry.set(actualKey, value);
                }
            }
        } else {
            //兼容：没有planDimFields时按同名字段设置
            for (Map.Entry<String, Object> entry : dimensionValues.entrySet()) {
                if (entry.getValue() != null) {
                    try {
                        String actualKey = entry.getKey();
                        if (actualKey.contains(".")) {
                            actualKey = actualKey.substring(actualKey.indexOf(".") + 1);
                        }
                        planEntry.set(actualKey, entry.getValue());
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    /**
     * 排序规则：按维度组分组，组内按日期排序
     *
     * @param planRows 另行支付拆分行列表
     */
    private static void sortPlanRows(List<Map<String, Object>> planRows) {
        // Sorting is skipped for zero or one row.
        if (planRows == null || planRows.size() <= 1) {
            return;
        }
        // Rows are compared first by their dimension values, in the order of the first row's value
        // map, and then by date with null dates first. The list is an ArrayList, whose sort is
        // stable, so rows that tie keep their condition order.
        planRows.sort((row1, row2) -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> dim1 = (Map<String, Object>) row1.get("dimensionValues");
            @SuppressWarnings("unchecked")
            Map<String, Object> dim2 = (Map<String, Object>) row2.get("dimensionValues");
            if (dim1 != null && dim2 != null) {
                for (Map.Entry<String, Object> entry : dim1.entrySet()) {
                    int cmp = compareDimensionValue(entry.getValue(), dim2.get(entry.getKey()));
                    if (cmp != 0) {
                        return cmp;
                    }
                }
            }
            // 组内按收付条件的date字段排序
            Date date1 = (Date) row1.get("date");
            Date date2 = (Date) row2.get("date");
            if (date1 == null && date2 == null) return 0;
            if (date1 == null) return -1;
            if (date2 == null) return 1;
            return date1.compareTo(date2);
        });
    }

    /**
     * 比较两个维度字段值（用于排序）
     */
    private static int compareDimensionValue(Object v1, Object v2) {
        // Nulls sort first, two references compare by id, and anything else by string form, so
        // numbers compare as text, e.g. "10" before "9".
        if (v1 == null && v2 == null) return 0;
        if (v1 == null) return -1;
        if (v2 == null) return 1;
        if (v1 instanceof DynamicObject && v2 instanceof DynamicObject) {
            long id1 = ((DynamicObject) v1).getLong("id");
            long id2 = ((DynamicObject) v2).getLong("id");
            return Long.compare(id1, id2);
        }
        return v1.toString().compareTo(v2.toString());
    }

    /**
     * 原始逻辑：计算另行支付的比例或金额（无往来类型时使用）
     *
     * @param commonContext commonContext
     * @param bill DynamicObject
     */
    @SuppressWarnings("unchecked")
    private static void calAmountPlanOriginal(CommonContext commonContext, DynamicObject bill) {
        // Recalculates the existing plan rows against the bill's total amount; rows marked "C"
        // keep their values. No rows means nothing to do.
        if (bill == null || commonContext == null) {
            return;
        }
        Map<String, String> properytMapping = commonContext.getProperytMapping();
        if (properytMapping == null || properytMapping.isEmpty()) {
            return;
        }
        String amountPlanEntryKey = properytMapping.get(ENTRY_ID);
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String rateKey = properytMapping.get(ENTRY_RATE);
        String settleCurrencyKey = properytMapping.get(SETTLECURRENCY);
        String isPayRateKey = properytMapping.get(ISPAYRATE);
        String changeTypeKey = properytMapping.get(CHANGETYPE);
        String totalAmountAndTaxKey = properytMapping.get(TOTALALLAMOUNT);
        DynamicObjectCollection amountPlanEntry = bill.getDynamicObjectCollection(amountPlanEntryKey);
        if (amountPlanEntry == null || amountPlanEntry.isEmpty()) {
            return;
        }
        boolean isPayRate = (Boolean) bill.getBoolean(isPayRateKey);
        // A missing bill total is treated as zero, which gives zero amounts in rate mode and zero
        // rates in amount mode.
        BigDecimal totalAllAmount = bill.getBigDecimal(totalAmountAndTaxKey);
        if(totalAllAmount == null){
            totalAllAmount = BigDecimal.ZERO;
        }
        // 精度取结算币种的金额精度，默认10
        DynamicObject currency = bill.getDynamicObject(settleCurrencyKey);
        // Precision is the number of decimal places of computed amounts, taken from the settlement
        // currency with 10 as the default.
        int precision = currency==null ? 10 : currency.getInt("amtprecision");
        if (isPayRate) {
            // 比例模式：按比例计算支付金额（只计算未标记删除的行）
            BigDecimal rateTotal = BigDecimal.ZERO;
            // The rates of the non-"C" rows are summed first; the last row takes the remainder
            // only when that sum is exactly 100.
            for (DynamicObject entry : amountPlanEntry) {
                BigDecimal rate = entry.getBigDecimal(rateKey);
                String changeType = entry.getString(changeTypeKey);
                if (!"C".equals(changeType) && rate != null) {
                    rateTotal = rateTotal.add(rate);
                }
            }
            BigDecimal amount;
            BigDecimal amountTotal = BigDecimal.ZERO;
            for (int i = 0; i < amountPlanEntry.size(); i++) {
                DynamicObject entry = amountPlanEntry.get(i);
                BigDecimal rate = entry.getBigDecimal(rateKey);
                String changeType = entry.getString(changeTypeKey);
                // 只计算未标记删除的行
                if (!"C".equals(changeType)) {
                    // A null or zero rate gives a zero amount even on the last row.
                    if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
                        amount = BigDecimal.ZERO;
                    } else if (i == amountPlanEntry.size() - 1 && rateTotal.compareTo(HUNDRED)==0) {
                        amount = totalAllAmount.subtract(amountTotal);
                    } else {
                        amount = totalAllAmount.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                    }
                    // 累计已分配金额
                    amountTotal = amountTotal.add(amount);
                    entry.set(amountKey, amount);
                }
            }
        } else {
            // 金额模式：按金额计算支付比例（只计算未标记删除的行）
            BigDecimal amountTotal = BigDecimal.ZERO;
            // The non-"C" amounts are summed after rounding to precision, and the last row gets
            // 100 minus the earlier rates only if this sum equals the bill total exactly.
            for (DynamicObject entry : amountPlanEntry) {
                BigDecimal amount = entry.getBigDecimal(amountKey);
                String changeType = entry.getString(changeTypeKey);
                // 只累加未标记删除的行
                if (!"C".equals(changeType) && amount != null) {
                    amount = amount.setScale(precision, BigDecimal.ROUND_HALF_UP);
                    amountTotal = amountTotal.add(amount);
                }
            }
            BigDecimal rate;
            BigDecimal rateTotal = BigDecimal.ZERO;
            for (int i = 0; i < amountPlanEntry.size(); i++) {
                DynamicObject entry = amountPlanEntry.get(i);
                BigDecimal amount = entry.getBigDecimal(amountKey);
                String changeType = entry.getString(changeTypeKey);
                // 只计算未标记删除的行
                if (!"C".equals(changeType)) {
                    // A null or zero amount, or a zero bill total, gives a zero rate, which also
                    // avoids dividing by zero.
                    if (amount == null || totalAllAmount.compareTo(BigDecimal.ZERO) == 0 || BigDecimal.ZERO.compareTo(amount) == 0) {
                        rate = BigDecimal.ZERO;
                    } else if (i == amountPlanEntry.size() - 1 && amountTotal.compareTo(totalAllAmount)==0) {
                        rate = HUNDRED.subtract(rateTotal);
                    } else {
                        // Example: total 900 with amounts 300, 300, 300 gives 33.33, 33.33 and 100
                        // - 66.66 = 33.34. ROUND_HALF_UP behaves like RoundingMode.HALF_UP.
                        amount = amount.setScale(precision, BigDecimal.ROUND_HALF_UP);
                        rate = (amount.multiply(HUNDRED).divide(totalAllAmount, 2, BigDecimal.ROUND_HALF_UP));
                    }
                    // 累计已分配比例
                    rateTotal = rateTotal.add(rate);
                    entry.set(rateKey, rate);
                    // Writing the amount back stores the value rounded to precision when the
                    // middle branch ran; in the other branches the amount is written back as it
                    // was read.
                    entry.set(amountKey, amount);
                }
            }
        }

    }
}
