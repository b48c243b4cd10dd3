/*
 * Locks the payment or receipt condition and dimension fields on order, contract and sctm_xscpo
 * change bills, based on the source bill. After data binding or a successful save,
 * processChangeBillDimensionLock checks whether the source bill has downstream bills. For order
 * change bills without them, it checks the contract linked to the source order instead. When rows
 * must be locked, their indices per entry are stored as JSON in the page cache under
 * "lockedRowsByEntryStr", and a "setEnable" flag triggers a refresh. beforeDoOperation intercepts
 * that refresh, applies the row locks through RecPayDimHelper and cancels it. Row clicks, grid
 * binding and toolbar clicks later re-lock only rows that appear in that cached set.
 */
package kd.mpscmm.msbd.formplugin;

import java.util.Collections;
import java.util.EventObject;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.msbd.business.helper.RecPayDimHelper;

/**
 * 变更单收付款维度锁定插件
 */
public class XBillChangeRecPayDimPlugin extends AbstractFormPlugin implements RowClickEventListener, EntryGridBindDataListener {
    /**
     * Used only by getDimensionId, to log a failure reading the dimension reference.
     */
    private static final Log logger = LogFactory.getLog(XBillChangeRecPayDimPlugin.class);

    //单据
    private static final String ENTITY_PUR_ORDER = "pm_purorderbill";        //采购订单
    /**
     * Source-bill entities that getSourceEntity maps each change bill to; the two contract
     * entities also select the contract lookup in processOrderLockByContract.
     */
    private static final String ENTITY_PUR_CONTRACT = "conm_purcontract";    //采购合同
    private static final String ENTITY_SAL_CONTRACT = "conm_salcontract";    //销售合同
    private static final String ENTITY_PUR_XORDER = "pm_xspurorderbill";     //采购变更单
    private static final String ENTITY_SAL_XORDER = "sm_xssalorder";         //销售变更单
    private static final String ENTITY_SAL_ORDER = "sm_salorder";            //销售订单
    /**
     * isPurBusiness picks between these pairs: purchase-side bills use the pay fields and all
     * other handled bills use the rec fields.
     */
    private static final String FIELD_PAY_DIMENSION = "paydimension";        //付款维度字段
    private static final String FIELD_REC_DIMENSION = "recdimension";        //收款维度字段
    private static final String FIELD_PAY_CONDITION = "paycondition";        //付款条件字段
    private static final String FIELD_REC_CONDITION = "reccondition";        //收款条件字段

    private static final String ENTITY_PUR_XCONTRACT = "conm_xpurcontract";     //采购合同变更单
    private static final String ENTITY_SAL_XCONTRACT = "conm_xsalcontract";     //销售合同变更单

    /**
     * sctm_xscpo counts as purchase-side in isPurBusiness and maps to sctm_scpo as its source
     * bill.
     */
    private static final String ENTITY_SCTM_XSCPO = "sctm_xscpo";  //sctm 变更单
    private static final String ENTITY_SCTM_SCPO = "sctm_scpo";    //sctm 原单

    /**
     * Keys are entity + "_" + entry key, and each value names that entry's per-row change-type
     * field. The key set also decides which grids registerListener hooks, and an entry without a
     * key here is skipped by every row-level lock path. Example:
     * "pm_xspurorderbill_purbillentry_pay" gives "payentrychangetype".
     */
    private static final Map<String, String> ENTRYCHANGETYPE_VALUE = new HashMap<String, String>(){
        {
            put(ENTITY_PUR_XORDER + "_billentry", "entrychangetype");
            put(ENTITY_SAL_XORDER + "_billentry", "entrychangetype");
            put(ENTITY_PUR_XCONTRACT + "_billentry", "billentrychangetype");
            put(ENTITY_SAL_XCONTRACT + "_billentry", "billentrychangetype");
            put(ENTITY_PUR_XORDER+"_purbillentry_pay", "payentrychangetype");//付款计划
            put(ENTITY_SAL_XORDER+"_recplanentry", "recentrychangetype");
            put(ENTITY_PUR_XCONTRACT+"_payentry", "payentrychangetype");
            put(ENTITY_SAL_XCONTRACT+"_payentry", "payentrychangetype");
            put(ENTITY_SCTM_XSCPO+"_billentry", "entrychangetype");
            put(ENTITY_SCTM_XSCPO+"_billentry_pay", "payentrychangetype");
        }
    };

