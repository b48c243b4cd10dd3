/*
 * Holds the parameter keys stored under the "msbd_dbparam" entity, along with a map of their
 * default values. The map is filled once, in the static initializer, when the class is first
 * loaded. Every default is stored as text, not as a boolean, so callers compare strings such as
 * "true". Twenty-two keys are given defaults. PARAM_QUOTE_JOIN_FILTER_V4 is not put in the map, so
 * looking it up in keyDefaultValueMap returns null.
 */
package kd.mpscmm.msbd.common.consts;

import java.util.HashMap;
import java.util.Map;

public class MsbdDbParamConst {

    /**
     * Name of the parameter entity itself; it is a key for finding the entity, not a parameter.
     */
    public static String MSBD_DBPARAM_EENTITY = "msbd_dbparam";

    /**
     * Maps each parameter key to its default string value, and is shared through the static field.
     * Lookups by a key that was never put here return null, not a default.
     */
    public static Map<String, String> keyDefaultValueMap = new HashMap<String, String>(16);

    // 审核服务,保存时业务校验，统一在保存事务中执行
    public static String AUDIT_BIZVALID_SAME_TX = "audit_bizvalid_same_tx";
    // 单据变更版本支持版本升级:上游单据启用
    public static String CHANGE_MODEL_UPBILL_ENABLE = "change_model_upbill_enable";
    // 单据变更版本支持版本升级:上游单据扩展插件列表 ["1"]	单据变更版本上游单据扩展插件列表
    public static String CHANGE_MODEL_UPBILL_EXTS = "change_model_upbill_exts";
    /*
    利润中心价格申请单据是否需要单据联查系统报价单
    是/否
    */
    public static String QUOTE_IS_ONLINE = "quote_is_online";
    /*
    VMI计划自动结算
    true/false
    */
    public static String VMI_RETRY_SETTLE = "vmi_retry_settle";
    /*
    模型首次部署是否需要执行字段构建,true/false
     */
    public static String MODEL_FIELD_NEED_UPGRADE = "model_field_need_upgrade";
    /*
    预收款单构建参与结算总金额实体字段,true/false
     */
    public static String MAP_UPGRADE_ARJOINAMOUNT = "map_upgrade_arjoinamount";
    /*
    升级销售订单的利润中心值插件执行标识,true/false
     */
    public static String UPGRADE_SALORDER_PROFITCENTER = "upgrade_salorder_profitcenter";
    /*
    升级采购订单的利润中心值插件执行标识,true/false
     */
    public static String UPGRADE_PURORDER_PROFITCENTER = "upgrade_purorder_profitcenter";
    /*
    升级计划外协订单的利润中心值插件执行标识,true/false
     */
    public static String UPGRADE_SCTM_SCPO_PROFITCENTER = "upgrade_sctm_scpo_profitcenter";
    /*
    升级销售订单的含关联产品数量字段标识,true/false
     */
    public static String UPGRADE_SALORDER_ASSOCIATEDPROQTY = "upgrade_salorder_proqty";
    /*
    升级采购付款尾款维度条件字段标识,true/false
     */
    public static String UPGRADE_PURORDER_PAYDIMENSION_CONDI = "upgrade_purorder_paydimension";
    /*
    升级销售收款尾款维度条件字段标识,true/false
     */
    public static String UPGRADE_SALORDER_RECDIMENSION_CONDI = "upgrade_salorder_recdimension";
    /*
    升级销售合同付款维度条件字段标识,true/false
     */
    public static String UPGRADE_CONM_PAYDIMENSION_CONDI = "upgrade_conm_paydimension";
    /*
    升级销售合同收款维度条件字段标识,true/false
     */
    public static String UPGRADE_CONM_RECDIMENSION_CONDI = "upgrade_conm_recdimension";
    /*
    升级VMI采购付款维度条件字段标识,true/false
     */
    public static String UPGRADE_VMI_PUR_PAYDIMENSION_CONDI = "upgrade_vmi_pur_paydimension_condi";
    /*
    升级计划外协订单的应付金额字段,true/false
     */
    public static String UPGRADE_SCTM_SCPO_PAYAMT = "upgrade_sctm_scpo_payamt";
    /*
    升级系统参数的currency_exchange_rate_upper字段:金额差异自动调账,true/false
     */
    public static String CURRENCY_EXCHANGE_RATE_UPPER = "currency_exchange_rate_upper";

