/*
 * A single owner type whose value is the entity number of the organization.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 货主类型
 */
public enum OwnerTypeEnum {

    // 业务组织
    OWNERTYPE_ORG("bos_org");

    private String value;

    private OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
