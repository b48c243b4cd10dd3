package kd.mpscmm.msbd.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 单据生成方式：引入新增、API新增、手工新增
 */
public enum BillCreTypeEnum {

    // 引入新增
    IMPORTNEW(new MultiLangEnumBridge("引入新增", "BillCreTypeEnum_0", "mpscmm-msbd-common", new Object[0]), "IMPORTNEW"),
    // API新增
    APINEW(new MultiLangEnumBridge("API新增", "BillCreTypeEnum_1", "mpscmm-msbd-common", new Object[0]), "APINEW"),
    // 手工新增
    ADDNEW(new MultiLangEnumBridge("手工新增", "BillCreTypeEnum_2", "mpscmm-msbd-common", new Object[0]), "ADDNEW");

    private MultiLangEnumBridge bridge = null;

    private String value;

    private BillCreTypeEnum(MultiLangEnumBridge bridge, String value) {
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
