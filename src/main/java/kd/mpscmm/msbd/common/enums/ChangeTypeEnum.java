/*
 * Change types of bill rows, each with its one-letter code.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 变更类型：新增、变更、作废
 */
public enum ChangeTypeEnum {

    // 新增
    ADD("A"),
    // 变更
    UPDATE("B"),
    // 作废
    CANCEL("C");

    private String value;

    private ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * 是否作废行
     */
    public static boolean isCancel(String changeType) {
        // Compares by code, so a null or unknown changeType is simply not a cancellation.
        return CANCEL.getValue().equals(changeType);
    }
}
