/*
 * Checks the batch purchase-order change form. Its picker needs a purchasing org and offers only
 * rows that are open, belong to audited orders, and are not referenced by another change bill.
 * Picking a row copies the order's number, entry id, supplier, qty and price into the new entry
 * row.
 */
package cqhf.hzsw.scmc.pm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class BatchPurOrderPluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    /**
     * Builds, without saving, an order with the given status. Change, close and cancel status are
     * set to A and both flags to false, so only billno, status, org and supplier vary between
     * orders.
     */
    private static DynamicObject order(String billno, String status, DynamicObject org, DynamicObject supplier) {
        return Data.object("pm_purorderbill", "billno", billno, "billstatus", status, "org", org, "supplier", supplier, "changestatus", "A",
                "closestatus", "A", "cancelstatus", "A", "isvirtualbill", false, "inputamount", false);
    }

    @Test
    void thePickerOffersOpenRowsOfAuditedOrdersAndFillsTheEntry() {
        DynamicObject org = Data.save("bos_org", "name", "采购一");
        DynamicObject supplier = Data.save("bd_supplier", "name", "S1");
        DynamicObject audited = order("PO1", "C", org, supplier);
        // Referenced below by another change bill, so this row must not be offered.
        DynamicObject used = Data.row(audited, "billentry", "rowclosestatus", "A");
        // Close status B marks this row as closed, so it is excluded.
        Data.row(audited, "billentry", "rowclosestatus", "B");
        DynamicObject free = Data.row(audited, "billentry", "rowclosestatus", "A", "qty", new BigDecimal("6"), "price", new BigDecimal("10"));
        Store.save(audited);
        // Status A, unlike the audited status C, keeps the whole draft order out of the picker.
        DynamicObject draft = order("PO2", "A", org, supplier);
        Data.row(draft, "billentry", "rowclosestatus", "A");
        Store.save(draft);
        // The other change bill has cqhf_valid false, yet its reference still hides the row.
        DynamicObject other = Data.object("cqhf_batchangepurorder", "cqhf_valid", false);
        Data.row(other, "entryentity", "cqhf_purentryid", used.getPkValue());
        Store.save(other);
        Form form = Forms.open("cqhf_batchangepurorder");

        form.click("cqhf_xsbillno");
        assertEquals(Collections.singletonList("请先选择采购组织。"), form.view().tips());
        // Without an org the click shows only the tip and opens no list.
        assertTrue(form.view().shown().isEmpty());

        form.setValue("org", org);
        form.click("cqhf_xsbillno");
        List<DynamicObject> offered = Forms.list(form.view().lastShown());
        // One order, PO1, comes back holding just the free row.
        assertEquals(1, offered.size());
        DynamicObjectCollection offeredRows = offered.get(0).getDynamicObjectCollection("billentry");
        assertEquals(1, offeredRows.size());
        assertEquals(free.getPkValue(), offeredRows.get(0).getPkValue());

        form.closeChild(Forms.selection("billentry", free));
        DynamicObject row = form.model().getEntryEntity("entryentity").get(0);
        assertEquals("PO1", row.getString("cqhf_xsbillno"));
        // The entry keeps the picked row's primary key in cqhf_purentryid, the same field the
        // exclusion rule reads on other change bills.
        assertEquals(free.getPkValue(), row.get("cqhf_purentryid"));
        assertEquals("S1", row.getDynamicObject("cqhf_supplier").getString("name"));
        assertEquals(new BigDecimal("6"), row.get("cqhf_qty"));
        assertEquals(new BigDecimal("10"), row.get("cqhf_price"));
    }
}
