/*
 * Checks, for each bill whose organization has the amount-plan check parameter switched on, that
 * its receipt or payment plan entries agree with the bill, and reports mismatches as errors. Entry
 * names, field names, the plan type and the parameter source all come from the validation
 * configuration map. preparePropertys asks for these fields plus the dimension and mapping fields,
 * and validate then reads them from the loaded bills. validate looks up the parameter for all
 * organizations in one batch, compares the plan total with the bill total, and for four known plan
 * types calls validateDimensionPlan. Plan rows whose change type is "C" are left out of every sum.
 */
package kd.mpscmm.msbd.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收付款计划金额校验
 */
@SdkDeprecated
public class AmountPlanValidator extends AbstractValidator {

    /**
     * Keys into the validation configuration map. The values under them are field or entry names,
     * except APP_ID and VIEW_TYPE, which locate the system parameter, and PLANTYPE, which chooses
     * the checks and the message wording.
     */
    private static final String APP_ID = "appid";
    private static final String VIEW_TYPE = "viewtype";
    private static final String ENTRY_ID = "entrynum";
    private static final String ENTRY_AMOUNT = "amount";
    private static final String CHANGETYPE = "changetype";
    private static final String TOTALALLAMOUNT = "totalallamount";
    /**
     * Name of the per-organization system parameter that switches the check on.
     */
    private static final String FAMOUNTPLANCHECK = "famountplancheck";
    private static final String PLANTYPE = "plantype";
    /**
     * Target for each dimension combination's rate sum. compareTo ignores scale, so 100.00 also
     * matches.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // The base set may be null, so a fresh set is used instead.
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }

        Map<String, Object> validation = this.getValidation();
        // Without configuration no field names are known. validate also returns early in this
        // case.
        if (validation == null || validation.isEmpty()) {
            return preparePropertys;
        }
        String entryNum = String.valueOf(validation.get(ENTRY_ID));
        String amountKey = String.valueOf(validation.get(ENTRY_AMOUNT));
        String changeTypeKey = String.valueOf(validation.get(CHANGETYPE));
        String totalAllAmountKey = String.valueOf(validation.get(TOTALALLAMOUNT));

        preparePropertys.add("org");
        preparePropertys.add(entryNum);
        preparePropertys.add(amountKey);
        preparePropertys.add(changeTypeKey);
        preparePropertys.add(totalAllAmountKey);

        // 使用所有可能的维度字段路径，不依赖具体维度ID
        String entityNumber = this.getValidateContext().getEntityNumber();
        // Every possible dimension path is requested because validateDimensionPlan reads the
        // chosen dimension from the loaded entity, after loading has happened.
        preparePropertys.addAll(AmountPlanContextHelper.getAllPossibleDimFieldPaths(entityNumber));

        // 收款计划、付款计划的属性，包含计划和实绩的属性
        Map<String, String> fieldMapping = AmountPlanContextHelper.getFieldMapping(entityNumber);
        // Returning here still keeps the base and dimension fields already added.
        if (fieldMapping == null || fieldMapping.isEmpty()) {
            return preparePropertys;
        }
        // Detail entry, detail amount, dimension and rate fields for the per-dimension checks.
        preparePropertys.add(fieldMapping.get("detailentryid"));
        preparePropertys.add(fieldMapping.get("detailamount"));
        preparePropertys.add(fieldMapping.get("recpaydimension"));
        preparePropertys.add(fieldMapping.get("rate"));
        return preparePropertys;
    }

    @Override
    public void validate() {

        Map<String, Object> map = this.getValidation();
        // With no configuration map, nothing is validated.
        if (map == null || map.isEmpty()) {
            return;
        }
        String appId = String.valueOf(map.get(APP_ID));
        String viewType = String.valueOf(map.get(VIEW_TYPE));
        String entryNumKey = String.valueOf(map.get(ENTRY_ID));
        String amountKey = String.valueOf(map.get(ENTRY_AMOUNT));
        String changeTypeKey = String.valueOf(map.get(CHANGETYPE));
        String totalAllAmountKey = String.valueOf(map.get(TOTALALLAMOUNT));
        String planType = String.valueOf(map.get(PLANTYPE));

        //计划组织批量查询参数
        Map<Long, Boolean> appParam = batchGetAppParam(dataEntities, appId, viewType);
        // The map is empty when no bill has an organization or the parameter lookup returns
        // nothing. In that case no bill is checked.
        if (appParam == null || appParam.isEmpty()) {
            return;
        }
        //校验逻辑
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject entity = extend.getDataEntity();
            DynamicObject org = entity.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            // Organizations whose flag is false or absent from the parameter map are not checked.
            Boolean isCheckAmountPlan = appParam.get((Long) org.getPkValue());
            if (isCheckAmountPlan == null || !isCheckAmountPlan) {
                continue;
            }

            //目标实体是否存在收款计划
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection(entryNumKey);
            // A bill without plan rows skips both the total check and the dimension checks.
            if (entrys == null || entrys.size() == 0) {
                continue;
            }
            //获取总价税合计和收款的金额合计的差异
            BigDecimal totalAllAmount = entity.getBigDecimal(totalAllAmountKey);
            BigDecimal totalPlanAmount = BigDecimal.ZERO;
            // count tracks rows with change type "C". These rows add nothing to totalPlanAmount.
            int count = 0;
            for (DynamicObject entry : entrys) {
                String changeType = entry.getString(changeTypeKey);
                if(changeType != null && "C".equals(changeType)){
                    count++;
                    continue;
                }
                BigDecimal planAmount = entry.getBigDecimal(amountKey);
                totalPlanAmount = totalPlanAmount
                        .add(planAmount == null ? BigDecimal.ZERO : planAmount);
            }
            // An error needs a non-null bill total, a differing sum and at least one row not
            // marked "C". Example: total 1000, rows 600 and 300 plus a "C" row of 100 gives 900 ≠
            // 1000 with count 1 of 3, so an error is raised. If every row is "C", no error is
            // raised.
            if (totalAllAmount != null && totalPlanAmount.compareTo(totalAllAmount) != 0
                    && count != entrys.size()) {
                // salconm and sales use the receipt wording, purconm and purchase the payment
                // wording. Any other plan type gets no message here.
                if("salconm".equals(planType)){
                    this.addMessage(extend,ResManager.loadKDString("收款计划的收款金额合计与单据的总价税合计一致才能通过，请修改后重试。",
                            "AmountPlanValidator_1", "mpscmm-msbd-common",  new Object[0]), ErrorLevel.Error);
                }else if("purconm".equals(planType)){
                    this.addMessage(extend,ResManager.loadKDString("付款计划的付款金额合计与单据的总价税合计一致才能通过，请修改后重试。",
                            "AmountPlanValidator_0", "mpscmm-msbd-common",  new Object[0]), ErrorLevel.Error);
                }else if("sales".equals(planType)){
                    this.addMessage(extend,ResManager.loadKDString("收款计划的收款金额合计与单据的总价税合计一致才能通过，请修改后重试。",
                            "AmountPlanValidator_1", "mpscmm-msbd-common",  new Object[0]), ErrorLevel.Error);
                }else if("purchase".equals(planType)){
                    this.addMessage(extend,ResManager.loadKDString("付款计划的付款金额合计与单据的总价税合计一致才能通过，请修改后重试。",
                            "AmountPlanValidator_0", "mpscmm-msbd-common",  new Object[0]), ErrorLevel.Error);
                }
            }

            // 按收付款维度逐维度校验计划、实绩
            if("purchase".equals(planType) || "purconm".equals(planType)
                    || "salconm".equals(planType) || "sales".equals(planType)){
                validateDimensionPlan(extend, entity, entryNumKey, amountKey, changeTypeKey);
            }
        }
    }

    /**
     * 逐维度校验计划（收款计划/付款计划）与实绩（销售单/采购单）的比例和金额一致性
     */
    private void validateDimensionPlan(ExtendedDataEntity extend, DynamicObject entity,
                                       String entryNumKey, String amountKey, String changeTypeKey) {

        // The entity type name is the key for every AmountPlanContextHelper lookup below.
        String entityName = entity.getDataEntityType().getName();

        // 未配置收付费维度时不校验
        if (!AmountPlanContextHelper.hasDimensionConfigured(entityName, entity)) {
            return;
        }

        Long dimensionId = AmountPlanContextHelper.extractDimensionId(entityName, entity);
        // A null or zero id means no dimension is chosen, so there is nothing to group by.
        if (dimensionId == null || dimensionId == 0L) {
            return;
        }

        // 按计划分录筛选出的维度字段路径
        Map<String, LinkedHashSet<String>> dimensionFields =
                AmountPlanContextHelper.getFilteredDimensionFields(entityName, dimensionId);
        if (dimensionFields == null || dimensionFields.isEmpty()) {
            return;
        }

        // The plan side is found by its entry key. The detail side is the first other key in the
        // map's iteration order, and any further keys are ignored.
        String planEntryKey = AmountPlanContextHelper.getPlanEntryKey(entityName);
        LinkedHashSet<String> planDimFields = dimensionFields.get(planEntryKey);
        String detailEntryKey = null;
        LinkedHashSet<String> detailDimFields = null;
        for (Map.Entry<String, LinkedHashSet<String>> entry : dimensionFields.entrySet()) {
            if (!planEntryKey.equals(entry.getKey())) {
                detailEntryKey = entry.getKey();
                detailDimFields = entry.getValue();
                break;
            }
        }

        // Both sides need at least one dimension field. Otherwise no per-dimension check is made.
        if (planDimFields == null || planDimFields.isEmpty() || detailDimFields == null || detailDimFields.isEmpty()
                || detailEntryKey == null) {
            return;
        }

        CommonContext context = AmountPlanContextHelper.getContext(entityName);
        if (context == null) {
            return;
        }
        // The rate and detail amount field names come from the context's property mapping, not
        // from the validation configuration.
        String rateKey = context.getProperytMapping().get("rate");
        String detailAmountField = context.getProperytMapping().get("detailamount");

        // 去除分录标识前缀，得到纯字段名列表用于 buildDimKey
        List<String> planDimFieldNames = extractDimFieldNames(planDimFields);
        List<String> detailDimFieldNames = extractDimFieldNames(detailDimFields);

        // 计算明细（实绩）维度组合金额合计 —— 已去除变更行
        DynamicObjectCollection detailEntries = entity.getDynamicObjectCollection(detailEntryKey);
        // The map keeps insertion order, so dimension combinations are visited in first-seen row
        // order.
        Map<String, BigDecimal> detailAmountByDim = new LinkedHashMap<>(
                detailEntries != null ? detailEntries.size() : 4);
        if (detailEntries != null) {
            for (DynamicObject de : detailEntries) {
                // Detail rows use their own change-type field, so the plan's changeTypeKey cannot
                // be reused here.
                String detailChangeType = getDetailEntryChangeType(de, entityName);
                if ("C".equals(detailChangeType)) {
                    continue;
                }
                String dimKey = buildDimKey(de, detailDimFieldNames);
                BigDecimal amt = de.getBigDecimal(detailAmountField);
                // Amounts are summed per dimension key, and a null amount counts as zero.
                detailAmountByDim.merge(dimKey, amt == null ? BigDecimal.ZERO : amt, BigDecimal::add);
            }
        }
        // 移除全零维度组合，避免计划侧已剔除但明细侧仍存在零组合时集合比较误判不一致
        detailAmountByDim.entrySet().removeIf(e -> BigDecimal.ZERO.compareTo(e.getValue()) == 0);

        // 计算计划分录维度组合 收款比例/付款比例/金额 合计 —— 已去除变更行
        DynamicObjectCollection planEntries = entity.getDynamicObjectCollection(entryNumKey);
        // Plan combinations are not pruned of zeros. A plan combination with zero amount therefore
        // still takes part in the key-set comparison below.
        Map<String, BigDecimal> planRateByDim = new LinkedHashMap<>();
        Map<String, BigDecimal> planAmountByDim = new LinkedHashMap<>();
        if (planEntries != null) {
            for (DynamicObject pe : planEntries) {
                String changeType = pe.getString(changeTypeKey);
                if ("C".equals(changeType)) {
                    continue;
                }
                String dimKey = buildDimKey(pe, planDimFieldNames);
                BigDecimal rate = pe.getBigDecimal(rateKey);
                BigDecimal amt = pe.getBigDecimal(amountKey);
                planRateByDim.merge(dimKey, rate == null ? BigDecimal.ZERO : rate, BigDecimal::add);
                planAmountByDim.merge(dimKey, amt == null ? BigDecimal.ZERO : amt, BigDecimal::add);
            }
        }

        // 获取计划类型
        Map<String, Object> map = this.getValidation();
        // Here every plan type other than purchase or purconm gets the receipt wording.
        String planType = String.valueOf(map.get(PLANTYPE));

        // 校验一：各维度组合的比例之和须等于 100%
        for (Map.Entry<String, BigDecimal> entry : planRateByDim.entrySet()) {
            if (HUNDRED.compareTo(entry.getValue()) == 0) {
                continue;
            }
            if("purchase".equals(planType) || "purconm".equals(planType)){
                this.addMessage(extend, ResManager.loadKDString(
                        "付款计划按付款维度分组后，存在付款维度组合的付款比例合计不等于100%，请修改后重试。",
                        "AmountPlanValidator_2",
                        "mpscmm-msbd-common", new Object[0]), ErrorLevel.Error);
            }else {
                this.addMessage(extend, ResManager.loadKDString(
                        "收款计划按收款维度分组后，存在收款维度组合的收款比例合计不等于100%，请修改后重试。",
                        "AmountPlanValidator_5",
                        "mpscmm-msbd-common", new Object[0]), ErrorLevel.Error);
            }
            break;
        }

        // 校验二：所有维度计划金额合计 = 对应计划维度下所有明细金额合计
        for (Map.Entry<String, BigDecimal> entry : planAmountByDim.entrySet()) {
            // A plan combination with no detail rows compares against zero. For example, a plan of
            // 500 against no rows gives 500 ≠ 0, which is an error. Only the first mismatch is
            // reported.
            BigDecimal detailAmt = detailAmountByDim.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            if (entry.getValue().compareTo(detailAmt) == 0) {
                continue;
            }
            if("purchase".equals(planType) || "purconm".equals(planType)){
                this.addMessage(extend, ResManager.loadKDString(
                        "付款计划按付款维度分组后，存在付款维度组合的付款金额合计与物料明细同维度的金额合计不一致，请修改后重试。",
                        "AmountPlanValidator_3",
                        "mpscmm-msbd-common", new Object[0]), ErrorLevel.Error);
            }else {
                this.addMessage(extend, ResManager.loadKDString(
                        "收款计划按收款维度分组后，存在收款维度组合的收款金额合计与物料明细同维度的金额合计不一致，请修改后重试。",
                        "AmountPlanValidator_6",
                        "mpscmm-msbd-common", new Object[0]), ErrorLevel.Error);
            }
            break;
        }

        // 校验三：计划中不存在与明细维度组合无对应的条目，明细中也不存在计划缺失的组合
        Set<String> detailDimKeys = detailAmountByDim.keySet();
        Set<String> planDimKeys = planAmountByDim.keySet();
        if (!detailDimKeys.equals(planDimKeys)) {
            if("purchase".equals(planType) || "purconm".equals(planType)){
                this.addMessage(extend, ResManager.loadKDString(
                        "物料明细行的付款维度组合与付款计划行的付款维度组合不一致，请修改后重试。",
                        "AmountPlanValidator_4",
                        "mpscmm-msbd-common", new Object[0]), ErrorLevel.Error);
            }else {
                this.addMessage(extend, ResManager.loadKDString(
                        "物料明细行的收款维度组合与收款计划行的收款维度组合不一致，请修改后重试。",
                        "AmountPlanValidator_7",
                        "mpscmm-msbd-common", new Object[0]), ErrorLevel.Error);
            }
        }
    }

