/*
 * Drives the cqhf_subsidyapp form: clicking cqhf_purbillno opens a picker of purchase-in bills,
 * and closing the picker with a selected row fills the entry. The picker needs an org first and
 * offers only that org's bills. It leaves out rows that another saved subsidy application already
 * references through cqhf_purbillentryid.
 */
package cqhf.hzsw.scmc.im.formplugin;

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

class ApplicationOpTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void thePickerOffersTheOrgsUnusedPurchaseInRowsAndFillsTheEntry() {
        DynamicObject org = Data.save("bos_org", "name", "一库");
        DynamicObject material = Data.save("bd_material", "number", "M1");
        DynamicObject inBill = Data.object("im_purinbill", "billno", "RK1", "org", org);
        DynamicObject used = Data.row(inBill, "billentry", "qty", new BigDecimal("5"));
        DynamicObject free = Data.row(inBill, "billentry", "qty", new BigDecimal("8"), "cqhf_qtyfield2", new BigDecimal("7.9"),
                "material", Data.save("bd_materialinventoryinfo", "masterid", material));
        Store.save(inBill);
        DynamicObject elsewhere = Data.object("im_purinbill", "billno", "RK2", "org", Data.save("bos_org", "name", "二库"));
        Data.row(elsewhere, "billentry", "qty", BigDecimal.ONE);
        Store.save(elsewhere);
        DynamicObject other = Data.object("cqhf_subsidyapp");
        // This saved application already uses the first row, so only the second row of RK1 can be
        // offered.
        Data.row(other, "entryentity", "cqhf_purbillentryid", used.getPkValue());
        Store.save(other);
        Form form = Forms.open("cqhf_subsidyapp");

        form.click("cqhf_purbillno");
        // Without an org, the click gives one tip and opens nothing.
        assertEquals(Collections.singletonList("请先选择库存组织。"), form.view().tips());
        assertTrue(form.view().shown().isEmpty());

        form.setValue("org", org);
        form.click("cqhf_purbillno");
        List<DynamicObject> offered = Forms.list(form.view().lastShown());
        // RK2 belongs to another org, so only RK1 is offered.
        assertEquals(1, offered.size());
        DynamicObjectCollection offeredRows = offered.get(0).getDynamicObjectCollection("billentry");
        assertEquals(1, offeredRows.size());
        assertEquals(free.getPkValue(), offeredRows.get(0).getPkValue());

        form.closeChild(Forms.selection("billentry", free));
        DynamicObjectCollection rows = form.model().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("RK1", rows.get(0).getString("cqhf_purbillno"));
        assertEquals(free.getPkValue(), rows.get(0).get("cqhf_purbillentryid"));
        // The material is the inventory info's masterid, so its number is M1.
        assertEquals("M1", rows.get(0).getDynamicObject("cqhf_material").getString("number"));
        // equals is used here, not compareTo, so the scale must match as well: qty is the row's 8,
        // and cqhf_purqty copies cqhf_qtyfield2, 7.9.
        assertEquals(new BigDecimal("8"), rows.get(0).get("cqhf_qty"));
        assertEquals(new BigDecimal("7.9"), rows.get(0).get("cqhf_purqty"));
    }
}
