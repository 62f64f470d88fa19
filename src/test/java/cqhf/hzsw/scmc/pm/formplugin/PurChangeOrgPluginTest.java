/*
 * Checks the purchase org-change form. The tradown operation opens the list of the new orders
 * recorded on the bill, under the target org. The picker offers order rows that other change bills
 * have not referenced and that are not fully transferred, and fills the remaining qty and the
 * amounts.
 */
package cqhf.hzsw.scmc.pm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class PurChangeOrgPluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void tradownOpensTheListOfTheNewOrders() {
        DynamicObject newOrg = Data.save("bos_org", "name", "采购二");
        Data.save("pm_purorderbill", "billno", "PO9", "org", newOrg);
        Data.save("pm_purorderbill", "billno", "PO8", "org", newOrg);
        // The change bill names the target org and lists only PO9 as a new bill, so PO8 in the
        // same org must not be shown.
        DynamicObject bill = Data.object("cqhf_purchangeorg", "cqhf_changeorg", newOrg);
        Data.row(bill, "entryentity", "cqhf_newbill", "PO9");
        Store.save(bill);
        Form form = Forms.open("cqhf_purchangeorg", bill.getPkValue());

        // Opening by primary key loads the saved bill, whose entry rows and org drive the list
        // below.
        form.doOperation("tradown");

        ListShowParameter list = form.view().lastShown();
        assertEquals("cqhf_purbilllayout", list.getBillFormId());
        // The list opens under the target org's id, with the cqhf_purbilllayout form.
        assertEquals(newOrg.getPkValue(), list.getUseOrgId());
        List<DynamicObject> shown = Forms.list(list);
        assertEquals(1, shown.size());
        assertEquals("PO9", shown.get(0).getString("billno"));

        // A fresh form with no change org set raises the tip instead of opening a list.
        form = Forms.open("cqhf_purchangeorg");
        form.doOperation("tradown");
        assertEquals("请先选择变更组织。", form.view().tips().get(0));
    }

    @Test
    void thePickerOffersRowsNotFullyTransferredAndFillsQtyLeftAndAmounts() {
        DynamicObject org = Data.save("bos_org", "name", "采购一");
        DynamicObject supplier = Data.save("bd_supplier", "name", "S1");
        DynamicObject order = Data.object("pm_purorderbill", "billno", "PO1", "org", org, "supplier", supplier);
        // Qty 10 with 4 already in cqhf_qtyfield1 leaves 6 to carry. Price 5 and price-with-tax
        // 5.65 give the amounts.
        DynamicObject free = Data.row(order, "billentry", "qty", new BigDecimal("10"), "cqhf_qtyfield1", new BigDecimal("4"),
                "receivebaseqtyup", new BigDecimal("10"), "price", new BigDecimal("5"), "priceandtax", new BigDecimal("5.65"));
        // Here cqhf_qtyfield1 equals qty 3, so this row is left out.
        Data.row(order, "billentry", "qty", new BigDecimal("3"), "cqhf_qtyfield1", new BigDecimal("3"), "receivebaseqtyup", new BigDecimal("3"));
        // This row is referenced below by another change bill and is excluded for that reason.
        DynamicObject used = Data.row(order, "billentry", "cqhf_qtyfield1", BigDecimal.ZERO, "receivebaseqtyup", BigDecimal.ONE);
        Store.save(order);
        DynamicObject other = Data.object("cqhf_purchangeorg");
        Data.row(other, "entryentity", "cqhf_purentryid", used.getPkValue());
        Store.save(other);
        Form form = Forms.open("cqhf_purchangeorg");

        form.click("cqhf_xsbillno");
        assertEquals(Collections.singletonList("请先选择采购组织。"), form.view().tips());

        form.setValue("org", org);
        form.click("cqhf_xsbillno");
        // Only the free row of PO1 is offered.
        DynamicObjectCollection offered = Forms.list(form.view().lastShown()).get(0).getDynamicObjectCollection("billentry");
        assertEquals(1, offered.size());
        assertEquals(free.getPkValue(), offered.get(0).getPkValue());

        form.closeChild(Forms.selection("billentry", free));
        DynamicObject row = form.model().getEntryEntity("entryentity").get(0);
        assertEquals("S1", row.getDynamicObject("cqhf_supplier").getString("name"));
        // Remaining qty: 10 − 4 = 6.
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("cqhf_qty")));
        // 6 × 5 = 30.
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("cqhf_amount")));
        // 6 × 5.65 = 33.9.
        assertEquals(0, new BigDecimal("33.9").compareTo(row.getBigDecimal("cqhf_amountandtax")));
        // Tax is the difference: 33.9 − 30 = 3.9.
        assertEquals(0, new BigDecimal("3.9").compareTo(row.getBigDecimal("cqhf_taxamount")));
    }
}