    /**
     * 用拼接的字段值生成维度组合唯一标识
     */
    private String buildDimKey(DynamicObject entry, List<String> dimFieldNames) {
        // Each field's value is appended in list order, followed by "|". A referenced object
        // contributes its id, any other value its string form (null gives "null"). Example: an id
        // 10 and the text X give "10|X|". Plan and detail keys match only when their field lists
        // yield the same values in the same order.
        StringBuilder sb = new StringBuilder();
        for (String fieldName : dimFieldNames) {
            Object value = entry.get(fieldName);
            if (value instanceof DynamicObject) {
                sb.append(((DynamicObject) value).getLong("id"));
            } else {
                sb.append(value);
            }
            sb.append("|");
        }
        return sb.toString();
    }

    /**
     * 从维度字段路径集合中提取字段名（去除分录标识前缀）
     */
    private List<String> extractDimFieldNames(LinkedHashSet<String> fieldPaths) {
        List<String> names = new ArrayList<>();
        for (String path : fieldPaths) {
            // Only the text after the first dot is kept, so "entry.f" becomes "f". A path with no
            // dot, or a leading dot, is kept whole.
            int dot = path.indexOf('.');
            names.add(dot > 0 ? path.substring(dot + 1) : path);
        }
        return names;
    }

    /**
     * 获取明细分录的变更类型
     */
    private String getDetailEntryChangeType(DynamicObject detailEntry, String entityName) {
        // For bills that are not change bills, every detail row counts, because null never equals
        // "C".
        if (!MetadataUtils.isChangeBill(entityName)) {
            return null;
        }
        // 合同变更单的明细行变更类型字段名为 billentrychangetype，其他变更单为 entrychangetype
        if (entityName.contains("conm_") && detailEntry.containsProperty("billentrychangetype")) {
            return detailEntry.getString("billentrychangetype");
        }
        if (detailEntry.containsProperty("entrychangetype")) {
            return detailEntry.getString("entrychangetype");
        }
        // A change bill without either field also counts all its detail rows.
        return null;
    }

    /**
     * 按组织批量查询是否校验收付款计划的参数
     */
    private Map<Long, Boolean> batchGetAppParam(ExtendedDataEntity[] dataEntities, final String appId, final String viewType) {

        // Each organization is collected once, however many bills share it.
        HashSet<Long> orgIdSet = new HashSet<>(10);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject org = (DynamicObject) bill.get("org");
            if (org != null) {
                orgIdSet.add((Long) org.getPkValue());
            }
        }
        List<Long> orgList = new ArrayList<>(orgIdSet);
        // One parameter lookup covers all organizations in the batch.
        Map<String, Object> parameterMap = SysParamHelper.batchGetSysParam(appId, viewType, orgList, FAMOUNTPLANCHECK);
        Map<Long, Boolean> orgAndControlPlanFlag = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : parameterMap.entrySet()) {
            // Keys are parsed as organization ids. A null value is read as false, which turns the
            // check off.
            long orgId = Long.parseLong(entry.getKey());
            Boolean value = entry.getValue() == null ? Boolean.FALSE : (Boolean) entry.getValue();
            orgAndControlPlanFlag.put(orgId, value);
        }
        return orgAndControlPlanFlag;
    }
}
