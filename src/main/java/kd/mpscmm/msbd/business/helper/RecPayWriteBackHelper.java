/*
 * Adds settlement amounts to one row of a bill's entry collection and spreads the same amount over
 * the rows of the sibling collection that share its receipt/payment dimension values, then saves
 * the changed bills. writeBackAndAllocate gathers the distinct main bill IDs, loads the bills in
 * batches and runs processParams on each batch. For each parameter, processParams resolves the
 * bill's dimension fields, picks a direction from the entry key, optionally adds the amount to the
 * triggering row (doWriteBack), and then hands it to doAllocate. Field names come from one
 * PlanEntryFields built from the entity's field mapping. Each changed field can be reported
 * through FlowRecordCallback, and one feature-usage record is sent when any bill changed.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.government.featureopration.FeatureOperationData;
import kd.bos.government.featureopration.FeatureOperationDataCollector;
import kd.bos.government.featureopration.KafkaCollectorImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.pojo.FlowRecord;

/**
 * Holds no instance state: all work is static, and the field mapping, dimension cache and callback
 * are passed along as arguments.
 */
public class RecPayWriteBackHelper {

    private static final Log logger = LogFactory.getLog(RecPayWriteBackHelper.class);

    /**
     * 物料明细分录标准字段：价税合计（行金额）
     */
    private static final String MAT_ENTRY_AMOUNT = "amountandtax";

    /** 核销参数键：主单ID */
    public static final String KEY_MAIN_BILL_ID = "mainbillid";

    /** 核销参数键：主单分录ID */
    public static final String KEY_MAIN_BILL_ENTRY_ID = "mainbillentryid";

    /** 核销参数键：核销金额 */
    public static final String KEY_AMOUNT = "amount";

    /** 核销参数键：场景标识 */
    public static final String KEY_SCENE = "scene";

    /** 核销参数键：结算组织ID */
    public static final String KEY_SETTLE_ORG_ID = "settleorgid";

    /** 零值常量 */
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /** 计算精度（小数位） */
    private static final int DEFAULT_SCALE = 10;

    /** 每批加载单据数 */
    private static final int MAX_LOAD_BATCH_SIZE = 2000;

    /**
     * Feature code sent with the usage record when at least one bill was changed.
     */
    private static final String REC_PAY_DIM_FEATURE_CODE = "FB-20260622-0055";

    /**
     * 批量核销回写与分摊（主入口）
     * <p>按主单ID分批加载单据，回写核销分录并按收付维度分摊到对应分录，变更过的单据按批保存。</p>
     * <p>第一步：未回写时，按入参金额回写核销分录行上的已结算（预付时另含已预结算）字段，正数加，负数减。</p>
     * <p>第二步：按收付维度匹配对应分录行，将金额分摊到匹配行的已收已付字段上。</p>
     * <p>回写和分摊的每一笔变化都通过回调记录流水。</p>
     *
     * @param entityNumber       实体编码
     * @param isPrePay           是否核销预付计划
     * @param writeBackEntryKey  核销回写的分录key
     * @param alreadyWrittenBack 是否已经回写（避免重复回写）
     * @param params             核销参数列表，每个元素包含：
     *                           {@link #KEY_MAIN_BILL_ID} 主单ID,
     *                           {@link #KEY_MAIN_BILL_ENTRY_ID} 主单分录ID,
     *                           {@link #KEY_AMOUNT} 核销金额,
     *                           {@link #KEY_SCENE} 场景标识,
     *                           {@link #KEY_SETTLE_ORG_ID} 结算组织ID
     * @param flowCallback       流水记录回调，可为空
     */
    public static void writeBackAndAllocate(String entityNumber,
                                             boolean isPrePay,
                                             String writeBackEntryKey,
                                             boolean alreadyWrittenBack,
                                             List<Map<String, Object>> params,
                                             FlowRecordCallback flowCallback) {
        logger.info("writeBackAndAllocate start entityNumber={},isPrePay={}, writeBackEntryKey={},alreadyWrittenBack={}",
                entityNumber, isPrePay, writeBackEntryKey, alreadyWrittenBack);
        // With no parameters, nothing is loaded, changed or saved.
        if (params == null || params.isEmpty()) {
            logger.info("writeBackAndAllocate 入参为空，entityNumber={}, writeBackEntryKey={}", entityNumber, writeBackEntryKey);
            return;
        }
        // Null means the entity has no field mapping, so no entry keys or field names can be
        // resolved.
        PlanEntryFields fields = PlanEntryFields.of(entityNumber);
        if (fields == null) {
            logger.info("writeBackAndAllocate PlanEntryFields解析失败，entityNumber={}", entityNumber);
            return;
        }
        // The set removes duplicates, so a bill named by several parameters is loaded once. Each
        // parameter is still applied separately, and its amounts add up on that bill.
        Set<Object> billIdSet = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            Object billId = param.get(KEY_MAIN_BILL_ID);
            if (billId != null) {
                billIdSet.add(billId);
            }
        }
        if (billIdSet.isEmpty()) {
            return;
        }
        // Shared by all batches and keyed by dimension ID, so each dimension's field lists are
        // fetched once per call. A null result is not stored by computeIfAbsent, so it is fetched
        // again the next time.
        Map<Long, Map<String, LinkedHashSet<String>>> dimensionFieldCache = new HashMap<>(4);
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

