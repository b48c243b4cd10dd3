/*
 * Discount types with their codes; NULL is the literal text NULL used as a code, not a Java null.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 折扣方式：空、折扣率、单位折扣、定额折扣
 */
public enum DiscountTypeEnum {

    // 空
    NULL("NULL"),
    // 折扣率(%)
    DISRATE("A"),
    // 单位折扣
    UNITDIS("B"),
    // 定额折扣
    FIXEDDIS("C");

    private String value;

    private DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