    /**
     * Toolbar item keys that, when clicked, re-lock the selected rows of that entry whose change
     * type is not "A".
     */
    private static final Map<String, String> MODIFYITEM_VALUE = new HashMap<String, String>(){
        {
            put(ENTITY_PUR_XORDER + "_billentry", "modifyrow");
            put(ENTITY_SAL_XORDER + "_billentry", "modifyrow");
            put(ENTITY_PUR_XCONTRACT + "_billentry", "modifyrow");
            put(ENTITY_SAL_XCONTRACT + "_billentry", "modifyrow");
            put(ENTITY_PUR_XORDER+"_purbillentry_pay", "modifyrow_pay");//付款计划
            put(ENTITY_SAL_XORDER+"_recplanentry", "rec_modifyrow");
            put(ENTITY_PUR_XCONTRACT+"_payentry", "modifyrow_pay");
            put(ENTITY_SAL_XCONTRACT+"_payentry", "modifyrow_pay");
            put(ENTITY_SCTM_XSCPO+"_billentry", "modifyrow");
            put(ENTITY_SCTM_XSCPO+"_billentry_pay", "modifyrow_pay");
        }
    };

    /**
     * Toolbar item keys whose click re-applies the cached lock set for that entry, so cached rows
     * stay locked after a row is added.
     */
    private static final Map<String, String> ADDITEM_VALUE = new HashMap<String, String>(){
        {
            put(ENTITY_PUR_XORDER + "_billentry", "addrow");
            put(ENTITY_SAL_XORDER + "_billentry", "addrow");
            put(ENTITY_PUR_XCONTRACT + "_billentry", "addrow");
            put(ENTITY_SAL_XCONTRACT + "_billentry", "addrow");
            put(ENTITY_PUR_XORDER+"_purbillentry_pay", "addrow_pay");//付款计划
            put(ENTITY_SAL_XORDER+"_recplanentry", "rec_addrow");
            put(ENTITY_PUR_XCONTRACT+"_payentry", "addrow_pay");
            put(ENTITY_SAL_XCONTRACT+"_payentry", "addrow_pay");
            put(ENTITY_SCTM_XSCPO+"_billentry", "addrow");
            put(ENTITY_SCTM_XSCPO+"_billentry_pay", "addrow_pay");
        }
    };

    /**
     * Toolbar control per entry that registerListener subscribes to; itemClick then sorts the
     * clicks by item key using the two maps above.
     */
    private static final Map<String, String> ALLITEM_VALUE = new HashMap<String, String>(){
        {
            put(ENTITY_PUR_XORDER + "_billentry", "tbmainentry");
            put(ENTITY_SAL_XORDER + "_billentry", "tbmainentry");
            put(ENTITY_PUR_XCONTRACT + "_billentry", "tbmainentry");
            put(ENTITY_SAL_XCONTRACT + "_billentry", "tbmainentry");
            put(ENTITY_PUR_XORDER+"_purbillentry_pay", "toolbar_pay");//付款计划
            put(ENTITY_SAL_XORDER+"_recplanentry", "advcontoolbarap2");
            put(ENTITY_PUR_XCONTRACT+"_payentry", "tbpayentry");
            put(ENTITY_SAL_XCONTRACT+"_payentry", "tbpayentry");
            put(ENTITY_SCTM_XSCPO+"_billentry", "tbmainentry");
            put(ENTITY_SCTM_XSCPO+"_billentry_pay", "toolbar_pay");
        }
    };

