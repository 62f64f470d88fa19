/*
 * Checks that the cqhf_applierorg lookup on a payment application is empty until cqhf_applier is
 * set. After that it lists only the departments in that user's entryentity rows.
 */
package cqhf.hzsw.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class PayapplyPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theApplierDepartmentLookupListsOnlyTheAppliersDepartments() {
        DynamicObject sales = Data.save("bos_adminorg", "name", "销售部");
        // A second department that the user does not have must stay out of the list.
        Data.save("bos_adminorg", "name", "财务部");
        DynamicObject user = Data.object("bos_user", "name", "张三");
        Data.row(user, "entryentity", "dpt", sales);
        Store.save(user);
        Form form = Forms.open("ap_payapply");
        assertTrue(Forms.list(form.f7("cqhf_applierorg", "bos_adminorg")).isEmpty());

        form.setValue("cqhf_applier", user);
        List<DynamicObject> shown = Forms.list(form.f7("cqhf_applierorg", "bos_adminorg"));

        assertEquals(1, shown.size());
        assertEquals("销售部", shown.get(0).getString("name"));
    }
}
