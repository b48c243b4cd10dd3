/*
 * Checks OrgHelper's lookups: settlement company, related orgs, permitted and default orgs, user
 * departments with the freeze check, and the default corporate org. The static helpers org, id and
 * relation save bos_org rows with extra field pairs, read a primary key and save
 * bos_org_biz_relation rows; OperatorHelperTest imports org and id as well. Each test builds a
 * small org graph and asserts the ids each helper returns.
 */
package kd.mpscmm.msbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.PageCache;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.OrgHelper;

class OrgHelperTest extends HostTest {

    /**
     * values must come in name/value pairs, and each pair is set before the single save.
     */
    static DynamicObject org(String number, Object... values) {
        DynamicObject org = create("bos_org", "number", number, "name", number);
        for (int i = 0; i < values.length; i += 2) {
            org.set((String) values[i], values[i + 1]);
        }
        DataStore.get().save(org);
        return org;
    }

    static Long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    static void relation(DynamicObject from, String fromView, DynamicObject to, String toView, boolean isDefault) {
        save("bos_org_biz_relation", "fromorg", from, "fromviewtype", fromView, "toorg", to, "toviewtype", toView,
                "isdefault", isDefault);
    }

    @Test
    void companyFollowsTheCorporationChainOrFallsBackToTheAccountingUnit() {
        // sales points to mid and mid to top, and top carries the duties value ,10,, so the
        // company of sales, and of top itself, is top.
        DynamicObject top = org("top", "duties", ",10,");
        DynamicObject mid = org("mid", "belongcorporation", top);
        DynamicObject sales = org("sales", "belongcorporation", mid);
        // selfCorp names itself as its corporation, so the chain from lost loops; the expected
        // result is null rather than a hang.
        DynamicObject selfCorp = org("self");
        selfCorp.set("belongcorporation", selfCorp);
        DataStore.get().save(selfCorp);
        DynamicObject lost = org("lost", "belongcorporation", selfCorp);
        // dept has no corporation, so the lookup falls back to its parent acc, which is flagged
        // fisaccounting.
        DynamicObject acc = org("acc", "fisaccounting", true);
        DynamicObject dept = org("dept", "parent", acc);

        assertEquals(id(top), OrgHelper.getSettleOrg(id(sales)));
        assertEquals(id(top), OrgHelper.getSettleOrg(id(top)));
        assertNull(OrgHelper.getSettleOrg(id(lost)));
        assertEquals(id(acc), OrgHelper.getSettleOrg(id(dept)));
        assertTrue(OrgHelper.getCompanyByOrgAndCorporation(id(lost), false, true).isEmpty());

        // A PageCache keeps the first answer: after dept loses its parent, the same cache still
        // returns acc, while a fresh cache gives null.
        PageCache cache = new PageCache();
        assertEquals(id(acc), OrgHelper.getSettleOrg(id(dept), cache));
        dept.set("parent", null);
        DataStore.get().save(dept);
        assertEquals(id(acc), OrgHelper.getSettleOrg(id(dept), cache));
        assertNull(OrgHelper.getSettleOrg(id(dept), new PageCache()));
    }

    @Test
    void relatedOrgsIncludeTheOrgItselfOnlyWithTheFunctionAndSomeRelation() {
        DynamicObject sales = org("sales", "functions", ",02,05,");
        DynamicObject other = org("other", "functions", ",02,");
        DynamicObject lonely = org("lonely", "functions", ",05,");
        DynamicObject owner = org("owner");
        relation(sales, "02", owner, "05", false);
        relation(other, "02", owner, "05", false);
        // sales has both functions 02 and 05, so it appears itself after owner; other has only 02,
        // so only its related owner is returned.
        assertEquals(List.of(id(owner), id(sales)), OrgHelper.getOrgRelationIncludeSelf(id(sales), "02", "05", "toorg"));
        assertEquals(List.of(id(owner)), OrgHelper.getOrgRelationIncludeSelf(id(other), "02", "05", "toorg"));
        // lonely has no relation, so the result is empty even though it has function 05; a null
        // org gives null.
        assertEquals(List.of(), OrgHelper.getOrgRelationIncludeSelf(id(lonely), "02", "05", "toorg"));
        // Asking for "fromorg" reverses the direction and lists both orgs related to owner.
        assertEquals(List.of(id(sales), id(other)), OrgHelper.getOrgRelationIncludeSelf(id(owner), "02", "05", "fromorg"));
        assertNull(OrgHelper.getOrgRelationIncludeSelf(null, "02", "05", "toorg"));
    }

