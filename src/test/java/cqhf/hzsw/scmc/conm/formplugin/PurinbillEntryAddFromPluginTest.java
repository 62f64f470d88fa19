/*
 * Covers the order-picking flow on the im_purinbill form. Clicking cqhf_purorderbill opens a
 * pm_purorderbill list for the form's org. Closing that list with selected order rows adds one
 * form row per picked row, each holding the order's billno. A hyperlink on that cell opens the
 * order with that number, or shows a tip naming the number when no order has it.
 */
package cqhf.hzsw.scmc.conm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class PurinbillEntryAddFromPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void pickingOrderRowsFillsTheirNumbersAndTheLinkOpensTheOrder() {
        DynamicObject org = Data.save("bos_org", "number", "BY");
        DynamicObject order = Data.object("pm_purorderbill", "billno", "PO1", "billstatus", "C", "cancelstatus", "A");
        DynamicObject r1 = Data.row(order, "billentry");
        DynamicObject r2 = Data.row(order, "billentry");
        Store.save(order);
        // PO2 has billstatus "A" and PO3 has cancelstatus "B"; both must be left out of the list,
        // leaving only PO1.
        Data.save("pm_purorderbill", "billno", "PO2", "billstatus", "A", "cancelstatus", "A");
        Data.save("pm_purorderbill", "billno", "PO3", "billstatus", "C", "cancelstatus", "B");
        Form form = Forms.open("im_purinbill");
        form.setValue("org", org);

        form.click("cqhf_purorderbill");
        ListShowParameter list = form.view().lastShown();
        // The list is scoped to the org already set on the form.
        assertEquals(org.getPkValue(), list.getUseOrgId());
        List<DynamicObject> shown = Forms.list(list);
        assertEquals(1, shown.size());
        assertEquals("PO1", shown.get(0).getString("billno"));
        // Two rows picked from PO1's billentry give two form rows.
        form.closeChild(Forms.selection("billentry", r1, r2));

        List<DynamicObject> rows = form.model().getEntryEntity("billentry");
        assertEquals(2, rows.size());
        assertEquals("PO1", rows.get(0).getString("cqhf_purorderbill"));
        assertEquals("PO1", rows.get(1).getString("cqhf_purorderbill"));
        form.hyperlink("billentry", "cqhf_purorderbill", 1);
        BillShowParameter bill = form.view().lastShown();
        assertEquals(order.getPkValue(), bill.getPkId());
        // An unknown number typed into row 0 makes the link show a tip instead of opening a bill.
        form.setValue("cqhf_purorderbill", "PO9", 0);
        form.hyperlink("billentry", "cqhf_purorderbill", 0);
        assertEquals("未找到采购订单：PO9", form.view().tips().get(0));
    }
}