    /*
    升级销售合同执行头的项目字段(收款单对应)
     */
    public static String UPGRADE_SALCONM_PROJECT = "upgrade_salconm_project";

    /*
    升级销售订单执行头的项目字段(销售出库单对应)
     */
    public static String UPGRADE_SALORDER_PROJECT = "upgrade_salorder_project";

    /*
    升级销售合同执行头的交易类型字段(收款单对应)
     */
    public static String UPGRADE_SALCONM_PROJECT_BILLTYPE = "upgrade_conm_billtype";

    /*
    升级销售订单执行头的交易类型字段(销售出库单对应)
     */
    public static String UPGRADE_SALORDER_PROJECT_BILLTYPE = "upgrade_order_billtype";

    /*
    报价跨组织共享时，是否根据条件过滤对象是否存在，存在的对象才添加到报价表的分录上
     */
    public final static String PARAM_QUOTE_JOIN_FILTER_V4 = "QUOTE_JOIN_FILTER_V4";

    static {
        // All 22 keys written here are distinct strings, so the order of the puts does not matter
        // and no entry overwrites another.
        keyDefaultValueMap.put(AUDIT_BIZVALID_SAME_TX, "true");
        keyDefaultValueMap.put(CHANGE_MODEL_UPBILL_ENABLE, "true");
        // The only default that is not "true". A reader of this key gets an empty string rather
        // than text in the list form shown in the key's comment.
        keyDefaultValueMap.put(CHANGE_MODEL_UPBILL_EXTS, "");
        keyDefaultValueMap.put(QUOTE_IS_ONLINE, "true");
        keyDefaultValueMap.put(VMI_RETRY_SETTLE, "true");
        keyDefaultValueMap.put(MODEL_FIELD_NEED_UPGRADE, "true");
        keyDefaultValueMap.put(MAP_UPGRADE_ARJOINAMOUNT, "true");
        keyDefaultValueMap.put(UPGRADE_SALORDER_PROFITCENTER, "true");
        keyDefaultValueMap.put(UPGRADE_PURORDER_PROFITCENTER, "true");
        keyDefaultValueMap.put(UPGRADE_SCTM_SCPO_PROFITCENTER, "true");
        keyDefaultValueMap.put(UPGRADE_SALORDER_ASSOCIATEDPROQTY, "true");
        // This key sits among the upgrade flags in the map even though it is declared after them
        // above; position in the map has no effect.
        keyDefaultValueMap.put(CURRENCY_EXCHANGE_RATE_UPPER, "true");
        keyDefaultValueMap.put(UPGRADE_PURORDER_PAYDIMENSION_CONDI, "true");
        keyDefaultValueMap.put(UPGRADE_SALORDER_RECDIMENSION_CONDI, "true");
        keyDefaultValueMap.put(UPGRADE_CONM_PAYDIMENSION_CONDI, "true");
        keyDefaultValueMap.put(UPGRADE_CONM_RECDIMENSION_CONDI, "true");
        keyDefaultValueMap.put(UPGRADE_VMI_PUR_PAYDIMENSION_CONDI, "true");
        keyDefaultValueMap.put(UPGRADE_SCTM_SCPO_PAYAMT, "true");
        keyDefaultValueMap.put(UPGRADE_SALCONM_PROJECT, "true");
        keyDefaultValueMap.put(UPGRADE_SALORDER_PROJECT, "true");
        keyDefaultValueMap.put(UPGRADE_SALCONM_PROJECT_BILLTYPE, "true");
        keyDefaultValueMap.put(UPGRADE_SALORDER_PROJECT_BILLTYPE, "true");
    }
}