    /**
     * Only the handled change bills get listeners; for any other entity the method stops after the
     * superclass call.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String entityName = this.getView().getEntityId();

        if (!isScpoChangeBill(entityName) && !isOrderChangeBill(entityName) && !isContractChangeBill(entityName)) {
            return;
        }

        // 获取所有 EntryGrid 控件
        Set<String> entryKeys = getEntryKeysForEntity(entityName);

        // For pm_xspurorderbill this yields billentry and purbillentry_pay, derived from the
        // ENTRYCHANGETYPE_VALUE keys.
        for (String entryKey : entryKeys) {
            // 行点击与数据绑定
            EntryGrid entryGrid = this.getView().getControl(entryKey);
            if (entryGrid != null) {
                entryGrid.addRowClickListener(this);
                entryGrid.addDataBindListener(this);
            }
            //工具栏点击
            String compositeKey = entityName + "_" + entryKey;
            String toolBarItemKey = ALLITEM_VALUE.get(compositeKey);

            if (toolBarItemKey != null) {
                // One toolbar per entry, so each registration passes a single-element array.
                addItemClickListeners(new String[]{toolBarItemKey});
            }
        }
    }

    /**
     * Recomputes the lock state, including clearing the cached rows, every time the form's data is
     * bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //处理维度锁定
        processChangeBillDimensionLock();
    }

    /**
     * A successful save is recomputed too, since processChangeBillDimensionLock does nothing while
     * the bill's primary key is still 0 or null.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // 检查是否是保存操作
        if ("save".equals(e.getOperateKey())) {
            // 检查保存操作是否成功
            if (e.getOperationResult().isSuccess()) {
                //处理维度锁定
                processChangeBillDimensionLock();
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        String entityName = this.getView().getEntityId();

        if (!isScpoChangeBill(entityName) && !isOrderChangeBill(entityName) && !isContractChangeBill(entityName)) {
            return;
        }

        // 1. 获取当前行索引，判断有效性
        int row = evt.getRow();
        // Negative indices come from clicks outside data rows.
        if (row < 0) {
            return; // 非数据行直接返回
        }

        // 2. 获取当前操作的表体 key 和 entrychangetype 字段
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getKey();  // 如 billentry 或 purbillentry_pay
        String entrychangeTypeField = getEntrychangetype(entityName, entryKey);

        if (StringUtils.isEmpty(entrychangeTypeField)) {
            return; // 无配置，直接返回
        }

        // 3. 获取当前行的变更类型
        String changeType = (String)this.getModel().getValue(entrychangeTypeField, row);

        // Rows with change type "A" are never re-locked here. Other rows still only lock if they
        // are in the cached set, which reApplyRecPayLockForRows checks.
        if ("A".equals(changeType)) {
            return;
        }

        // 按行重新应用锁定，传入单个行
        reApplyRecPayLockForRows(entityName, entryKey, Collections.singleton(row));
    }

    /**
     * Three passes run in order: modify items re-lock the selected rows, add items re-apply the
     * cached rows and return, and addrowx/newchild on sm_xssalorder re-apply the cached billentry
     * rows.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        String entityName = this.getView().getEntityId();

        // 1. 遍历 MODIFYITEM_VALUE 获取当前单据对应的所有 key，并判断其值是否与当前 itemKey 匹配
        for (Map.Entry<String, String> entry : MODIFYITEM_VALUE.entrySet()) {
            // The prefix test restricts matches to keys of the current entity. The loop does not
            // stop at a match, so every entry whose modify item equals itemKey is processed.
            if (entry.getKey().startsWith(entityName + "_") && itemKey.equals(entry.getValue())) {
                // 提取对应的 entryKey
                String entryKey = entry.getKey().substring(entityName.length() + 1);

                // 2. 获取对应的 EntryGrid 控件
                EntryGrid entryGrid = this.getView().getControl(entryKey);
                if (entryGrid == null) {
                    continue;
                }

                // 3. 获取选中的行索引
                int[] selectRows = entryGrid.getSelectRows();
                // With no selection on this grid there is nothing to re-lock, so the next entry is
                // tried.
                if (selectRows == null || selectRows.length == 0) {
                    continue;
                }

                // 4. 获取 entrychangetype 字段
                String entrychangeTypeField = getEntrychangetype(entityName, entryKey);
                if (StringUtils.isEmpty(entrychangeTypeField)) {
                    continue;
                }

                Set<Integer> rowsToLock = new HashSet<>();
                // 5. 遍历选中的行进行逻辑处理
                for (int row : selectRows) {
                    // Change type is read per selected row. A null value is not "A", so such a row
                    // is kept.
                    String changeType = (String) this.getModel().getValue(entrychangeTypeField, row);
                    if (!"A".equals(changeType)) {
                        rowsToLock.add(row);
                    }
                }

                if (!rowsToLock.isEmpty()) {
                    // 按行重新应用锁定，传入选中的行集合
                    reApplyRecPayLockForRows(entityName, entryKey, rowsToLock);
                }
            }
        }

        // Unlike the modify pass, this returns at the first match, so the addrowx/newchild check
        // below is reached only when no add item matched.
        for (Map.Entry<String, String> entry : ADDITEM_VALUE.entrySet()) {
            if (entry.getKey().startsWith(entityName + "_") && itemKey.equals(entry.getValue())) {
                // 提取对应的 entryKey
                String entryKey = entry.getKey().substring(entityName.length() + 1);

                // 从缓存中获取之前锁定的行，不存在则返回
                String cached = this.getPageCache().get("lockedRowsByEntryStr");
                if (cached == null) {
                    return;
                }
                Map<String, List<Integer>> rawRows = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(cached, Map.class);

                // 复用之前的锁定逻辑：使用现有锁定的行
                Set<Integer> lockedRows = new HashSet<>(rawRows.getOrDefault(entryKey, Collections.emptyList()));

                if (!lockedRows.isEmpty()) {
                    reApplyRecPayLockForRows(entityName, entryKey, lockedRows);
                }
                return;
            }
        }

        // 处理 addrowx, newchild 按钮操作
        if ("sm_xssalorder".equals(entityName) && ("addrowx".equals(itemKey) || "newchild".equals(itemKey))) {
            // 从缓存中获取之前锁定的行，不存在则返回
            String cached = this.getPageCache().get("lockedRowsByEntryStr");
            // As in the add pass, an absent cache ends the handling.
            if (cached == null) {
                return;
            }
            Map<String, List<Integer>> rawRows = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(cached, Map.class);

            // 复用之前的锁定逻辑：使用现有锁定的行
            Set<Integer> lockedRows = new HashSet<>(rawRows.getOrDefault("billentry", Collections.emptyList()));

            if (!lockedRows.isEmpty()) {
                reApplyRecPayLockForRows(entityName, "billentry", lockedRows);
            }
        }
    }

    /**
     * Runs for each grid whose rows are bound, so locks survive the grid redrawing its rows.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        String entityName = this.getView().getEntityId();
        if (!isScpoChangeBill(entityName) && !isOrderChangeBill(entityName) && !isContractChangeBill(entityName)) {
            return;
        }

        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryKey = entryGrid.getKey();

        String entrychangeTypeField = getEntrychangetype(entityName, entryKey);
        if (StringUtils.isEmpty(entrychangeTypeField)) {
            return;
        }
        Set<Integer> rows = new HashSet<>();
        // Only the rows carried by this bind event are checked, by their row index in the entry.
        for (RowDataEntity row : e.getRows()) {
            int idx = row.getRowIndex();
            String changeType = (String)this.getModel().getValue(entrychangeTypeField, idx);
            if (!"A".equals(changeType)) {
                rows.add(idx);
            }
        }

        // An empty set is skipped because every bound row was type "A".
        if (!rows.isEmpty()) {
            reApplyRecPayLockForRows(entityName, entryKey, rows);
        }
    }


    /**
     * 为指定的多个行重新应用收付款维度锁定
     * @param entityName 实体名称
     * @param entryKey 表体key
     * @param rows 需要锁定的行索引集合
     */
    private void reApplyRecPayLockForRows(String entityName, String entryKey, Set<Integer> rows) {
        DynamicObject bill = this.getModel().getDataEntity();

        // 1. 获取维度ID
        Long dimensionId = getDimensionId(entityName, bill);
        // A 0 id is treated the same as no dimension. The null check must come first, because the
        // comparison unboxes the Long.
        if (dimensionId == null || dimensionId == 0){
            return;
        }

        // 2.获取指定 entryKey 的维度字段配置
        Map<String, LinkedHashSet<String>> dimensionFields= RecPayDimHelper.getDimensionFields(entityName, dimensionId, this.getPageCache());
        // The helper's config is keyed by entry key, so an entry without configured fields is left
        // alone.
        if (dimensionFields == null || !dimensionFields.containsKey(entryKey)) {
            return;
        }
        // 3. 检查传入的行是否有锁定需求
        boolean isPur = isPurBusiness(entityName);
        String conditionField = isPur ? FIELD_PAY_CONDITION : FIELD_REC_CONDITION;
        String dimensionField = isPur ? FIELD_PAY_DIMENSION : FIELD_REC_DIMENSION;

        // 从缓存中获取锁定状态
        String cached = this.getPageCache().get("lockedRowsByEntryStr");
        // The cache is written only by callBack, so its absence means the bill was not judged
        // lockable.
        if (cached == null) {
            return;
        }

        Map<String, List<Integer>> rawRows = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(cached, Map.class);
        Set<Integer> lockedRows = new HashSet<>(rawRows.getOrDefault(entryKey, Collections.emptyList()));

        // 使用交集方法获取第一个集合中同时存在于第二个集合中的元素
        Set<Integer> filteredRows = new HashSet<>(rows);
        // Rows outside the last computed lock set stay editable even if their change type is not
        // "A".
        filteredRows.retainAll(lockedRows);

        if (filteredRows.isEmpty()) {
            return;
        }

        // 4.锁定表头的收付款条件和维度字段
        this.getView().setEnable(Boolean.FALSE, conditionField, dimensionField);

        // 5.调用通用方法锁定指定行
        Map<String, Set<Integer>> lockedRowsByEntry = new HashMap<>(2);
        lockedRowsByEntry.put(entryKey, filteredRows);
        RecPayDimHelper.lockDimensionFieldsByRow(dimensionFields, lockedRowsByEntry , this.getView());
    }

