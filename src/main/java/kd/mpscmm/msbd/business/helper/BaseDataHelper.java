/*
 * Builds the platform's filter for the base data an organization may use, with an option to skip
 * filtering when no organization is given.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料
 */
public class BaseDataHelper {

    /**
     * 组织可用的基础资料过滤条件
     *
     * @param entityNumber 基础资料标识
     * @param orgId 组织
     * @param isEmptyForNoOrg 组织为空时是否不加条件
     */
    public static QFilter getBaseDataFilterByOrg(String entityNumber, Long orgId, boolean isEmptyForNoOrg) {
        // A null return means no filter at all; when isEmptyForNoOrg is false, a null orgId is
        // still passed on to the platform.
        if (orgId == null && isEmptyForNoOrg) {
            return null;
        }
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
    }
}