    @Test
    void permittedOrgsAndTheDefaultOrg() {
        DynamicObject a = org("a", "functions", ",02,");
        DynamicObject b = org("b", "functions", ",02,");
        DynamicObject c = org("c", "functions", ",03,");
        DynamicObject user = create("bos_user", "number", "u");
        select(user, "permorgs", a, b, c);
        DataStore.get().save(user);
        RequestContext.get().setUserId(user.getPkValue().toString());
        // Of the user's permitted orgs a, b and c, only those with function 02 come back, and c
        // fails the check because it lacks 02.
        assertEquals(List.of(id(a), id(b)), OrgHelper.getHasPermissionOrgs("pm_purorderbill", "02", null));
        assertTrue(OrgHelper.checkHasPermissionOrg("pm_purorderbill", "02", id(b), null));
        assertFalse(OrgHelper.checkHasPermissionOrg("pm_purorderbill", "02", id(c), null));
        DynamicObject other = create("bos_user", "number", "other");
        select(other, "permorgs", a);
        DataStore.get().save(other);
        // An explicit user id replaces the current user, and that user is permitted only a, so b
        // fails.
        assertFalse(OrgHelper.checkHasPermissionOrg("pm_purorderbill", "02", id(b), id(other)));
        RequestContext.get().setOrgId(id(b));
        // A permitted request org is used as the default, an unpermitted one falls back to the
        // first permitted org a, and an unknown user gets null.
        assertEquals(id(b), OrgHelper.getDefaultOrg("pm_purorderbill", "02", null));
        RequestContext.get().setOrgId(id(c));
        assertEquals(id(a), OrgHelper.getDefaultOrg("pm_purorderbill", "02", null));
        RequestContext.get().setUserId("999");
        assertNull(OrgHelper.getDefaultOrg("pm_purorderbill", "02", null));
    }

    @Test
    void departmentsOfAUserAndTheFreezeCheck() {
        DynamicObject org = org("org", "functions", ",01,15,");
        DynamicObject dept = org("dept");
        DynamicObject frozen = org("frozen");
        // The relation runs from org under view 15 to frozen under view 01, and org has both
        // functions 01 and 15.
        relation(org, "15", frozen, "01", false);
        DynamicObject user = save("bos_user", "number", "u", "mainorg", dept);
        // These structure rows carry the freeze flags under view 1: dept is active and frozen is
        // frozen.
        save("bos_org_structure", "org", dept, "view", 1L, "isfreeze", false);
        save("bos_org_structure", "org", frozen, "view", 1L, "isfreeze", true);
        Long userId = id(user);
        RequestContext.get().setUserId(userId.toString());
        assertEquals(id(dept), OrgHelper.getDefaultDepartment(userId));
        assertEquals(id(dept), OrgHelper.getDefaultDepartmentObject().getPkValue());
        // The expected order is org, the related frozen org, then the user's main org dept.
        assertEquals(List.of(id(org), id(frozen), id(dept)), OrgHelper.getAllDefaultDepartment(id(org), userId));
        assertTrue(OrgHelper.checkDepartment(id(org), userId, id(dept)));
        // dept passes but frozen fails, and a null org fails too.
        assertFalse(OrgHelper.checkDepartment(id(org), userId, id(frozen)));
        // Returns true for org, whose related department frozen is frozen.
        assertTrue(OrgHelper.checkDepartmentIsfreeze(id(org)));
        assertFalse(OrgHelper.checkDepartment(null, userId, id(dept)));
    }

    @Test
    void defaultCorporateOrgTakesEachStageInTurn() {
        DynamicObject self = org("self", "fisaccounting", true);
        DynamicObject company = org("company");
        DynamicObject related = org("related");
        relation(related, "02", company, "10", true);
        DynamicObject corp = org("corp", "duties", ",10,");
        DynamicObject member = org("member", "belongcorporation", corp);
        DynamicObject selfCorp = org("selfcorp");
        selfCorp.set("belongcorporation", selfCorp);
        DataStore.get().save(selfCorp);
        DynamicObject acc = org("acc", "fisaccounting", true);
        DynamicObject upward = org("upward", "belongcorporation", selfCorp, "parent", acc);
        DynamicObject alone = org("alone");
        DynamicObject dutyTen = org("dutyten", "duties", ",10,");
        List<Long> ids = new ArrayList<>(List.of(id(self), id(related), id(member), id(upward), id(alone), id(dutyTen)));
        Map<Long, Long> result = OrgHelper.getDefaultCorporateOrg(ids, "02", "10", "toorg");
        Map<Long, Long> expected = new HashMap<>();
        expected.put(id(self), id(self));
        expected.put(id(related), id(company));
        expected.put(id(member), id(corp));
        expected.put(id(upward), id(acc));
        expected.put(id(alone), id(alone));
        expected.put(id(dutyTen), id(dutyTen));
        assertEquals(expected, result);
        // Only the relation stage applies here: related gives company, and alone, which has no
        // relation, gives null.
        assertEquals(id(company), OrgHelper.getOrgForFormDefObjValue(id(related), "02", "10", "toorg").getPkValue());
        assertNull(OrgHelper.getOrgForFormDefObjValue(id(alone), "02", "10", "toorg"));
    }
}