    /**
     * 处理变更单的维度锁定逻辑 支持 sctm_xscpo 采购合同 销售合同 采购订单 销售订单
     */
    private void processChangeBillDimensionLock(){
        String entityName = this.getView().getEntityId();
        if (!isOrderChangeBill(entityName) && !isContractChangeBill(entityName) && !isScpoChangeBill(entityName)) {
            return;
        }

        // The old lock set is cleared first. If any guard below returns early, no rows stay
        // cached, and later row-level re-locks do nothing.
        this.getPageCache().remove("lockedRowsByEntryStr");

        DynamicObject bill = this.getModel().getDataEntity();
        // An unsaved bill has no usable primary key, so locking waits until after a save.
        Long billId = bill == null ? null : (Long) bill.getPkValue();
        if (billId == null || billId == 0){
            return;
        }

        // 1. 获取维度
        Long dimensionId = getDimensionId(entityName, bill);
        if (dimensionId == null || dimensionId == 0){
            return;
        }

        // 2. 防护：sourcebillid 为空时直接返回
        Long srcBillId = bill.getLong("sourcebillid");
        if (srcBillId == null || srcBillId == 0) {
            return;
        }

        String sourceEntity = getSourceEntity(entityName);

        // 3. 获取维度锁定配置
        Map<String, LinkedHashSet<String>> dimensionFields= RecPayDimHelper.getDimensionFields(entityName, dimensionId, this.getPageCache());
        // No configured dimension fields means nothing to lock at header or row level.
        if (dimensionFields == null || dimensionFields.isEmpty()) {
            return;
        }

        boolean isPur = isPurBusiness(entityName);
        String conditionField = isPur ? FIELD_PAY_CONDITION : FIELD_REC_CONDITION;
        String dimensionField = isPur ? FIELD_PAY_DIMENSION : FIELD_REC_DIMENSION;

        // 4. 如果有下游单据，锁定原有维度和条件字段
        if (hasDownstreamDocument(sourceEntity, srcBillId)) {
            // 锁定整张变更单的维度和收付款条件字段
            this.getView().setEnable(Boolean.FALSE, conditionField, dimensionField);
            // 对 entrychangetype 不为 A 的行锁定
            Map<String, Set<Integer>> lockedRowsByEntry =
                    buildLockedRowsByEntrychangetype(entityName, dimensionFields);

            // callBack caches the rows and triggers the refresh that applies them.
            callBack(lockedRowsByEntry);
            return;
        }

        // 5. 无下游单据时，合同变更单与 sctm_xscpo 不再处理；订单变更单根据原单关联的合同判断锁定
        if (isContractChangeBill(entityName) || isScpoChangeBill(entityName)) {
            return;
        }

        // The source bill is loaded only for order change bills, to find its contract.
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillId, sourceEntity);
        if (srcBill == null) {
            return;
        }

