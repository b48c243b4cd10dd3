/*
 * Tells whether an entity number is one of the five change bills.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 元数据工具
 */
public class MetadataUtils {

    /** 变更单：采购订单、销售订单、采购合同、销售合同、委外订单 */
    private static final Set<String> CHANGE_BILLS = new HashSet<>(Arrays.asList("pm_xspurorderbill", "sm_xssalorder",
            "conm_xpurcontract", "conm_xsalcontract", "sctm_xscpo"));

    /**
     * An exact, case-sensitive match against the fixed set; null gives false.
     */
    public static boolean isChangeBill(String entityNumber) {
        return CHANGE_BILLS.contains(entityNumber);
    }
}
