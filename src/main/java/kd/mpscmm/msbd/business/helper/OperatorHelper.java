package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 通过目标单据的组织和用户，判断操作员是否有效 可以通过判断操作员和操作员组，同时配合目标单据的组织，用户来判断操作员是否有效.
 * checkOperatorByOrgAndUser 校验操作员是否有效 checkOperatorGrpByOrgAndUser 校验操作员组是否有效 getAllOperatorGrpQFilter
 * 获取当前组织下，当前用户可用的操作员组的过滤条件 getAllOperatorGrps 获取当前组织下，当前用户可用的操作员组
 * 
 */
public class OperatorHelper {

    // -------------------------------------------操作员-------------------------------------------
    /**
     * 校验操作员是否有效
     * 
     * @param orgId 组织 id
     * @param userID 用户 id(按照参数的约定，应为目标单据的创建人)
     * 
     * @see 本方法按照单据上的单据创建人用户（非当前操作者）和组织id来作为参数进行校验。<br/>
     *          如果是只想要查当前操作者可见的数据，则请调用getAllOperatorGrps<br/>
     */
    public static boolean checkOperatorByOrgAndUser(String appId, String orgViewConst, String OperatorGrpType, Long orgId, Long userID) {
        long currUserID = Long.parseLong(RequestContext.get().getUserId());
        // 参数：是否启用操作员组隔离
        Boolean operatorgroupisolate = (Boolean)SysParamHelper.getSysParam(appId, orgViewConst, orgId, "foperatorgroupisolate");
        // With operator-group isolation on, only the bill creator passes. The current user comes
        // from the request context, while userID is the creator passed in, and the two are
        // compared by value.
        if (operatorgroupisolate) {
            // 判断是否同一个人
            if (currUserID != userID) {
                return false;
            }
        }
        // 根据参数获取当前组织，当前用户下对应的操作员id 操作员一般只有一个，但为了避免极端情况产生的异常数据，这里也用List比较好
        List<Long> operatorByOrgAndUser = getOperatorByOrgAndUser(orgId, OperatorGrpType, userID);
        // An empty result means userID is not a valid operator in any group of this type visible
        // to the organisation.
        if (CommonUtils.isNull(operatorByOrgAndUser)) {
            return false;
        }
        return true;
    }

    // -------------------------------------------操作员组-------------------------------------------
    /**
     * 校验操作员组是否可用
     * 
     * @param orgId 组织 id
     * @param userID 用户 id
     */
    public static boolean checkOperatorGrpByOrgAndUser(String appId, String orgViewConst, String OperatorGrpType, Long orgId,
            Long operatorGrpID, Long userID) {
        long currUserID = Long.parseLong(RequestContext.get().getUserId());
        // 参数：是否启用操作员组隔离
        Boolean operatorgroupisolate = (Boolean)SysParamHelper.getSysParam(appId, orgViewConst, orgId, "foperatorgroupisolate");
        // The check fails when isolation is on and the current user differs, or when the group is
        // not in the range getAllOperatorGrps gives for the organisation and user.
        if (operatorgroupisolate) {
            // 判断是否同一个人
            if (currUserID != userID) {
                return false;
            }
        }
        return getAllOperatorGrps(appId, orgViewConst, OperatorGrpType, orgId, userID).contains(operatorGrpID);
    }

    /**
     * 获取用于过滤操作员组的范围<br>
     * 
     * @param appId 业务应用的id
     * @param orgId 组织id
     * @param OperatorGrpType 操作员组对应的org_config_type的值
     * 
     * @see 本方法等同于getAllOperatorGrps用单据的组织id和当前用户userId作为参数的调用。<br/>
     *          如果有需要在数据权限中手写的，请用getAllOperatorGrps方法<br/>
     */
    public static List<Long> getAllOperatorGrps(String appId, String orgViewConst, String OperatorGrpType, Long orgId) {
        RequestContext requestContext = RequestContext.get();
        long userID = Long.parseLong(requestContext.getUserId());
        return getAllOperatorGrps(appId, orgViewConst, OperatorGrpType, orgId, userID);
    }

