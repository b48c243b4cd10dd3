package kd.mpscmm.msbd.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 货主类型
 */
public enum OwnerTypeEnum {

    // 业务组织
    OWNERTYPE_ORG(new MultiLangEnumBridge("业务组织", "OwnerTypeEnum_0", "mpscmm-msbd-common", new Object[0]), "bos_org");

    private MultiLangEnumBridge bridge = null;

    private String value;

    private OwnerTypeEnum(MultiLangEnumBridge bridge, String value) {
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