        processOrderLockByContract(entityName, srcBill, dimensionFields, conditionField, dimensionField);
    }

    /**
     * 根据原单关联的合同处理订单变更单的锁定
     * 框架合同仅锁定收付款条件；否则锁定收付款条件和维度字段，并按行锁定维度
     */
    private void processOrderLockByContract(String entityName, DynamicObject srcBill,
                                        Map<String, LinkedHashSet<String>> dimensionFields,
                                        String conditionField, String dimensionField) {
        boolean isPur = isPurBusiness(entityName);
        String contractEntity = isPur ? ENTITY_PUR_CONTRACT : ENTITY_SAL_CONTRACT;
        // Dotted path to the dimension's id, for example "paydimension.id" for purchase orders.
        String dimIdField = dimensionField + ".id";

        Map<String, Set<Integer>> lockedRowsByEntry = new HashMap<>();

        RecPayDimHelper.ContractLockResult result = RecPayDimHelper.resolveContractLock(
                srcBill, getSourceEntity(entityName), contractEntity, dimensionFields, dimIdField, lockedRowsByEntry);

        if (result == RecPayDimHelper.ContractLockResult.NONE) {
            return;
        }

        if (result == RecPayDimHelper.ContractLockResult.FRAME_CONTRACT) {
            this.getView().setEnable(Boolean.FALSE, conditionField);
        } else {
            this.getView().setEnable(Boolean.FALSE, conditionField, dimensionField);
            if (!lockedRowsByEntry.isEmpty()) {
                callBack(lockedRowsByEntry);
            }
        }
    }


    private void callBack (Map<String, Set<Integer>> lockedRowsByEntry) {
        // A null or empty map caches nothing and triggers no refresh, so the cache stays cleared
        // from processChangeBillDimensionLock.
        if (lockedRowsByEntry != null && lockedRowsByEntry.size() > 0) {
            //现有矩阵按钮逻辑无法简单重新锁定 这里先存一个缓存值 在触发刷新的beforeDoOperation时重新锁定 执行完后移除
            String lockedRowsByEntryStr = SerializationUtils.toJsonString(lockedRowsByEntry);
            //记录标识值
            this.getPageCache().put("lockedRowsByEntryStr", lockedRowsByEntryStr);
            this.getPageCache().put("setEnable", "true");
            // The refresh reaches beforeDoOperation, which applies the cached row locks.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 操作之前
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //刷新时按缓存的行重新锁定
        FormOperate operate = (FormOperate) args.getSource();
        // Only a refresh raised while the flag is set is intercepted. The JSON lists are turned
        // back into sets, the rows are locked for the current dimension config, the flag is
        // removed so later refreshes run normally, and the refresh is cancelled. The cached row
        // set is kept for later row-click and toolbar re-locks.
        if(operate instanceof  Refresh && "true".equals(this.getPageCache().get("setEnable"))){
            String lockedRowsByEntryStr = this.getPageCache().get("lockedRowsByEntryStr");
            Map<String, List<Integer>> rawRows = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(lockedRowsByEntryStr, Map.class);
            Map<String, Set<Integer>> lockedRowsByEntry = new LinkedHashMap<>(rawRows.size());
            rawRows.forEach((k, v) -> lockedRowsByEntry.put(k, new HashSet<>(v)));

            String entityName = this.getView().getEntityId();
            DynamicObject bill = this.getModel().getDataEntity();
            //1. 获取维度entity
            Long dimensionId = getDimensionId(entityName, bill);
            // With no dimension, row locking is skipped, but the flag is still cleared and the
            // refresh still cancelled.
            if (dimensionId != null && dimensionId != 0L){
                // 2. 获取维度锁定配置
                Map<String, LinkedHashSet<String>> dimensionFields= RecPayDimHelper.getDimensionFields(entityName, dimensionId, this.getPageCache());
                if (dimensionFields != null && !dimensionFields.isEmpty()) {
                    // 按行锁定
                    RecPayDimHelper.lockDimensionFieldsByRow(dimensionFields,lockedRowsByEntry,this.getView());
                }
            }
            getPageCache().remove("setEnable");
            args.setCancel(true);
        }
        super.beforeDoOperation(args);
    }

    /**
     * 判断是否有下游单据
     * @param sourceBillEntity
     * @param sourceBillId
     * @return
     */
    private boolean hasDownstreamDocument(String sourceBillEntity, Long sourceBillId) {
        // An empty entity name, which getSourceEntity returns for unhandled entities, or a 0 id
        // counts as having no downstream bills.
        if (sourceBillEntity == null || sourceBillEntity.isEmpty() || sourceBillId == null || sourceBillId == 0) {
            return false;
        }
        // Any non-empty result from the tracker, meaning any target bill of any kind, counts as
        // downstream.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(sourceBillEntity, new Long[]{sourceBillId});
        return targetBills != null && !targetBills.isEmpty();
    }

    /**
     * 获取 entityName和entryKey 对应的 entrychangetype 字段名
     * @param entityName
     * @param entryKey
     * @return
     */
    private String getEntrychangetype(String entityName, String entryKey) {
        // Returns null when the entity and entry pair is not mapped; callers test this with
        // StringUtils.isEmpty.
        return ENTRYCHANGETYPE_VALUE.get(new StringBuilder(entityName).append("_").append(entryKey).toString());
    }

    /**
     * 判断是否是订单变更单
     * @param entityName
     * @return
     */
    private boolean isOrderChangeBill(String entityName) {
        return ENTITY_PUR_XORDER.equals(entityName) || ENTITY_SAL_XORDER.equals(entityName);
    }

    /**
     * 判断是否是合同变更单
     * @param entityName
     * @return
     */
    private boolean isContractChangeBill(String entityName) {
        return ENTITY_PUR_XCONTRACT.equals(entityName) || ENTITY_SAL_XCONTRACT.equals(entityName);
    }

     /**
       * 判断是否是 sctm_xscpo 变更单
       * @param entityName
       * @return
       */
    private boolean isScpoChangeBill(String entityName) {
        return ENTITY_SCTM_XSCPO.equals(entityName);
    }

    /**
     * 判断是否是采购
     * @param entityName
     * @return
     */
    private boolean isPurBusiness(String entityName) {
        // Sales order and sales contract change bills fall through to false and use the rec
        // fields.
        return ENTITY_PUR_XORDER.equals(entityName) || ENTITY_PUR_XCONTRACT.equals(entityName) || ENTITY_SCTM_XSCPO.equals(entityName);
    }

    /**
     * 获取维度id
     * @param entityName
     * @param bill
     */
    private Long getDimensionId(String entityName, DynamicObject bill) {
        // A null bill yields null, which callers treat as no dimension.
        if (bill == null) {
            return null;
        }
        boolean isPur = isPurBusiness(entityName);
        String dimensionField = isPur ? FIELD_PAY_DIMENSION : FIELD_REC_DIMENSION;
        try {
            DynamicObject dimension = bill.getDynamicObject(dimensionField);
            // The id comes from the referenced dimension object on the header, or null when
            // nothing is referenced.
            return dimension == null ? null : dimension.getLong("id");
        } catch (Exception e) {
            // A failed read is logged and returns null, so callers skip locking instead of failing
            // the form event.
            logger.warn("获取维度ID失败: field={}", dimensionField, e);
            return null;
        }
    }

    /**
     * 根据当前实体获取对应的原始单据实体
     * @param entityName
     * @return
     */
    private String getSourceEntity(String entityName) {
        // Each change bill maps to its original bill. Unknown entities get "", which
        // hasDownstreamDocument treats as having none.
        if (ENTITY_PUR_XCONTRACT.equals(entityName)) {
            return ENTITY_PUR_CONTRACT;
        } else if (ENTITY_SAL_XCONTRACT.equals(entityName)) {
            return ENTITY_SAL_CONTRACT;
        } else if (ENTITY_PUR_XORDER.equals(entityName)) {
            return ENTITY_PUR_ORDER;
        } else if (ENTITY_SAL_XORDER.equals(entityName)) {
            return ENTITY_SAL_ORDER;
        } else if (ENTITY_SCTM_XSCPO.equals(entityName)) {
            return ENTITY_SCTM_SCPO;
        }
        return "";
    }

    /**
     * 构建需要锁定的行信息（entrychangetype 不为 A 的行）
     * @param entityName 实体名称
     * @param dimensionFields 维度锁定配置
     * @return 锁定的行信息
     */
    private Map<String, Set<Integer>> buildLockedRowsByEntrychangetype(String entityName,
            Map<String, LinkedHashSet<String>> dimensionFields) {
        // Only configured entries that have a change-type mapping are scanned. Row indices are
        // positions in the entry collection, and an entry appears in the result only if at least
        // one of its rows is not "A". Example: types [A, B, null] lock rows 1 and 2.
        Map<String, Set<Integer>> lockedRowsByEntry = new HashMap<>(dimensionFields.size());
        dimensionFields.forEach((entryKey, fieldSet) -> {
            String entryChangeTypeField = getEntrychangetype(entityName, entryKey);
            if (StringUtils.isNotEmpty(entryChangeTypeField)) {
                DynamicObjectCollection entryRows = getModel().getEntryEntity(entryKey);
                if (entryRows != null && !entryRows.isEmpty()) {
                    for (int i = 0; i < entryRows.size(); i++) {
                        String entrychangetype = entryRows.get(i).getString(entryChangeTypeField);
                        if (!"A".equals(entrychangetype)) {
                            lockedRowsByEntry.computeIfAbsent(entryKey, k -> new HashSet<>()).add(i);
                        }
                    }
                }
            }
        });
        return lockedRowsByEntry;
    }

    /**
     * 根据当前单据实体从 ENTRYCHANGETYPE_VALUE 映射中提取表体 key
     * @param entityName 单据实体名称
     * @return 表体 key 集合
     */
    private Set<String> getEntryKeysForEntity(String entityName) {
        // The LinkedHashSet drops duplicates, but the order follows HashMap iteration over the
        // keys, not the order they were put in.
        Set<String> keys = new LinkedHashSet<>();
        for (String compositeKey : ENTRYCHANGETYPE_VALUE.keySet()) {
            // The "_" suffix stops one entity name from matching another that merely starts with
            // it.
            if (compositeKey.startsWith(entityName + "_")) {
                keys.add(compositeKey.substring(entityName.length() + 1));
            }
        }
        return keys;
    }
}
