/*
 * Checks OperatorHelper's operator and group queries against the app parameter
 * foperatorgroupisolate, which isolate sets per org. Setup saves orgs org and other, groups G1 and
 * G2 under org and G3 under other, and operators for users 10 in G1, 20 in G2 and 30 in G2 marked
 * invalid, then makes user 10 current. With isolation off any valid operator of the org passes;
 * with it on, only the groups that hold the current user count, so the results for user 20 and
 * group G2 flip.
 */
package kd.mpscmm.msbd.business;

import static kd.mpscmm.msbd.business.OrgHelperTest.id;
import static kd.mpscmm.msbd.business.OrgHelperTest.org;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.OperatorHelper;

class OperatorHelperTest extends HostTest {
    private DynamicObject org;
    private DynamicObject other;
    private DynamicObject g1;
    private DynamicObject g2;
    private DynamicObject g3;

    @BeforeEach
    void operators() {
        org = org("org");
        other = org("other");
        g1 = save("bd_operatorgroup", "number", "G1", "createorg", org, "operatorgrouptype", "CGZ");
        g2 = save("bd_operatorgroup", "number", "G2", "createorg", org, "operatorgrouptype", "CGZ");
        g3 = save("bd_operatorgroup", "number", "G3", "createorg", other, "operatorgrouptype", "CGZ");
        save("bd_operator", "number", "O1", "createorg", org, "operatorgrpid", g1, "operatorid", 10L, "opergrptype", "CGZ");
        save("bd_operator", "number", "O2", "createorg", org, "operatorgrpid", g2, "operatorid", 20L, "opergrptype", "CGZ");
        save("bd_operator", "number", "O3", "createorg", org, "operatorgrpid", g2, "operatorid", 30L, "opergrptype", "CGZ",
                "invalid", true);
        RequestContext.get().setUserId("10");
    }

    private void isolate(DynamicObject org, boolean on) {
        // The parameter is stored under app "pm", the code "02" and the org id, the same values
        // each OperatorHelper call passes.
        SystemParamServiceHelper.setAppParameter("pm", "02", id(org), "foperatorgroupisolate", on);
    }

    @Test
    void operatorCheckWithIsolationOffAndOn() {
        isolate(org, false);
        assertTrue(OperatorHelper.checkOperatorByOrgAndUser("pm", "02", "CGZ", id(org), 20L));
        // Operator 30 fails even with isolation off because its row is marked invalid.
        assertFalse(OperatorHelper.checkOperatorByOrgAndUser("pm", "02", "CGZ", id(org), 30L));
        assertTrue(OperatorHelper.checkOperatorGrpByOrgAndUser("pm", "02", "CGZ", id(org), id(g2), 20L));
        // G3 belongs to the other org, so it fails for org.
        assertFalse(OperatorHelper.checkOperatorGrpByOrgAndUser("pm", "02", "CGZ", id(org), id(g3), 20L));
        isolate(org, true);
        // With isolation on, only G1, the current user's group, counts, so user 20 in G2 fails and
        // user 10 passes.
        assertFalse(OperatorHelper.checkOperatorByOrgAndUser("pm", "02", "CGZ", id(org), 20L));
        assertTrue(OperatorHelper.checkOperatorByOrgAndUser("pm", "02", "CGZ", id(org), 10L));
        assertFalse(OperatorHelper.checkOperatorGrpByOrgAndUser("pm", "02", "CGZ", id(org), id(g2), 20L));
        assertTrue(OperatorHelper.checkOperatorGrpByOrgAndUser("pm", "02", "CGZ", id(org), id(g1), 10L));
        // G2 fails for user 10 because the current user is not in it.
        assertFalse(OperatorHelper.checkOperatorGrpByOrgAndUser("pm", "02", "CGZ", id(org), id(g2), 10L));
    }

    @Test
    void groupsAreTheOrgsOrOnlyTheUsersWithIsolation() {
        isolate(org, false);
        // Without isolation all of org's groups come back, in the order G1, G2; with isolation
        // only the current user's group G1 remains.
        assertEquals(List.of(id(g1), id(g2)), OperatorHelper.getAllOperatorGrps("pm", "02", "CGZ", id(org)));
        isolate(org, true);
        assertEquals(List.of(id(g1)), OperatorHelper.getAllOperatorGrps("pm", "02", "CGZ", id(org)));
    }

    @Test
    void groupFilterIsOredPerOrgAndNullForNoOrgs() {
        // org is isolated and other is not, so the filter admits G1 for org and other's own groups
        // for other; S2 (G2 under org) and S3 (G2, which belongs to org, under other) drop out,
        // leaving only S1.
        isolate(org, true);
        isolate(other, false);
        DynamicObject mine = save("sm_salorder", "billno", "S1", "org", org, "operatorgroup", g1);
        save("sm_salorder", "billno", "S2", "org", org, "operatorgroup", g2);
        save("sm_salorder", "billno", "S3", "org", other, "operatorgroup", g2);
        QFilter filter = OperatorHelper.getAllOperatorGrpQFilter("pm", "02", "CGZ", List.of(id(org), id(other)));
        assertEquals(Set.of(mine.getPkValue()), BusinessDataServiceHelper.loadFromCache("sm_salorder", filter.toArray()).keySet());
        // An empty org list gives null rather than a filter.
        assertNull(OperatorHelper.getAllOperatorGrpQFilter("pm", "02", "CGZ", List.of()));
    }
}