    /**
     * 获取用于过滤操作员组的范围<br>
     * 
     * @param appId 业务应用的id
     * @param orgId 组织id
     * @param OperatorGrpType 操作员组对应的org_config_type的值
     * @param userID 当前用户的id
     * 
     * @see 本方法是获取当前用户可见的操作员组范围列表，主要是在数据权限中使用的。
     * 如果只是想获取给定用户给定单据组织下的操作员组范围列表，请用getOperatorGrpByOrgAndUser方法。
     */
    public static List<Long> getAllOperatorGrps(String appId, String orgViewConst, String OperatorGrpType, Long orgId, Long userID) {
        // 参数：是否启用操作员组隔离
        Boolean operatorgroupisolate = (Boolean)SysParamHelper.getSysParam(appId, orgViewConst, orgId, "foperatorgroupisolate");
        List<Long> operatorGrps = null;
        // With isolation on, the range is the groups the user belongs to as an operator. Without
        // it, the range is every group of this type visible to the organisation.
        if (operatorgroupisolate) {
            // 根据参数获取当前用户下可用的操作员组范围
            operatorGrps = getOperatorGrpByOrgAndUser(orgId, OperatorGrpType, userID);
        } else {
            // 根据参数获取当前组织下可用的的操作员组范围
            operatorGrps = getOperatorGrpByOrg(orgId, OperatorGrpType);
        }
        return operatorGrps;
    }

    /**
     * 获取当前组织下，当前用户可用的操作员组的过滤条件
     * 
     * @param appId 业务应用的id
     * @param orgViewConst 归属单据的组织据点的数据权限实体的常量
     * @param OperatorGrpType 操作员组对应的org_config_type的值
     * @param orgIds 组织 id 集合
     * 
     * @see 注：本方法等同于getAllOperatorGrpQFilter用单据的组织id和当前用户userId作为参数的调用。<br/>
     *          如果有需要在数据权限中手写的，请用getAllOperatorGrpQFilter方法<br/>
     */
    public static QFilter getAllOperatorGrpQFilter(String appId, String orgViewConst, String OperatorGrpType, List<Long> orgIds) {
        RequestContext requestContext = RequestContext.get();
        long userID = Long.parseLong(requestContext.getUserId());
        return getAllOperatorGrpQFilter(appId, orgViewConst, OperatorGrpType, orgIds, userID);
    }

    /**
     * 获取当前组织下，当前用户可用的操作员组的过滤条件
     * 
     * @param appId 业务应用的id
     * @param orgViewConst 归属单据的组织据点的数据权限实体的常量
     * @param OperatorGrpType 操作员组对应的org_config_type的值
     * @param orgIds 组织 id,集合
     * @param userID 当前用户的id
     * 
     * @see 本方法是获取当前用户可见的操作员组范围列表，主要是在数据权限中使用的。
     *          如果只是想获取给定用户给定单据组织下的操作员组范围列表，请用getOperatorGrpByOrgAndUser方法。
     */
    public static QFilter getAllOperatorGrpQFilter(String appId, String orgViewConst, String OperatorGrpType, List<Long> orgIds, Long userID) {
        // 组织集合为空时不生成过滤条件
        if (CommonUtils.isNull(orgIds)) {
            return null;
        }
        QFilter qf = null;
        // 按组织逐个生成过滤条件，再用or拼接
        for (Long orgId : orgIds) {
            // 参数：是否启用操作员组隔离
            Boolean operatorgroupisolate = (Boolean)SysParamHelper.getSysParam(appId, orgViewConst, orgId, "foperatorgroupisolate");
            QFilter temp = null;
            if (operatorgroupisolate) {
                // 根据参数获取当前用户下可用的操作员组范围
                temp = QFilter.of("org = ? and operatorgroup in (?)", orgId,
                        getOperatorGrpByOrgAndUser(orgId, OperatorGrpType, userID));
            } else {
                // 根据参数获取当前组织下可用的操作员组范围
                temp = QFilter.of("org = ? and operatorgroup in (?)", orgId, getOperatorGrpByOrg(orgId, OperatorGrpType));
            }
            if (qf == null) {
                qf = temp;
            } else {
                // The first organisation's filter becomes the returned object, and later ones are
                // or-ed into it.
                qf.or(temp);
            }
        }
        return qf;
    }

