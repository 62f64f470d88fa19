/*
 * Checks the organisation lookup on the material requisition form. Orgs are linked through
 * structure rows in view 1, a business org is set on the form, and the test then reads what the
 * lookup on cqhf_orgfield offers.
 */
package cqhf.hzsw.scmc.im.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class MaterialReqOutBillPluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void theOrgLookupListsTheOrgsBelowTheBusinessOrg() {
        DynamicObject head = Data.save("bos_org", "name", "总部");
        DynamicObject branch = Data.save("bos_org", "name", "分部");
        DynamicObject depot = Data.save("bos_org", "name", "库点");
        Data.save("bos_org", "name", "外部");
        // The structure rows in view 1 put branch under head and depot under branch. The fourth
        // org has no structure row, so it should never be offered.
        Data.save("bos_org_structure", "view", 1L, "org", branch, "parent", head);
        Data.save("bos_org_structure", "view", 1L, "org", depot, "parent", branch);
        Form form = Forms.open("im_materialreqoutbill");

        // With no business org set, the lookup must offer nothing.
        assertTrue(Forms.list(form.f7("cqhf_orgfield", "bos_org")).isEmpty());

        form.setValue("bizOrg", head);
        List<Object> listed = new ArrayList<>();
        for (DynamicObject org : Forms.list(form.f7("cqhf_orgfield", "bos_org"))) listed.add(org.getPkValue());
        // The list must hold both lower levels, in the order branch then depot. Head itself and
        // the unlinked org are not expected.
        assertEquals(Arrays.asList(branch.getPkValue(), depot.getPkValue()), listed);
    }
}
