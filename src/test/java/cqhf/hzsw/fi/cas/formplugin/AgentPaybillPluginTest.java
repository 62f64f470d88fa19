/*
 * Checks that the cost-department lookup cqhf_fycdbm on an agent pay bill lists only organisations
 * below the bill's org. The lookup is empty before org is set. Once org is set to the group, it
 * shows the child and grandchild linked under view 1.
 */
package cqhf.hzsw.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class AgentPaybillPluginTest {
    private DynamicObject group;

    @BeforeEach
    void setUp() {
        Store.reset();
        group = Data.save("bos_org", "name", "集团");
        DynamicObject a = Data.save("bos_org", "name", "A");
        DynamicObject other = Data.save("bos_org", "name", "X");
        // A and A1 sit under the group in view 1. X1 hangs under another parent, and B is under
        // the group only in view 2, so neither of them may appear, and neither may the group
        // itself.
        Data.save("bos_org_structure", "view", 1L, "org", a, "parent", group);
        Data.save("bos_org_structure", "view", 1L, "org", Data.save("bos_org", "name", "A1"), "parent", a);
        Data.save("bos_org_structure", "view", 1L, "org", Data.save("bos_org", "name", "X1"), "parent", other);
        Data.save("bos_org_structure", "view", 2L, "org", Data.save("bos_org", "name", "B"), "parent", group);
    }

    private static List<String> names(List<DynamicObject> orgs) {
        return orgs.stream().map(o -> o.getString("name")).collect(Collectors.toList());
    }

    @Test
    void theCostDepartmentLookupListsOnlyTheOrgsBelowTheBillsOrg() {
        Form form = Forms.open("cas_agentpaybill");
        assertTrue(Forms.list(form.f7("cqhf_fycdbm", "bos_org")).isEmpty());

        form.setValue("org", group);

        assertEquals(List.of("A", "A1"), names(Forms.list(form.f7("cqhf_fycdbm", "bos_org"))));
    }
}
