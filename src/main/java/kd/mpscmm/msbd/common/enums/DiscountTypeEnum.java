package kd.mpscmm.msbd.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 折扣方式：空、折扣率、单位折扣、定额折扣
 */
public enum DiscountTypeEnum {

    // 空
    NULL(new MultiLangEnumBridge("空", "DiscountTypeEnum_0", "mpscmm-msbd-common", new Object[0]), "NULL"),
    // 折扣率(%)
    DISRATE(new MultiLangEnumBridge("折扣率(%)", "DiscountTypeEnum_1", "mpscmm-msbd-common", new Object[0]), "A"),
    // 单位折扣
    UNITDIS(new MultiLangEnumBridge("单位折扣", "DiscountTypeEnum_2", "mpscmm-msbd-common", new Object[0]), "B"),
    // 定额折扣
    FIXEDDIS(new MultiLangEnumBridge("定额折扣", "DiscountTypeEnum_3", "mpscmm-msbd-common", new Object[0]), "C");

    private MultiLangEnumBridge bridge = null;

    private String value;

    private DiscountTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }
}
