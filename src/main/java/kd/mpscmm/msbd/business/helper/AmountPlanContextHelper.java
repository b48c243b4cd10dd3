/*
 * Maps receivable and payable plan settings for purchase, sales, outsourced and subcontract orders
 * and contracts, and shows or hides the plan-tab columns according to the bill's dimension.
 * getContext asks getFieldMapping for a fresh map from one of the build*Mapping methods and loads
 * it into the context returned by CommonContext.get(). syncPlanColVisibility reads the dimension
 * through extractDimensionId and toggles the material amount columns. It then calls
 * getFilteredDimensionFields, which queries a remote service and keeps only dimensions shared by
 * every entry, and passes the result to applyDimColVisibility. The lookup maps are filled once in
 * static blocks, and the methods here only read them.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;

/**
 * 收付款计划上下文辅助类 管理采购、销售、委外订单和合同的收付款计划上下文构建。
 * <p>
 * 核心功能：
 * <ul>
 *   <li>单据/合同实体字段映射配置</li>
 *   <li>收付款计划上下文构建</li>
 *   <li>金额列根据维度配置控制可见性</li>
 *   <li>从业务数据中提取维度ID</li>
 *   <li>根据维度ID获取动态维度字段</li>
 * </ul>
 *
 * 使用前提：
 * <ul>
 *   <li>适合需要构建收付款计划上下文的采购订单、销售订单、合同等单据</li>
 *   <li>依赖动态维度配置服务（RecPayDimensionService）</li>
 * </ul>
 *
 * @see CommonContext
 */
public class AmountPlanContextHelper {

    /**
     * Used only when the remote dimension lookup in getFilteredDimensionFields throws.
     */
    private static final Log logger = LogFactory.getLog(AmountPlanContextHelper.class);

    // ==================== 实体标识常量 ====================
    // 所有常量均为单据/合同实体名称

    /** 采购订单实体标识 */
    private static final String ENTITY_PUR_ORDER = "pm_purorderbill";

    /** 采购合同实体标识 */
    private static final String ENTITY_PUR_CONTRACT = "conm_purcontract";

    /** 销售订单实体标识 */
    private static final String ENTITY_SAL_ORDER = "sm_salorder";

    /** 销售合同实体标识 */
    public static final String ENTITY_SAL_CONTRACT = "conm_salcontract";

    /** 委外采购订单实体标识 */
    private static final String ENTITY_XPUR_ORDER = "pm_xspurorderbill";

    /** 委外采购订单历史实体标识 */
    private static final String ENTITY_XPUR_ORDER_HIS = "pm_xpurorderbill";

    /** 委外采购合同实体标识 */
    private static final String ENTITY_XPUR_CONTRACT = "conm_xpurcontract";

    /** 委外销售订单实体标识 */
    private static final String ENTITY_XSAL_ORDER = "sm_xssalorder";

    /** 委外销售订单历史实体标识 */
    private static final String ENTITY_XSAL_ORDER_HIS = "sm_xsalorder";

    /** 委外销售合同实体标识 */
    public static final String ENTITY_XSAL_CONTRACT = "conm_xsalcontract";

    /** 委外加工采购单实体标识 */
    private static final String ENTITY_SCPO = "sctm_scpo";

    /** 委外加工采购单（sctm_xscpo）实体标识 */
    private static final String ENTITY_XSCPO = "sctm_xscpo";

    // ==================== plantype 常量 ====================

    /** 采购类型计划类型值 */
    private static final String PLANTYPE_PURCHASE = "purchase";

    /** 采购合同类型计划类型值 */
    private static final String PLANTYPE_PURCONM = "purconm";

    /** 销售类型计划类型值 */
    private static final String PLANTYPE_SALES = "sales";

    /** 销售合同类型计划类型值 */
    private static final String PLANTYPE_SALCONM = "salconm";

    // ==================== appid 常量 ====================

    /** 采购订单模块标识 */
    private static final String APPID_PUR_ORDER = "/JJVO8XV9MVB";

    /** 采购合同模块标识 */
    private static final String APPID_PUR_CONTRACT = "04FF=O0EMI=4";

