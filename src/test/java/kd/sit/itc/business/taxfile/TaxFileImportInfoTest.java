/*
 * Checks that TaxFileImportInfo works out the current user's import scope for tax files from the
 * permission grants and keeps the answers. setUp gives user 41 data rules on org, adminorg,
 * empgroup and taxunit for itc_taxfile, and an app-wide appempgroup list. The test compares each
 * getter with those grants. It also shows that a grant added after the first read leaves the
 * result unchanged. A super user is then scoped by the app-wide employee-group list and has no
 * tax-unit set.
 */
package kd.sit.itc.business.taxfile;

import static kd.sit.itc.business.StoreData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class TaxFileImportInfoTest {

    @BeforeEach
    void setUp() {
        // The store and the grant table are cleared first, so no rows or grants from another test
        // leak into the scope.
        DataStore.clear();
        SITPermissionServiceHelper.clearGrants();
        String app = "17/+CT1QBPNP";
        SITPermissionServiceHelper.grant(41L, app, "itc_taxfile", null, "org", List.of(1L, 2L));
        SITPermissionServiceHelper.grant(41L, app, "itc_taxfile", "47150e89000000ac", "adminorg", List.of(3L));
        SITPermissionServiceHelper.grant(41L, app, "itc_taxfile", "47150e89000000ac", "empgroup", List.of(10L, 11L, 12L));
        SITPermissionServiceHelper.grant(41L, app, "itc_taxfile", "47150e89000000ac", "taxunit", List.of(20L));
        SITPermissionServiceHelper.grant(null, "itc", null, null, "appempgroup", List.of(11L, 12L, 13L));
    }

    @Test
    void importScopeOfTheCurrentUserIsAskedOnce() {
        RequestContext.get().setCurrUserId(41L);
        long country = ItcTaxFileServiceImplTest.saveBaseData("bd_country", "DE");
        TaxFileImportInfo info = new TaxFileImportInfo();
        // With no sitbs_appcountry row the lookup fails with NumberFormatException. The same
        // instance finds DE once the row is added, so the failed attempt is not kept.
        assertThrows(NumberFormatException.class, info::getCountryDyn);
        row("sitbs_appcountry", "appnumber", "itc", "country", country);

        assertFalse(info.isSuperUser());
        assertEquals(Set.of(1L, 2L), info.getOrgIds());
        assertEquals(Set.of(3L), info.getAdminOrgIds());
        // The user's grant of 10, 11 and 12 meets the app-wide list of 11, 12 and 13, and only 11
        // and 12 are in both.
        assertEquals(Set.of(11L, 12L), info.getEmpGroupIds());
        assertEquals(Set.of(20L), info.getTaxUnitIds());
        assertEquals("DE", info.getCountryDyn().getString("number"));
        // The new org grant comes after getOrgIds was first read, and the next line still sees 1
        // and 2, so the instance answers from what it read before.
        SITPermissionServiceHelper.grant(41L, "17/+CT1QBPNP", "itc_taxfile", null, "org", List.of(7L));
        assertEquals(Set.of(1L, 2L), info.getOrgIds());

        // The super-user flag is revoked in finally, so a failed assertion cannot leave user 41 a
        // super user for later tests.
        PermissionServiceHelper.grantSuperUser(41L);
        try {
            TaxFileImportInfo superInfo = new TaxFileImportInfo();
            assertTrue(superInfo.isSuperUser());
            // For a super user the employee groups are the full app-wide list, 11, 12 and 13, with
            // no intersection, and the tax-unit set is null.
            assertEquals(Set.of(11L, 12L, 13L), superInfo.getEmpGroupIds());
            assertNull(superInfo.getTaxUnitIds());
        } finally {
            PermissionServiceHelper.revokeSuperUser(41L);
        }
    }
}
