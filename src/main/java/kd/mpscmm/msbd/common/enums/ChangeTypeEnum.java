package kd.mpscmm.msbd.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 变更类型：新增、变更、作废
 */
public enum ChangeTypeEnum {

    // 新增
    ADD(new MultiLangEnumBridge("新增", "ChangeTypeEnum_0", "mpscmm-msbd-common", new Object[0]), "A"),
    // 变更
    UPDATE(new MultiLangEnumBridge("变更", "ChangeTypeEnum_1", "mpscmm-msbd-common", new Object[0]), "B"),
    // 作废
    CANCEL(new MultiLangEnumBridge("作废", "ChangeTypeEnum_2", "mpscmm-msbd-common", new Object[0]), "C");

    private MultiLangEnumBridge bridge = null;

    private String value;

    private ChangeTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * 是否作废行
     */
    public static boolean isCancel(String changeType) {
        return CANCEL.getValue().equals(changeType);
    }
}