    /** 销售订单模块标识 */
    private static final String APPID_SAL_ORDER = "/JJVQ13HQZAJ";

    /** 销售合同模块标识 */
    private static final String APPID_SAL_CONTRACT = "04FF=O0EMI=4";

    /** 委外加工采购单模块标识 */
    private static final String APPID_SCPO = "2FMGQ3DIDO+T";

    // ==================== plan entry key 映射 ====================

    /** 实体ID → 计划分录 key 映射 */
    private static final Map<String, String> ENTITY_PLAN_ENTRY_KEY = new HashMap<>(4);
    static {
        // Purchase-side contracts and sales contracts share "payentry". The two history entities
        // have no key here, so getPlanEntryKey returns null for them and syncPlanColVisibility
        // leaves their columns untouched, even though getFieldMapping supports them.
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_PUR_CONTRACT, "payentry");
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_SAL_CONTRACT, "payentry");
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_PUR_ORDER, "purbillentry_pay");
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_SAL_ORDER, "recplanentry");
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_XPUR_CONTRACT, "payentry");
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_XSAL_CONTRACT, "payentry");
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_XPUR_ORDER, "purbillentry_pay");
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_XSAL_ORDER, "recplanentry");
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_SCPO, "billentry_pay");
        ENTITY_PLAN_ENTRY_KEY.put(ENTITY_XSCPO, "billentry_pay");
    }

    // ==================== 维度字段列表映射 ====================

    /** 计划分录 key → 普通维度字段列表映射*/
    private static final Map<String, List<String>> PLAN_ENTRY_DIM_COLS = new HashMap<>(4);
    static {
        // Keyed by plan entry key, not by entity. applyDimColVisibility compares these names with
        // the part of each configured field path after the first dot, so they must equal the field
        // names stored in the dimension configuration.
        PLAN_ENTRY_DIM_COLS.put("payentry",
                Arrays.asList("paymaterial", "payproject", "paywbs"));
        PLAN_ENTRY_DIM_COLS.put("purbillentry_pay",
                Arrays.asList("paymaterial", "payproject", "paywbs"));
        PLAN_ENTRY_DIM_COLS.put("billentry_pay",
                Arrays.asList("paymaterial", "payproject", "paywbs"));
        PLAN_ENTRY_DIM_COLS.put("recplanentry",
                Arrays.asList("r_material", "r_project", "r_wbs"));
    }

    // ==================== 维度字段 → 实际视图列名映射 ====================

    /** 维度字段名 → 实际视图列名映射（维度字段名与实际视图列名不一致时使用） */
    private static final Map<String, List<String>> DIM_FIELD_TO_VIEW_COLS = new HashMap<>(4);
    static {
        // A project dimension controls two view columns, the field and its name column, so both
        // appear or disappear together. Any dimension field missing from this map stands for a
        // single column with its own name, through getOrDefault.
        DIM_FIELD_TO_VIEW_COLS.put("payproject",
                Arrays.asList("payproject", "payprojectname"));
        DIM_FIELD_TO_VIEW_COLS.put("r_project",
                Arrays.asList("r_project", "r_projectname"));
        DIM_FIELD_TO_VIEW_COLS.put("recproject",
                Arrays.asList("recproject", "recprojectname"));
    }

    // ==================== 金额列映射 ====================

    /**
     * 实体ID → 物料收付款金额列列表映射
     * <p>
     * 采购类实体（采购订单/委外采购/采购合同/委外采购合同/委外加工采购单）：
     * payamt(已付款金额)、prepayamt(已预付款金额)
     * <p>
     * 销售类实体（销售订单/委外销售/销售合同/委外销售合同）：
     * recamt(已收款金额)、prerecamt(已预收款金额)
     */
    private static final Map<String, List<String>> ENTITY_MAT_AMT_COLS = new HashMap<>(10);
    static {
        // One fixed-size Arrays.asList instance is shared by all six purchase-side entities.
        // Adding to it throws UnsupportedOperationException, and setting an element would change
        // the list for all of them.
        List<String> purMatAmtCols = Arrays.asList("payamt", "prepayamt");
        ENTITY_MAT_AMT_COLS.put(ENTITY_PUR_ORDER, purMatAmtCols);
        ENTITY_MAT_AMT_COLS.put(ENTITY_XPUR_ORDER, purMatAmtCols);
        ENTITY_MAT_AMT_COLS.put(ENTITY_PUR_CONTRACT, purMatAmtCols);
        ENTITY_MAT_AMT_COLS.put(ENTITY_XPUR_CONTRACT, purMatAmtCols);
        ENTITY_MAT_AMT_COLS.put(ENTITY_SCPO, purMatAmtCols);
        ENTITY_MAT_AMT_COLS.put(ENTITY_XSCPO, purMatAmtCols);

        // Sales-side entities share this pair. History entities are absent from this map, so no
        // amount columns are toggled for them.
        List<String> salMatAmtCols = Arrays.asList("recamt", "prerecamt");
        ENTITY_MAT_AMT_COLS.put(ENTITY_SAL_ORDER, salMatAmtCols);
        ENTITY_MAT_AMT_COLS.put(ENTITY_XSAL_ORDER, salMatAmtCols);
        ENTITY_MAT_AMT_COLS.put(ENTITY_SAL_CONTRACT, salMatAmtCols);
        ENTITY_MAT_AMT_COLS.put(ENTITY_XSAL_CONTRACT, salMatAmtCols);
    }
    /** 销售合同收付款计划分录维度列 */
    public static List<String> SALCONM_PLAN_ENTRY_DIM_COLS = Arrays.asList("recmaterial", "recproject", "recwbs");

    /**
     * 根据实体ID获取计划分录key
     *
     * @param entityName 实体标识
     * @return 计划分录key，如果实体类型不支持则返回null
     */
    public static String getPlanEntryKey(String entityName) {
        // Returns null for any name not in ENTITY_PLAN_ENTRY_KEY, including null, because HashMap
        // accepts a null key lookup.
        return ENTITY_PLAN_ENTRY_KEY.get(entityName);
    }

    /**
     * 获取指定实体配置的所有可能维度字段路径
     *
     * @param entityNumber 实体ID（如 pm_purorderbill）
     * @return 所有配置的维度字段路径集合（如 payproject, paymaterial等）
     * 配置路径的读取方式说明：matfieldkey和prfieldkey存储的是完全的分录.字段
     */
    public static Set<String> getAllPossibleDimFieldPaths(String entityNumber) {
        // Matches dimension member rows whose column map is bound to this bill. Both stored keys
        // are full "entry.field" paths.
        QFilter entityFilter = new QFilter("colmap.businessbill", "=", entityNumber);
        // 查询所有可用维度的映射配置
        DynamicObjectCollection results = QueryServiceHelper.query("bd_recpaydimember",
                "colmap.matfieldkey,colmap.prfieldkey",
                entityFilter.toArray());
        // The empty set returned here is immutable, so callers must not add to it.
        if (results == null || results.isEmpty()) {
            return Collections.emptySet();
        }
        // 收集所有可能的维度字段
        Set<String> allFieldPaths = new HashSet<>(8);
        // Rows repeat the same path when several dimension members share a field, and the HashSet
        // collapses those duplicates. The order of the returned paths is therefore not preserved.
        for (DynamicObject row : results) {
            // 物料分录维度字段
            String matFieldKey = row.getString("colmap.matfieldkey");
            if (matFieldKey != null && !matFieldKey.isEmpty()) {
                allFieldPaths.add(matFieldKey);
            }

            // 收付款分录维度字段
            String prFieldKey = row.getString("colmap.prfieldkey");
            if (prFieldKey != null && !prFieldKey.isEmpty()) {
                allFieldPaths.add(prFieldKey);
            }
        }
        return allFieldPaths;
    }

    /**
     * 获取实体与标准收付款计划的字段映射关系
     *
     * @param entityId 单据/合同实体标识
     * @return 映射关系Map，键为标准字段标识，值为实体字段标识；空map表示不支持的实体类型
     */
    public static Map<String, String> getFieldMapping(String entityId) {
        // Returns a new mutable empty map rather than null, so that getContext can test isEmpty
        // without a null check.
        if (entityId == null || entityId.isEmpty()) {
            return new HashMap<>();
        }
        // Outsourced and history variants reuse the builder of their base type. Each call builds a
        // fresh map, so a caller may change the result without affecting later calls.
        switch (entityId) {
            case ENTITY_PUR_ORDER:
            case ENTITY_XPUR_ORDER:
            case ENTITY_XPUR_ORDER_HIS:
                return buildPurOrderMapping();
            case ENTITY_SCPO:
            case ENTITY_XSCPO:
                return buildScPoMapping();
            case ENTITY_PUR_CONTRACT:
            case ENTITY_XPUR_CONTRACT:
                return buildPurContractMapping();
            case ENTITY_SAL_ORDER:
            case ENTITY_XSAL_ORDER:
            case ENTITY_XSAL_ORDER_HIS:
                return buildSalOrderMapping();
            case ENTITY_SAL_CONTRACT:
            case ENTITY_XSAL_CONTRACT:
                return buildSalContractMapping();
            default:
                return new HashMap<>();
        }
    }

    /**
     * 根据实体构建收付款计划上下文
     *
     * @param entityId 单据/合同实体标识
     * @return 收付款计划上下文，若不支持则返回null
     */
    public static CommonContext getContext(String entityId) {
        // An empty mapping means the entity is unsupported. In that case null is returned before
        // the shared context is touched.
        Map<String, String> mapping = getFieldMapping(entityId);
        if (mapping.isEmpty()) {
            return null;
        }
        // putAll does not clear the property mapping first. Keys already present and absent from
        // this mapping remain, for example controlsend left by a sales entity when a purchase
        // entity is loaded next.
        CommonContext ctx = CommonContext.get();
        ctx.setEntityId(entityId);
        ctx.getProperytMapping().putAll(mapping);
        return ctx;
    }

    // ==================== 金额列可见性控制 ====================

    /**
     * 根据是否配置了维度来控制收付款计划页签金额列和普通维度列的可见性
     * <p>
     * 控制逻辑：
     * <ol>
     *   <li>先根据dimId是否为0控制2个物料金额列（物料维度金额.已付款金额、物料维度金额.预付款项）的显隐</li>
     *   <li>若dimId为0：隐藏全部普通维度列</li>
     *   <li>若dimId不为0：查询映射表，根据有效维度字段当前所在的分录标识，只显示该分录的维度列</li>
     * </ol>
     * </p>
     *
     * @param view 表单视图
     * @param bill 业务单据数据
     */
    public static void syncPlanColVisibility(IFormView view, DynamicObject bill) {
        // The entity id decides everything below. An entity without a plan entry key exits before
        // any column is changed.
        String entityName = view.getEntityId();
        String planEntryKey = ENTITY_PLAN_ENTRY_KEY.get(entityName);
        if (planEntryKey == null) {
            return;
        }

        // A null id and an id of 0 both count as having no dimension.
        Long dimensionId = extractDimensionId(entityName, bill);
        boolean hasDimension = dimensionId != null && dimensionId != 0L;

        // 2. 控制物料维度金额列的显隐
        List<String> matAmtCols = ENTITY_MAT_AMT_COLS.get(entityName);
        // The two material amount columns are visible exactly when a dimension is set.
        if (matAmtCols != null) {
            view.setVisible(hasDimension, matAmtCols.toArray(new String[0]));
        }

        // 3. 未配置维度，隐藏全部普通维度列
        if (!hasDimension) {
            // A null field set leaves the active name set empty, so every dimension column of the
            // entry is hidden.
            applyDimColVisibility(view, planEntryKey, null);
            return;
        }

        // 4. 查询映射表，获取该实体在各分录下的有效维度字段
        Map<String, LinkedHashSet<String>> dimensionFields = getFilteredDimensionFields(entityName, dimensionId);
        // The filtered map is keyed by the prefix of each field path. Example: paths
        // payentry.paymaterial and payentry.payproject with planEntryKey payentry show
        // paymaterial, payproject and payprojectname, and hide paywbs. If no path starts with
        // planEntryKey, the field set is null and all columns hide.
        LinkedHashSet<String> planDimFields = dimensionFields != null ? dimensionFields.get(planEntryKey) : null;

        // 5. 只显示当前计划分录的维度列
        applyDimColVisibility(view, planEntryKey, planDimFields);
    }

    /**
     * 根据有效维度字段所在分录控制普通维度列的显隐
     *
     * @param view         表单视图
     * @param planEntryKey 当前计划分录key
     * @param planDimFields 当前计划分录下配置的维度字段路径集合（可为null）
     */
    private static void applyDimColVisibility(IFormView view, String planEntryKey,
                                               LinkedHashSet<String> planDimFields) {
        // 根据实体判断取不取销售合同的分录
        List<String> dimCols ;
        // The entity name comes from the model here, not from view.getEntityId as in the caller. A
        // sales contract uses the rec-prefixed column list instead of the payentry list it shares
        // with purchase contracts.
        String entityName = view.getModel().getDataEntityType().getName();
        if (ENTITY_SAL_CONTRACT.equals(entityName)) {
            dimCols = SALCONM_PLAN_ENTRY_DIM_COLS;
        }else {
            dimCols = PLAN_ENTRY_DIM_COLS.get(planEntryKey);
        }
        // An entry key missing from PLAN_ENTRY_DIM_COLS leaves every column unchanged.
        if (dimCols == null || dimCols.isEmpty()) {
            return;
        }
        // 提取当前分录有效维度的字段名称
        Set<String> activeDimFieldNames = new HashSet<>();
        // The entry prefix is removed so that the names match the plain field names in dimCols.
        if (planDimFields != null) {
            for (String fieldPath : planDimFields) {
                String fieldName = extractFieldName(fieldPath);
                if (fieldName != null) {
                    activeDimFieldNames.add(fieldName);
                }
            }
        }
        // 遍历所有维度字段，逐个显示/隐藏
        List<String> showCols = new ArrayList<>();
        List<String> hideCols = new ArrayList<>();
        for (String dimField : dimCols) {
            // Fields not in DIM_FIELD_TO_VIEW_COLS stand for one column of the same name.
            List<String> viewCols = DIM_FIELD_TO_VIEW_COLS.getOrDefault(dimField, Collections.singletonList(dimField));
            if (activeDimFieldNames.contains(dimField)) {
                showCols.addAll(viewCols);
            } else {
                hideCols.addAll(viewCols);
            }
        }
        // Columns are collected first so that each direction takes at most one setVisible call. An
        // empty array is never passed.
        if (!showCols.isEmpty()) {
            view.setVisible(true, showCols.toArray(new String[0]));
        }
        if (!hideCols.isEmpty()) {
            view.setVisible(false, hideCols.toArray(new String[0]));
        }
    }

    /**
     * 从业务单据数据中提取维度ID
     *
     * @param entityName 实体标识
     * @param bill       业务单据数据
     * @return 维度ID，或null
     */
    public static Long extractDimensionId(String entityName, DynamicObject bill) {
        // A null bill gives null, which every caller treats as having no dimension.
        if (bill == null) {
            return null;
        }
        // Only these six purchase-side names read paydimension. Any other name, including unknown
        // ones, reads recdimension.
        boolean isPur = ENTITY_PUR_ORDER.equals(entityName)
                || ENTITY_PUR_CONTRACT.equals(entityName)
                || ENTITY_XPUR_ORDER.equals(entityName)
                || ENTITY_XPUR_CONTRACT.equals(entityName)
                || ENTITY_SCPO.equals(entityName)
                || ENTITY_XSCPO.equals(entityName);
        String dimensionField = isPur ? "paydimension" : "recdimension";
        // This guards against bills whose type lacks the dimension property, and returns null
        // instead of failing on the lookup.
        if (!bill.containsProperty(dimensionField)) {
            return null;
        }
        DynamicObject dimension = bill.getDynamicObject(dimensionField);
        // The id of an existing dimension object can still be 0, so callers also test for zero.
        return dimension == null ? null : dimension.getLong("id");
    }

    /**
     * 判断是否配置了收付款维度
     *
     * @param entityName 实体标识
     * @param bill       业务单据数据
     * @return 是否配置了维度（dimId不为0）
     */
    public static boolean hasDimensionConfigured(String entityName, DynamicObject bill) {
        // This uses the same null-or-zero test as syncPlanColVisibility.
        Long dimensionId = extractDimensionId(entityName, bill);
        return dimensionId != null && dimensionId != 0L;
    }

    /**
     * 根据维度ID获取配置的动态维度字段
     *
     * @param entityNumber 实体ID（如 pm_purorderbill）
     * @param dimensionId  收付款维度ID
     * @return 动态维度字段集合
     */
    public static Map<String, LinkedHashSet<String>> getFilteredDimensionFields(String entityNumber, Long dimensionId) {
        // Skips the remote call when there is no dimension.
        if (dimensionId == null || dimensionId == 0L) {
            return Collections.emptyMap();
        }
        try {
            // The unchecked cast assumes the shape entry key to a map of dimension id to field
            // path. A wrong shape would surface as a ClassCastException inside
            // filterCommonDimensions, which the catch below turns into an empty map.
            @SuppressWarnings("unchecked")
            Map<String, Map<String, String>> dimFieldMapping = (Map<String, Map<String, String>>)
                    DispatchServiceHelper.invokeBizService("bd", "sbd",
                    "RecPayDimensionService", "getDimFieldMapping", new Object[]{entityNumber, dimensionId});
            return filterCommonDimensions(dimFieldMapping);
        } catch (Exception e) {
            // The exception is the last argument, so it is logged with its stack trace after the
            // two placeholders are filled.
            logger.error("获取维度字段映射失败: entityNumber={}, dimensionId={}", entityNumber, dimensionId, e);
            return Collections.emptyMap();
        }
    }

    /**
     * 筛选公共维度配置（各个分录都有配置的维度成员）
     *
     * @param dimFieldMapping 维度字段映射Map（键为分录key，值为该分录的维度→字段路径映射）
     * @return 只包含各个分录都有配置的维度成员的过滤后Map（格式：分录key → 该分录下公共维度的字段路径集合）
     */
    private static Map<String, LinkedHashSet<String>> filterCommonDimensions(
            Map<String, Map<String, String>> dimFieldMapping) {
        // At least two entries are needed. A configuration with only one entry yields no common
        // dimensions, and every dimension column is then hidden.
        if (dimFieldMapping == null || dimFieldMapping.size() < 2) {
            return Collections.emptyMap();
        }
        // 第一步：取各个分录都有配置的维度id（求交集）
        Set<String> commonDimIds = null;
        // The first entry seeds the set and each later entry narrows it with retainAll. The
        // LinkedHashSet keeps the first entry's order of dimension ids.
        for (Map<String, String> dimToField : dimFieldMapping.values()) {
            if (commonDimIds == null) {
                commonDimIds = new LinkedHashSet<>(dimToField.keySet());
            } else {
                // 与当前分录求交集（只保留公共出现的维度id）
                commonDimIds.retainAll(dimToField.keySet());
            }
        }
        // This returns early when the entries share no dimension id.
        if (commonDimIds == null || commonDimIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 第二步：取交集内维度在各个分录下的字段
        Map<String, LinkedHashSet<String>> result = new HashMap<>();
        // Results are grouped by the path prefix, not by the outer key. Example:
        // {a:{d1:a.mat,d2:a.proj}, b:{d1:b.paymaterial}} gives common {d1} and the result
        // {a:[a.mat], b:[b.paymaterial]}. Paths without a dot are dropped.
        for (Map<String, String> dimToField : dimFieldMapping.values()) {
            for (String dimId : commonDimIds) {
                String fieldPath = dimToField.get(dimId);
                if (fieldPath != null && fieldPath.contains(".")) {
                    // The entry key is the text before the first dot, so "payentry.payproject" is
                    // grouped under "payentry".
                    String entryKey = fieldPath.substring(0, fieldPath.indexOf('.'));
                    result.computeIfAbsent(entryKey, k -> new LinkedHashSet<>()).add(fieldPath);
                }
            }
        }
        return result;
    }

    /**
     * 从字段路径中提取字段名称（去除分录前缀）
     * 如 "payproject.payproject" → "payproject"
     * 如 "payproject" → "payproject"
     *
     * @param fieldPath 文本格式字段路径，包含分录id
     * @return 字段名称，若解析失败则返回原值
     */
    private static String extractFieldName(String fieldPath) {
        // Returns null for a null or empty path, and applyDimColVisibility skips that value.
        if (fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }
        int dotIndex = fieldPath.indexOf('.');
        // The text after the first dot is taken, so "a.b.c" gives "b.c". A leading or trailing
        // dot, as in ".x" or "a.", returns the path unchanged.
        if (dotIndex > 0 && dotIndex < fieldPath.length() - 1) {
            return fieldPath.substring(dotIndex + 1);
        }
        return fieldPath;
    }

    // ==================== 映射构建方法 ====================
    /**
     * 构建采购订单实体的字段映射关系
     *
     * @return 采购订单字段映射
     */
    private static Map<String, String> buildPurOrderMapping() {
        // Each put maps a standard plan field to this entity's field. Purchase, outsourced
        // purchase and purchase history orders all use this map.
        Map<String, String> mapping = new HashMap<>(24);
        // Purchase-side builders set viewtype "02" and sales-side builders set "03".
        mapping.put("appid", APPID_PUR_ORDER);
        mapping.put("viewtype", "02");
        mapping.put("plantype", PLANTYPE_PURCHASE);
        mapping.put("totalallamount", "totalallamount");
        mapping.put("amountcondition", "paycondition");
        mapping.put("settlecurrency", "settlecurrency");
        mapping.put("ispayrate", "ispayrate");
        mapping.put("biztime", "biztime");
        // entrynum holds the plan entry key and equals the value ENTITY_PLAN_ENTRY_KEY gives for
        // these orders.
        mapping.put("entrynum", "purbillentry_pay");
        mapping.put("amount", "payamount");
        mapping.put("changetype", "payentrychangetype");
        mapping.put("rate", "payrate");
        mapping.put("itemname", "payname");
        mapping.put("isprepay", "isprepay");
        mapping.put("paidamount", "paidamount");
        mapping.put("amountdate", "paydate");
        mapping.put("recpaydimension", "paydimension");
        mapping.put("detailentryid", "billentry");
        mapping.put("detailamount", "amountandtax");
        // These two values are the same columns that ENTITY_MAT_AMT_COLS toggles for purchase
        // entities.
        mapping.put("matpaidamount", "payamt");
        mapping.put("matprepaidamount", "prepayamt");
        return mapping;
    }
    /**
     * 构建委外加工采购单实体的字段映射关系
     *
     * @return 委外加工采购单字段映射
     */
    private static Map<String, String> buildScPoMapping() {
        // This differs from the purchase order map only in appid and in entrynum, which is
        // billentry_pay.
        Map<String, String> mapping = new HashMap<>(24);
        mapping.put("appid", APPID_SCPO);
        mapping.put("viewtype", "02");
        mapping.put("plantype", PLANTYPE_PURCHASE);
        mapping.put("totalallamount", "totalallamount");
        mapping.put("amountcondition", "paycondition");
        mapping.put("settlecurrency", "settlecurrency");
        mapping.put("ispayrate", "ispayrate");
        mapping.put("biztime", "biztime");
        mapping.put("entrynum", "billentry_pay");
        mapping.put("amount", "payamount");
        mapping.put("changetype", "payentrychangetype");
        mapping.put("rate", "payrate");
        mapping.put("itemname", "payname");
        mapping.put("isprepay", "isprepay");
        mapping.put("paidamount", "paidamount");
        mapping.put("amountdate", "paydate");
        mapping.put("recpaydimension", "paydimension");
        mapping.put("detailentryid", "billentry");
        mapping.put("detailamount", "amountandtax");
        mapping.put("matpaidamount", "payamt");
        mapping.put("matprepaidamount", "prepayamt");
        return mapping;
    }

    /**
     * 构建采购合同实体的字段映射关系
     *
     * @return 采购合同字段映射
     */
    private static Map<String, String> buildPurContractMapping() {
        // This differs from the purchase order map in appid, plantype and entrynum, which is
        // payentry.
        Map<String, String> mapping = new HashMap<>(24);
        mapping.put("appid", APPID_PUR_CONTRACT);
        mapping.put("viewtype", "02");
        mapping.put("plantype", PLANTYPE_PURCONM);
        mapping.put("totalallamount", "totalallamount");
        mapping.put("amountcondition", "paycondition");
        mapping.put("settlecurrency", "settlecurrency");
        mapping.put("ispayrate", "ispayrate");
        mapping.put("biztime", "biztime");
        mapping.put("entrynum", "payentry");
        mapping.put("amount", "payamount");
        mapping.put("changetype", "payentrychangetype");
        mapping.put("rate", "payrate");
        mapping.put("itemname", "payname");
        mapping.put("isprepay", "isprepay");
        mapping.put("paidamount", "paidamount");
        mapping.put("amountdate", "paydate");
        mapping.put("recpaydimension", "paydimension");
        mapping.put("detailentryid", "billentry");
        mapping.put("detailamount", "amountandtax");
        mapping.put("matpaidamount", "payamt");
        mapping.put("matprepaidamount", "prepayamt");
        return mapping;
    }

    /**
     * 构建销售订单实体的字段映射关系
     *
     * @return 销售订单字段映射
     */
    private static Map<String, String> buildSalOrderMapping() {
        // Sales orders use r_-prefixed plan fields and bizdate for biztime. They add controlsend
        // and prepayctrlstrategy, which no purchase builder sets.
        Map<String, String> mapping = new HashMap<>(24);
        mapping.put("appid", APPID_SAL_ORDER);
        mapping.put("viewtype", "03");
        mapping.put("plantype", PLANTYPE_SALES);
        mapping.put("totalallamount", "totalallamount");
        mapping.put("amountcondition", "reccondition");
        mapping.put("settlecurrency", "settlecurrency");
        mapping.put("ispayrate", "ispayrate");
        mapping.put("biztime", "bizdate");
        mapping.put("entrynum", "recplanentry");
        mapping.put("amount", "r_recadvanceamount");
        mapping.put("changetype", "recentrychangetype");
        mapping.put("rate", "r_recadvancerate");
        mapping.put("itemname", "r_itemname");
        mapping.put("isprepay", "r_needrecadvance");
        mapping.put("paidamount", "r_recamount");
        mapping.put("amountdate", "r_duedate");
        mapping.put("controlsend", "r_controlsend");
        mapping.put("prepayctrlstrategy", "r_prepayctrlstrategy");
        mapping.put("recpaydimension", "recdimension");
        mapping.put("detailentryid", "billentry");
        mapping.put("detailamount", "amountandtax");
        mapping.put("matpaidamount", "recamt");
        mapping.put("matprepaidamount", "prerecamt");
        return mapping;
    }

    /**
     * 构建销售合同实体的字段映射关系
     *
     * @return 销售合同字段映射
     */
    private static Map<String, String> buildSalContractMapping() {
        // APPID_SAL_CONTRACT holds the same string as APPID_PUR_CONTRACT, so only plantype and the
        // rec fields separate the two contract maps. The plan entry fields keep the pay names of
        // payentry.
        Map<String, String> mapping = new HashMap<>(24);
        mapping.put("appid", APPID_SAL_CONTRACT);
        mapping.put("viewtype", "03");
        mapping.put("plantype", PLANTYPE_SALCONM);
        mapping.put("amountcondition", "reccondition");
        mapping.put("totalallamount", "totalallamount");
        mapping.put("settlecurrency", "settlecurrency");
        mapping.put("ispayrate", "ispayrate");
        mapping.put("biztime", "biztime");
        mapping.put("entrynum", "payentry");
        mapping.put("amount", "payamount");
        mapping.put("changetype", "payentrychangetype");
        mapping.put("rate", "payrate");
        mapping.put("itemname", "payname");
        mapping.put("isprepay", "isprepay");
        mapping.put("paidamount", "paidamount");
        mapping.put("amountdate", "paydate");
        mapping.put("controlsend", "controlsend");
        mapping.put("prepayctrlstrategy", "prepayctrlstrategy");
        mapping.put("recpaydimension", "recdimension");
        mapping.put("detailentryid", "billentry");
        mapping.put("detailamount", "amountandtax");
        mapping.put("matpaidamount", "recamt");
        mapping.put("matprepaidamount", "prerecamt");
        return mapping;
    }
}
