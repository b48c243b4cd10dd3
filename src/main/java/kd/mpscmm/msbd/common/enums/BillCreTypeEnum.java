/*
 * Lists the ways a bill can be created, each with the code its value carries.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 单据生成方式：引入新增、API新增、手工新增
 */
public enum BillCreTypeEnum {

    // 引入新增
    IMPORTNEW("IMPORTNEW"),
    // API新增
    APINEW("APINEW"),
    // 手工新增
    ADDNEW("ADDNEW");

    private String value;

    private BillCreTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
