/*
 * Checks how OwnerHelper builds the owner picker filter and picks a default owner, using org and
 * relation fixtures from OrgHelperTest. Each case builds orgs and relations first, then calls the
 * helper. owners() runs the returned filter against cached bos_org data so that assertions compare
 * sets of org ids.
 */
package kd.mpscmm.msbd.business;

import static kd.mpscmm.msbd.business.OrgHelperTest.id;
import static kd.mpscmm.msbd.business.OrgHelperTest.org;
import static kd.mpscmm.msbd.business.OrgHelperTest.relation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.helper.OwnerHelper;

class OwnerHelperTest extends HostTest {

    /**
     * Applies the filter to the cached bos_org rows and keeps only their keys, so asserts compare
     * id sets without caring about row order.
     */
    private static Set<Object> owners(QFilter filter) {
        return BusinessDataServiceHelper.loadFromCache("bos_org", filter.toArray()).keySet();
    }

    @Test
    void orgOwnersAreTheRelatedOrgsPlusTheSettleOrgOrElseAccountingOrgs() {
        // settle is the only org given duties ",10," and fisaccounting true, which makes it the
        // accounting org that the fallback cases below return.
        DynamicObject settle = org("settle", "duties", ",10,", "fisaccounting", true);
        DynamicObject rec = org("rec", "belongcorporation", settle);
        DynamicObject ownerA = org("ownerA");
        DynamicObject lonely = org("lonely", "belongcorporation", settle);
        relation(ownerA, "10", rec, "05", false);
        relation(settle, "10", rec, "05", false);
        // rec has relations to both ownerA and settle, so both show up as owners; rec's own
        // corporation is not added on top.
        assertEquals(Set.of(id(ownerA), id(settle)), owners(OwnerHelper.getOwnerF7QFilter("bos_org", rec, new PageCache())));
        relation(settle, "10", lonely, "05", false);
        // lonely's only relation is to settle, so the result is just settle and ownerA does not
        // leak in from rec.
        assertEquals(Set.of(id(settle)), owners(OwnerHelper.getOwnerF7QFilter("bos_org", lonely)));

        DynamicObject norel = org("norel");
        // norel has no relations at all, so the filter falls back to the accounting orgs, which
        // here means only settle.
        assertEquals(Set.of(id(settle)), owners(OwnerHelper.getOwnerF7QFilter("bos_org", norel)));
        // A null org with a page cache gives the same accounting-org fallback.
        assertEquals(Set.of(id(settle)), owners(OwnerHelper.getOwnerF7QFilter("bos_org", null, new PageCache())));
        // For a bd_supplier form the filter does not narrow by relations; all five orgs created in
        // this test pass it.
        assertEquals(5, owners(OwnerHelper.getOwnerF7QFilter("bd_supplier", rec)).size());
    }

    @Test
    void defaultOwnerIsTheRequestersSettleOrgThenTheFlaggedOneThenNone() {
        DynamicObject settle = org("settle", "duties", ",10,");
        DynamicObject req = org("req", "belongcorporation", settle);
        DynamicObject rec = org("rec");
        DynamicObject flagged = org("flagged");
        relation(flagged, "10", rec, "05", true);
        // At this point the flagged relation (last argument true) is the only one on rec, so it
        // wins even though req's corporation is settle.
        assertEquals(id(flagged), OwnerHelper.getDefaultOwner(id(req), id(rec), new PageCache()));
        relation(settle, "10", rec, "05", false);
        // Once req's settle org is related to rec, it takes precedence over the flagged relation.
        assertEquals(id(settle), OwnerHelper.getDefaultOwner(id(req), id(rec)));
        // With no requester, the flagged relation of the receiving org decides.
        assertEquals(id(flagged), OwnerHelper.getDefaultOwner(id(rec)));
        // req has no relations as a receiving org, so no default owner is found.
        assertNull(OwnerHelper.getDefaultOwner(id(req)));
    }
}
