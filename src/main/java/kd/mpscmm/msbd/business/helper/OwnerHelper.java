/*
 * Builds the query filter that limits which organizations can be chosen as an owner, and picks a
 * default owner, from the organization relation of a receiving organization. Every public method
 * ends in getOrgRelation, which reads a map whose "orgId" key holds a list of related organization
 * ids and whose "data" key holds a list of maps, each with "orgId" and "isDefault". The filter
 * methods turn the id list into an "id in" filter. The default-owner methods prefer the requesting
 * organization's settlement organization and otherwise use the entry flagged as default.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;

public class OwnerHelper {


    /**
     * @description  获取拥有者的过滤条件
     * @param        [ownerType, recOrg, pageCache]
     * @return       kd.bos.orm.query.QFilter
     **/
    public static QFilter getOwnerF7QFilter(String ownerType, DynamicObject recOrg, IPageCache pageCache){
        QFilter ownerF7QFilter ;

        // The constant comes first in equals, so a null ownerType takes the else branch instead of
        // throwing.
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)){
            ownerF7QFilter = getOwnerF7QFilter(recOrg,pageCache);
        }else {
            // A "1=1" expression is true for every row, so non-organization owner types get no
            // restriction.
            ownerF7QFilter = QFilter.of("1=1");
        }

        return ownerF7QFilter;
    };


    /**
     * @description  获取拥有者的过滤条件
     * @param        [recOrg, pageCache]
     * @return       kd.bos.orm.query.QFilter
     **/
    public static QFilter getOwnerF7QFilter( DynamicObject recOrg ,IPageCache pageCache){
        QFilter ownerF7QFilter ;
        // A null recOrg gives a null id, which skips the relation lookup and lands in the
        // fisaccounting fallback below.
        Long recOrgId = recOrg == null ? null : (Long) recOrg.getPkValue();
        List<Long> orgIds = null;
        if (recOrgId != null) {
            Map<String, Object> orgRelation = getOrgRelation(recOrgId);
            if (orgRelation != null && orgRelation.get("orgId") != null) {
                orgIds = (List<Long>) orgRelation.get("orgId");
            }
        }

        // With no related organizations the picker is opened to every row whose fisaccounting flag
        // is true, instead of to an empty list.
        if (orgIds == null || orgIds.isEmpty()) {
            ownerF7QFilter = new QFilter("fisaccounting", QCP.equals, Boolean.TRUE);
        } else {
            // The receiving organization's settlement organization is always made selectable: with
            // related ids [11, 12] and settlement id 13 the filter becomes id in [11, 12, 13],
            // while a settlement id of 12 leaves the list unchanged.
            Long recSettleOrg = OrgHelper.getSettleOrg(recOrgId);
            if (!orgIds.contains(recSettleOrg)) {
                orgIds.add(recSettleOrg);
            }
            ownerF7QFilter = new QFilter("id", QCP.in, orgIds);
        }
        return ownerF7QFilter;
    }

    public static QFilter getOwnerF7QFilter( DynamicObject recOrg ){
        QFilter ownerF7QFilter ;
        Long recOrgId = recOrg == null ? null : (Long) recOrg.getPkValue();
        List<Long> orgIds = null;
        if (recOrgId != null) {
            Map<String, Object> orgRelation = getOrgRelation(recOrgId);
            if (orgRelation != null && orgRelation.get("orgId") != null) {
                orgIds = (List<Long>) orgRelation.get("orgId");
            }
        }

        if (orgIds == null || orgIds.isEmpty()) {
            ownerF7QFilter = new QFilter("fisaccounting", QCP.equals, Boolean.TRUE);
        } else {
            Long recSettleOrg = OrgHelper.getSettleOrg(recOrgId);
            if (!orgIds.contains(recSettleOrg)) {
                orgIds.add(recSettleOrg);
            }
            ownerF7QFilter = new QFilter("id", QCP.in, orgIds);
        }
        return ownerF7QFilter;
    }






    /**
     * Same branching as the three-argument overload, but it delegates to the filter builder that
     * takes no page cache.
     */
    public static QFilter getOwnerF7QFilter( String ownerType ,DynamicObject recOrg ){
        QFilter ownerF7QFilter ;
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)){
            ownerF7QFilter = getOwnerF7QFilter(recOrg);
        }else {
            ownerF7QFilter = QFilter.of("1=1");
        }

        return ownerF7QFilter;
    }


    /**
     * The page cache is passed only to the settlement-organization lookup. Example: related ids
     * [11, 12] and requester settlement id 12 return 12; settlement id 13 falls through to the
     * entry marked default in "data", and no such entry yields null.
     */
    public static Long getDefaultOwner ( Long reqOrgId ,Long recOrgId, IPageCache pageCache){
        Map<String, Object> orgRelation = getOrgRelation(recOrgId);
        if (orgRelation == null) {
            return null;
        } else {
            List<Long> orgIds = (List<Long>) orgRelation.get("orgId");
            Long reqSettleId = OrgHelper.getSettleOrg(reqOrgId,pageCache);
            // A relation without an "orgId" list still reaches the default-entry scan rather than
            // failing here.
            if (orgIds != null && orgIds.contains(reqSettleId)) {
                return reqSettleId;
            } else {
                return getDefaultOwner(orgRelation);
            }
        }


    }


    public static Long getDefaultOwner ( Long reqOrgId ,Long recOrgId ){
        Map<String, Object> orgRelation = getOrgRelation(recOrgId);
        if (orgRelation == null) {
            return null;
        } else {
            List<Long> orgIds = (List<Long>) orgRelation.get("orgId");
            Long reqSettleId = OrgHelper.getSettleOrg(reqOrgId);
            if (orgIds != null && orgIds.contains(reqSettleId)) {
                return reqSettleId;
            } else {
                return getDefaultOwner(orgRelation);
            }
        }


    }

    public static Long getDefaultOwner (Long recOrgId){
        return getDefaultOwner(getOrgRelation(recOrgId));
    }

    /**
     * Returns the "orgId" of the first entry whose "isDefault" is true, so list order decides when
     * several are flagged; a null flag counts as false.
     */
    private static Long getDefaultOwner(Map<String, Object> orgRelation) {
        if (orgRelation == null) {
            return null;
        } else {
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) orgRelation.get("data");
            if (detailList != null) {
                for (Map<String, Object> detailMap : detailList) {
                    Boolean isDefault = (Boolean)detailMap.get("isDefault");
                    if (isDefault != null && isDefault) {
                        return (Long)detailMap.get("orgId");
                    }
                }
            }

            return null;
        }
    }
    /**
     * @description  orgRelation
     * @param        [recOrgId]
     * @return       java.util.Map<java.lang.String,java.lang.Object>
     **/
        private static Map<String, Object> getOrgRelation(Long recOrgId){
            // Every relation lookup in this class goes through here, so all of them share these
            // fixed arguments.
            return OrgHelper.getOrgRelation(recOrgId, "10", "05", "fromorg");
        }




}