        List<Object> allIds = new ArrayList<>(billIdSet);
        int total = allIds.size();
        boolean isRecordFeature = false;
        for (int from = 0; from < total; from += MAX_LOAD_BATCH_SIZE) {
            int to = Math.min(from + MAX_LOAD_BATCH_SIZE, total);
            List<Object> batchIds = allIds.subList(from, to);

            Map<Object, DynamicObject> billMap = loadBills(dataEntityType, batchIds);

            // Every batch walks the whole parameter list. A parameter whose bill was not loaded in
            // this batch is skipped, so it takes effect only in the batch that holds its bill.
            Set<Object> dirtyBillIds = processParams(billMap, fields, isPrePay, writeBackEntryKey,
                    alreadyWrittenBack, params, dimensionFieldCache, flowCallback);

            if (!dirtyBillIds.isEmpty()) {
                isRecordFeature = true;
            }

            // Bills are saved at the end of each batch, so a failure in a later batch leaves the
            // earlier batches saved.
            batchUpdate(billMap, dirtyBillIds);
        }
        if (isRecordFeature) {
            // The description is the entity type's name, or the raw entity number when no metadata
            // was found.
            addServiceDataCollector(dataEntityType ==null?entityNumber: dataEntityType.getName());
        }
    }

    /**
     * 处理一批核销参数，执行分摊和回写
     */
    private static Set<Object> processParams(Map<Object, DynamicObject> billMap,
                                               PlanEntryFields fields,
                                               boolean isPrePay,
                                               String writeBackEntryKey,
                                               boolean alreadyWrittenBack,
                                               List<Map<String, Object>> params,
                                               Map<Long, Map<String, LinkedHashSet<String>>> dimensionFieldCache,
                                               FlowRecordCallback flowCallback) {
        Set<Object> dirtyBillIds = new HashSet<>();

        for (Map<String, Object> param : params) {
            Long mainBillId = getLong(param.get(KEY_MAIN_BILL_ID));
            Long mainBillEntryId = getLong(param.get(KEY_MAIN_BILL_ENTRY_ID));
            BigDecimal amount = getBigDecimal(param.get(KEY_AMOUNT));
            // A zero amount would change no row, so it is dropped along with parameters whose IDs
            // or amount cannot be parsed.
            if (mainBillId == null || mainBillEntryId == null
                    || amount == null || ZERO.compareTo(amount) == 0) {
                continue;
            }

            DynamicObject bill = billMap.get(mainBillId);
            if (bill == null) {
                continue;
            }

            // A scene that is missing or not a String is recorded as the empty string, and a
            // missing settlement org as 0.
            String scene = param.get(KEY_SCENE) instanceof String ? (String) param.get(KEY_SCENE) : "";
            Long settleOrgIdLong = getLong(param.get(KEY_SETTLE_ORG_ID));
            long settleOrgId = settleOrgIdLong == null ? 0L : settleOrgIdLong;

            // These checks come before the write-back, so a bill without a dimension, or whose
            // dimension has no field lists, gets neither the write-back nor the allocation.
            DynamicObject dimensionRef = bill.getDynamicObject(fields.dimensionField);
            if (dimensionRef == null) {
                continue;
            }
            Long recPayDimensionId = (Long) dimensionRef.getPkValue();
            if (recPayDimensionId == null || recPayDimensionId == 0) {
                continue;
            }

            Map<String, LinkedHashSet<String>> dimensionFields = dimensionFieldCache.computeIfAbsent(
                    recPayDimensionId, id -> invokeGetRecPayDimensionFields(fields.entityNumber, id));
            if (dimensionFields == null || dimensionFields.isEmpty()) {
                continue;
            }

            // The direction depends only on the entry key. An entry key that matches neither
            // mapped entry skips the parameter entirely.
            AllocateDirection direction = resolveDirection(writeBackEntryKey, fields);
            if (direction == AllocateDirection.UNKNOWN) {
                continue;
            }

            // When alreadyWrittenBack is true, only the allocation runs. Otherwise the bill is
            // marked dirty even if doWriteBack found no row with that ID.
            if (!alreadyWrittenBack) {
                doWriteBack(bill, writeBackEntryKey, mainBillEntryId, amount,
                        isPrePay, direction, fields, scene, settleOrgId, flowCallback);
                dirtyBillIds.add(mainBillId);
            }

            // doAllocate returns true once any counterpart row matched, even if every share was
            // zero, so the bill may be saved without field changes.
            boolean changed = doAllocate(bill, writeBackEntryKey, mainBillEntryId, amount,
                    isPrePay, direction, dimensionFields, fields, scene, settleOrgId, flowCallback);
            if (changed) {
                dirtyBillIds.add(mainBillId);
            }
        }
        return dirtyBillIds;
    }

    /**
     * Only bills that are present in this batch's map are saved, and they are saved in a single
     * update call.
     */
    private static void batchUpdate(Map<Object, DynamicObject> billMap, Set<Object> dirtyBillIds) {
        if (dirtyBillIds.isEmpty()) {
            return;
        }
        List<DynamicObject> dirtyBills = new ArrayList<>(dirtyBillIds.size());
        for (Object billId : dirtyBillIds) {
            DynamicObject bill = billMap.get(billId);
            if (bill != null) {
                dirtyBills.add(bill);
            }
        }
        SaveServiceHelper.update(dirtyBills.toArray(new DynamicObject[0]));
    }

    /**
     * A failure to record feature usage is only logged. The bills are already saved by then and
     * the call returns normally.
     */
    private static void addServiceDataCollector(String description) {
        try {
            FeatureOperationDataCollector featureCollector = new KafkaCollectorImpl();
            FeatureOperationData featureOperationData = new FeatureOperationData(REC_PAY_DIM_FEATURE_CODE, description);
            featureCollector.record(featureOperationData);
        } catch (Exception e) {
            logger.error("FeatureOperationDataCollector error", e);
        }
    }

    /**
     * Bills are keyed by their primary key value. IDs that load nothing are simply absent, and
     * processParams skips their parameters.
     */
    private static Map<Object, DynamicObject> loadBills(DynamicObjectType dataEntityType, List<Object> batchIds) {
        Map<Object, DynamicObject> billMap = new HashMap<>(batchIds.size());
        DynamicObject[] bills = BusinessDataServiceHelper.load(batchIds.toArray(), dataEntityType);
        if (bills != null) {
            for (DynamicObject bill : bills) {
                billMap.put(bill.getPkValue(), bill);
            }
        }
        return billMap;
    }

    private static Map<String, LinkedHashSet<String>> invokeGetRecPayDimensionFields(String entityNumber, Long recPayDimensionId) {
        return AmountPlanContextHelper.getFilteredDimensionFields(entityNumber, recPayDimensionId);
    }

    // ==================== 核心业务方法 ====================

    private static AllocateDirection resolveDirection(String writeBackEntryKey, PlanEntryFields fields) {
        if (writeBackEntryKey.equals(fields.planEntryKey)) {
            return AllocateDirection.PAY_PLAN_TO_MAT;
        }
        if (writeBackEntryKey.equals(fields.matEntryKey)) {
            return AllocateDirection.MAT_TO_PAY_PLAN;
        }
        return AllocateDirection.UNKNOWN;
    }

    /**
     * Finds the row whose primary key equals entryId and adds the signed amount to its paid field.
     * For example, paid 100 and amount -30 gives 70. It stops at the first matching row and does
     * nothing if no row matches.
     */
    private static void doWriteBack(DynamicObject bill,
                                     String entryKey,
                                     Long entryId,
                                     BigDecimal amount,
                                     boolean isPrePay,
                                     AllocateDirection direction,
                                     PlanEntryFields fields,
                                     String scene,
                                     long settleOrgId,
                                     FlowRecordCallback flowCallback) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
        if (entries == null) {
            return;
        }
        // A material-row write-back updates the material paid field, and a plan-row write-back
        // updates the plan paid field.
        String baseField = (direction == AllocateDirection.MAT_TO_PAY_PLAN) ? fields.matPaidAmount : fields.paidAmount;

        for (DynamicObject entry : entries) {
            Long rowId = (Long) entry.getPkValue();
            if (!entryId.equals(rowId)) {
                continue;
            }

            BigDecimal oldBase = getNotNullBD(entry.getBigDecimal(baseField));
            entry.set(baseField, oldBase.add(amount));

            // The pre-paid field is raised only for prepay write-backs on material rows, and it
            // gets a second flow record with the same amount.
            if (isPrePay && direction == AllocateDirection.MAT_TO_PAY_PLAN) {
                BigDecimal oldPre = getNotNullBD(entry.getBigDecimal(fields.matPrePaidAmount));
                entry.set(fields.matPrePaidAmount, oldPre.add(amount));
            }

            if (flowCallback != null) {
                long billId = (Long) bill.getPkValue();
                String billNumber = bill.getString("billno");
                int seq = entry.getInt("seq");
                flowCallback.record(new FlowRecord()
                        .setEntrySign(entryKey)
                        .setBillId(billId)
                        .setBillNumber(billNumber)
                        .setEntryId(rowId)
                        .setBillSeq(seq)
                        .setField(baseField)
                        .setFlow(amount)
                        .setSettleOrgId(settleOrgId)
                        .setScene(scene));
                if (isPrePay && direction == AllocateDirection.MAT_TO_PAY_PLAN) {
                    flowCallback.record(new FlowRecord()
                            .setEntrySign(entryKey)
                            .setBillId(billId)
                            .setBillNumber(billNumber)
                            .setEntryId(rowId)
                            .setBillSeq(seq)
                            .setField(fields.matPrePaidAmount)
                            .setFlow(amount)
                            .setSettleOrgId(settleOrgId)
                            .setScene(scene));
                }
            }
            break;
        }

    }

    private static boolean doAllocate(DynamicObject bill,
                                       String entryKey,
                                       Long entryId,
                                       BigDecimal amount,
                                       boolean isPrePay,
                                       AllocateDirection direction,
                                       Map<String, LinkedHashSet<String>> dimensionFields,
                                       PlanEntryFields fields,
                                       String scene,
                                       long settleOrgId,
                                       FlowRecordCallback flowCallback) {
        // UNKNOWN is filtered out in processParams, so the else branch handles only
        // PAY_PLAN_TO_MAT.
        if (direction == AllocateDirection.MAT_TO_PAY_PLAN) {
            return allocateMatToPayPlan(bill, entryKey, entryId, amount,
                    isPrePay, dimensionFields, fields, scene, settleOrgId, flowCallback);
        } else {
            return allocatePayPlanToMat(bill, entryKey, entryId, amount,
                    isPrePay, dimensionFields, fields, scene, settleOrgId, flowCallback);
        }
    }

    /**
     * Finds the triggering material row and collects the plan rows whose dimension values match
     * it. It orders them, then fills them one by one: each row takes at most its unpaid amount, or
     * at most its paid amount on a deduction. Returns false when nothing matches, and true
     * otherwise.
     */
    private static boolean allocateMatToPayPlan(DynamicObject bill,
                                                 String matEntryKey,
                                                 Long matEntryId,
                                                 BigDecimal totalAmount,
                                                 boolean isPrePay,
                                                 Map<String, LinkedHashSet<String>> dimensionFields,
                                                 PlanEntryFields fields,
                                                 String scene,
                                                 long settleOrgId,
                                                 FlowRecordCallback flowCallback) {
        DynamicObjectCollection matEntries = bill.getDynamicObjectCollection(matEntryKey);
        if (matEntries == null) {
            return false;
        }
        DynamicObject matEntry = null;
        for (DynamicObject entry : matEntries) {
            if (matEntryId.equals((Long) entry.getPkValue())) {
                matEntry = entry;
                break;
            }
        }
        if (matEntry == null) {
            return false;
        }

        String payPlanEntryKey = fields.planEntryKey;
        if (payPlanEntryKey == null) {
            return false;
        }

        DynamicObjectCollection payPlanEntries = bill.getDynamicObjectCollection(payPlanEntryKey);
        if (payPlanEntries == null || payPlanEntries.isEmpty()) {
            return false;
        }

        // 收集匹配的计划行（非预付核销时跳过预付计划行）
        List<DynamicObject> matchedRows = new ArrayList<>();
        for (DynamicObject planRow : payPlanEntries) {
            // Outside a prepay write-off, plan rows flagged as prepay are left out. A prepay
            // write-off considers every matched row.
            if (isPrePay || !planRow.getBoolean(fields.isPrePay)) {
                if (matchDimValues(matEntry, matEntryKey, planRow, payPlanEntryKey, dimensionFields)) {
                    matchedRows.add(planRow);
                }
            }
        }
        if (matchedRows.isEmpty()) {
            return false;
        }

        // 排序：预付核销时预付行优先，再按到期日升序（空日期排最后）
        if (isPrePay) {
            // reverseOrder on the Boolean flag puts prepay rows (true) ahead of other rows. Within
            // each group, rows go by due date, with missing dates last.
            matchedRows.sort(Comparator
                    .comparing((DynamicObject row) -> row.getBoolean(fields.isPrePay), Comparator.reverseOrder())
                    .thenComparing(row -> (Date) row.get(fields.dueDate), Comparator.nullsLast(Comparator.<Date>naturalOrder())));
        } else {
            matchedRows.sort(Comparator
                    .comparing((DynamicObject row) -> (Date) row.get(fields.dueDate),
                            Comparator.nullsLast(Comparator.<Date>naturalOrder())));
        }

        // 负数逆转时要反转排序顺序
        boolean isDeduction = totalAmount.compareTo(ZERO) < 0;
        // A deduction walks the same order backwards, so it is taken first from the rows that a
        // positive amount would fill last: undated rows first, and for prepay the non-prepay rows
        // first.
        if (isDeduction) {
            Collections.reverse(matchedRows);
        }

        BigDecimal remaining = totalAmount;
        long billId = (Long) bill.getPkValue();
        String billNumber = bill.getString("billno");

        for (int i = 0; i < matchedRows.size(); i++) {
            DynamicObject planRow = matchedRows.get(i);
            BigDecimal rowPaid = getNotNullBD(planRow.getBigDecimal(fields.paidAmount));

            BigDecimal allocated;
            // The last row takes all that remains, even past its plan amount or below a zero paid
            // amount. This keeps the sum of the shares equal to the input amount.
            if (i == matchedRows.size() - 1) {
                allocated = remaining;
            } else {
                if (isDeduction) {
                    // 负数：最多只减已付金额（不能让已付变成负数）
                    allocated = remaining.compareTo(rowPaid.negate()) >= 0 ? remaining : rowPaid.negate();
                } else {
                    // 正数：最多只能加到计划金额
                    BigDecimal rowAmount = getNotNullBD(planRow.getBigDecimal(fields.planAmount));
                    BigDecimal unpaid = rowAmount.subtract(rowPaid);
                    // With a plan amount of 100, paid 60 and remaining 70, the row takes 40 and 30
                    // carries on to the next row.
                    allocated = (unpaid.compareTo(remaining) <= 0) ? unpaid : remaining;
                }
            }

            // Zero shares leave the row untouched and produce no flow record.
            if (ZERO.compareTo(allocated) != 0) {
                planRow.set(fields.paidAmount, rowPaid.add(allocated));
                remaining = remaining.subtract(allocated);
                if (flowCallback != null) {
                    int seq = planRow.getInt("seq");
                    flowCallback.record(new FlowRecord()
                            .setEntrySign(payPlanEntryKey)
                            .setBillId(billId)
                            .setBillNumber(billNumber)
                            .setEntryId((Long) planRow.getPkValue())
                            .setBillSeq(seq)
                            .setField(fields.paidAmount)
                            .setFlow(allocated)
                            .setSettleOrgId(settleOrgId)
                            .setScene(scene));
                }
            }
            // Stops once everything is placed, so the later rows are neither read nor changed.
            if (ZERO.compareTo(remaining) == 0) {
                break;
            }
        }

        return true;
    }

    /**
     * Finds the triggering plan row and collects the material rows whose dimension values match
     * it. The amount is split across them in proportion to each row's tax-inclusive line amount,
     * and the last row takes the remainder. Prepay flags on material rows are not checked here.
     */
    private static boolean allocatePayPlanToMat(DynamicObject bill,
                                                  String payPlanEntryKey,
                                                  Long payPlanEntryId,
                                                  BigDecimal totalAmount,
                                                  boolean isPrePay,
                                                  Map<String, LinkedHashSet<String>> dimensionFields,
                                                  PlanEntryFields fields,
                                                  String scene,
                                                  long settleOrgId,
                                                  FlowRecordCallback flowCallback) {
        // 找到触发的计划分录行
        DynamicObjectCollection payPlanEntries = bill.getDynamicObjectCollection(payPlanEntryKey);
        if (payPlanEntries == null) {
            return false;
        }
        DynamicObject payPlanEntry = null;
        for (DynamicObject entry : payPlanEntries) {
            if (payPlanEntryId.equals((Long) entry.getPkValue())) {
                payPlanEntry = entry;
                break;
            }
        }
        if (payPlanEntry == null) {
            return false;
        }

        String matEntryKey = fields.matEntryKey;
        if (matEntryKey == null) {
            return false;
        }

        DynamicObjectCollection matEntries = bill.getDynamicObjectCollection(matEntryKey);
        if (matEntries == null || matEntries.isEmpty()) {
            return false;
        }

        // 收集匹配的物料行
        List<DynamicObject> matchedRows = new ArrayList<>();
        for (DynamicObject matRow : matEntries) {
            if (matchDimValues(payPlanEntry, payPlanEntryKey, matRow, matEntryKey, dimensionFields)) {
                matchedRows.add(matRow);
            }
        }
        if (matchedRows.isEmpty()) {
            return false;
        }

        // 按价税合计比例摊回（包括负数）
        BigDecimal totalMatAmount = ZERO;
        // Negative or missing line amounts count as written (missing as zero), so the weights can
        // sum to zero or below.
        for (DynamicObject row : matchedRows) {
            totalMatAmount = totalMatAmount.add(getNotNullBD(row.getBigDecimal(MAT_ENTRY_AMOUNT)));
        }

        BigDecimal remaining = totalAmount;
        long billId = (Long) bill.getPkValue();
        String billNumber = bill.getString("billno");

        for (int i = 0; i < matchedRows.size(); i++) {
            DynamicObject matRow = matchedRows.get(i);
            BigDecimal rowAmount = getNotNullBD(matRow.getBigDecimal(MAT_ENTRY_AMOUNT));

            BigDecimal allocated;
            if (i == matchedRows.size() - 1) {
                allocated = remaining;
            } else if (ZERO.compareTo(totalMatAmount) == 0) {
                allocated = ZERO;
            } else {
                // 按比例分摊：totalAmount（可正可负）× rowAmount ÷ totalMatAmount
                allocated = totalAmount.multiply(rowAmount).divide(totalMatAmount, DEFAULT_SCALE, RoundingMode.HALF_UP);
            }

            if (ZERO.compareTo(allocated) != 0) {
                BigDecimal oldPaid = getNotNullBD(matRow.getBigDecimal(fields.matPaidAmount));
                matRow.set(fields.matPaidAmount, oldPaid.add(allocated));
                remaining = remaining.subtract(allocated);

                if (flowCallback != null) {
                    int seq = matRow.getInt("seq");
                    flowCallback.record(new FlowRecord()
                            .setEntrySign(matEntryKey)
                            .setBillId(billId)
                            .setBillNumber(billNumber)
                            .setEntryId((Long) matRow.getPkValue())
                            .setBillSeq(seq)
                            .setField(fields.matPaidAmount)
                            .setFlow(allocated)
                            .setSettleOrgId(settleOrgId)
                            .setScene(scene));
                }
                // For prepay, the same share is also added to the material pre-paid field, with
                // its own flow record.
                if (isPrePay) {
                    BigDecimal oldPrePaid = getNotNullBD(matRow.getBigDecimal(fields.matPrePaidAmount));
                    matRow.set(fields.matPrePaidAmount, oldPrePaid.add(allocated));
                    if (flowCallback != null) {
                        int seq = matRow.getInt("seq");
                        flowCallback.record(new FlowRecord()
                                .setEntrySign(matEntryKey)
                                .setBillId(billId)
                                .setBillNumber(billNumber)
                                .setEntryId((Long) matRow.getPkValue())
                                .setBillSeq(seq)
                                .setField(fields.matPrePaidAmount)
                                .setFlow(allocated)
                                .setSettleOrgId(settleOrgId)
                                .setScene(scene));
                    }
                }
            }
        }

        return true;
    }

    /**
     * 维度字段值匹配（两侧维度字段按顺序逐一比较）
     */
    private static boolean matchDimValues(DynamicObject entryA, String entryKeyA,
                                           DynamicObject entryB, String entryKeyB,
                                           Map<String, LinkedHashSet<String>> dimensionFields) {
        // Each side's paths come from the dimension map under its own entry key. They are compared
        // by position, so the i-th path of A pairs with the i-th path of B in LinkedHashSet
        // insertion order. A missing list or a different count means no match.
        LinkedHashSet<String> pathsA = dimensionFields.get(entryKeyA);
        LinkedHashSet<String> pathsB = dimensionFields.get(entryKeyB);
        if (pathsA == null || pathsB == null || pathsA.size() != pathsB.size()) {
            return false;
        }

        List<String> fieldsA = new ArrayList<>(pathsA);
        List<String> fieldsB = new ArrayList<>(pathsB);
        for (int i = 0; i < fieldsA.size(); i++) {
            String nameA = stripEntryPrefix(fieldsA.get(i));
            String nameB = stripEntryPrefix(fieldsB.get(i));
            if (!objectEquals(entryA.get(nameA), entryB.get(nameB))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops everything up to the first dot, so "a.b" becomes "b" and "a.b.c" becomes "b.c". A path
     * without a dot is returned unchanged.
     */
    private static String stripEntryPrefix(String fieldPath) {
        int dot = fieldPath.indexOf('.');
        return dot >= 0 ? fieldPath.substring(dot + 1) : fieldPath;
    }

    // ==================== 工具方法 ====================

    private static Long getLong(Object val) {
        if (val == null) return null;
        if (val instanceof Long) return (Long) val;
        if (val instanceof Number) return ((Number) val).longValue();
        try {
            return Long.valueOf(val.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Numbers go through toString, so a Double 0.1 becomes 0.1 rather than its binary expansion.
     * Text that cannot be parsed gives null.
     */
    private static BigDecimal getBigDecimal(Object val) {
        if (val == null) return null;
        if (val instanceof BigDecimal) return (BigDecimal) val;
        if (val instanceof Number) return new BigDecimal(val.toString());
        try {
            return new BigDecimal(val.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static BigDecimal getNotNullBD(BigDecimal val) {
        return val == null ? ZERO : val;
    }

    /**
     * Referenced objects are equal when their primary keys are equal. Two references with null
     * keys match only if they are the same instance.
     */
    private static boolean objectEquals(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pkA = ((DynamicObject) a).getPkValue();
            Object pkB = ((DynamicObject) b).getPkValue();
            return pkA != null && pkA.equals(pkB);
        }
        return a.equals(b);
    }

    // ==================== 内部类 ====================

    /** 分摊方向 */
    private enum AllocateDirection {
        MAT_TO_PAY_PLAN,   // 物料明细分录回写，分摊到收付计划分录
        PAY_PLAN_TO_MAT,   // 收付计划分录回写，分摊到物料明细分录
        UNKNOWN
    }

    /** 流水记录回调接口 */
    @FunctionalInterface
    public interface FlowRecordCallback {
        void record(FlowRecord flowRecord);
    }

    /** 计划分录字段名（按实体字段映射解析） */
    private static class PlanEntryFields {
        final String entityNumber;
        final String planEntryKey;
        final String isPrePay;
        final String planAmount;
        final String paidAmount;
        final String dueDate;
        final String dimensionField;
        final String matEntryKey;
        final String matPaidAmount;
        final String matPrePaidAmount;

        private PlanEntryFields(String entityNumber, String planEntryKey, String isPrePay,
                                 String planAmount, String paidAmount, String dueDate,
                                 String dimensionField,
                                 String matEntryKey, String matPaidAmount, String matPrePaidAmount) {
            this.entityNumber = entityNumber;
            this.planEntryKey = planEntryKey;
            this.isPrePay = isPrePay;
            this.planAmount = planAmount;
            this.paidAmount = paidAmount;
            this.dueDate = dueDate;
            this.dimensionField = dimensionField;
            this.matEntryKey = matEntryKey;
            this.matPaidAmount = matPaidAmount;
            this.matPrePaidAmount = matPrePaidAmount;
        }

        /**
         * Returns null only when the entity's field mapping is empty. Otherwise each field takes
         * the mapped value for its fixed key.
         */
        private static PlanEntryFields of(String entityNumber) {
            Map<String, String> mapping = AmountPlanContextHelper.getFieldMapping(entityNumber);
            if (mapping.isEmpty()) {
                return null;
            }
            return new PlanEntryFields(
                    entityNumber,
                    mapping.get("entrynum"),
                    mapping.get("isprepay"),
                    mapping.get("amount"),
                    mapping.get("paidamount"),
                    mapping.get("amountdate"),
                    mapping.get("recpaydimension"),
                    mapping.get("detailentryid"),
                    mapping.get("matpaidamount"),
                    mapping.get("matprepaidamount")
            );
        }
    }
}