    /**
     * 获取当前组织下，当前用户可用的操作员组<br/>
     * 
     * @param orgId 组织 id
     * @param OperatorGrpType 操作员组对应的org_config_type的值
     * @param userID 用户 id
     */
    public static List<Long> getOperatorGrpByOrgAndUser(Long orgId, String OperatorGrpType, Long userID) {
        List<Long> operatorGrpList = new ArrayList<>();
        // 操作员表中
        // 1、未失效
        // 2、在当前组织可见
        // 3、指定用户是操作员
        QFilter qf1 = BaseDataHelper.getBaseDataFilterByOrg("bd_operatorgroup", orgId, false);
        QFilter qf2 = new QFilter("operatorid", "=", userID);
        QFilter qf3 = new QFilter("opergrptype", "=", OperatorGrpType);
        QFilter qf4 = new QFilter("invalid", "=", Boolean.FALSE);
        // 本方法在公共过滤条件中会被调用，会循环调用，得改为走缓存
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", "id,operatorgrpid",
                new QFilter[] {qf1, qf2, qf3, qf4});
        if (!CommonUtils.isNull(map)) {
            // This yields one id per matching operator row, so a user listed twice in a group
            // repeats that group id. With no match an empty list is returned, never null.
            operatorGrpList = map.values().stream().map(dym -> dym.getLong("operatorgrpid")).collect(Collectors.toList());
        }
        return operatorGrpList;
    }

    /**
     * 获取当前组织下所有可见的操作员组<br/>
     * 
     * @param orgId 组织 id
     * @param OperatorGrpType 操作员组对应的org_config_type的值
     */
    public static List<Long> getOperatorGrpByOrg(Long orgId, String OperatorGrpType) {
        List<Long> operatorGrpList = new ArrayList<>();
        // 操作员组表中在当前组织下可见且类型匹配的
        QFilter qf1 = BaseDataHelper.getBaseDataFilterByOrg("bd_operatorgroup", orgId, false);
        QFilter qf2 = new QFilter("operatorgrouptype", "=", OperatorGrpType);
        // 本方法在公共过滤条件中会被调用，会循环调用，得改为走缓存
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id", new QFilter[] {qf1, qf2});
        if (!CommonUtils.isNull(map)) {
            operatorGrpList = map.values().stream().map(dym -> dym.getLong("id")).collect(Collectors.toList());
        }
        return operatorGrpList;
    }

    /**
     * 获取当前组织可见的操作员组中，指定用户对应的有效操作员
     */
    public static List<Long> getOperatorByOrgAndUser(Long orgId, String OperatorGrpType, Long userID) {
        // 1、操作员组在当前组织可见
        // 2、未失效
        // 3、指定用户是操作员
        List<Long> operatorGroupList = getOperatorGrpByOrg(orgId, OperatorGrpType);
        List<Long> operatorList = new ArrayList<>();
        // Operators are limited to the groups getOperatorGrpByOrg resolved for this organisation
        // and type.
        QFilter qf1 = new QFilter("operatorgrpid", "in", operatorGroupList);
        QFilter qf2 = new QFilter("invalid", "=", Boolean.FALSE);
        QFilter qf3 = new QFilter("operatorid", "=", userID);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[] {qf1, qf2, qf3});
        if (!CommonUtils.isNull(map)) {
            // An empty list is returned when nothing matches, never null.
            operatorList = map.values().stream().map(dym -> dym.getLong("id")).collect(Collectors.toList());
        }
        return operatorList;
    }
}
