/*
 * Tests the payment-bill list button cqhf_updatedate. With rows selected it opens the date dialog,
 * and the date the dialog returns is written to bizdate and paydate of the selected bills in
 * status A only, followed by a tip that counts the changed bills. With nothing selected the dialog
 * never opens and a tip asks for a row.
 */
package cqhf.hzsw.fi.cas.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Forms;
import standin.ListForm;
import standin.Lists;
import standin.Store;

class PaybillListPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theDateFormChangesTheDatesOfTheDraftBillsOnly() {
        // One bill in status A and one in status C, both selected, so exactly one of them should
        // change.
        DynamicObject draft = Data.save("cas_paybill", "billstatus", "A");
        DynamicObject audited = Data.save("cas_paybill", "billstatus", "C");
        ListForm list = Lists.open("cas_paybill", Forms.selection(null, draft, audited));

        list.itemClick("cqhf_updatedate");
        assertEquals("cqhf_updatedate", list.view().lastShown().getFormId());
        Date date = new Date(1700000000000L);
        // Closing the child with a date stands for the user confirming the dialog, which triggers
        // the update of the selected bills.
        list.closeChild(date);

        assertEquals(date, Store.find(draft.getPkValue()).getDate("bizdate"));
        assertEquals(date, Store.find(draft.getPkValue()).getDate("paydate"));
        assertNull(Store.find(audited.getPkValue()).getDate("bizdate"));
        // The tip reports one bill because the status C bill is skipped.
        assertEquals("操作成功，共修改1张单据", list.view().tips().get(0));
    }

    @Test
    void noSelectionOpensNoDateForm() {
        // A null selection means no list rows are picked.
        ListForm list = Lists.open("cas_paybill", null);

        list.itemClick("cqhf_updatedate");

        assertTrue(list.view().shown().isEmpty());
        assertEquals("请选择一行数据进行处理", list.view().tips().get(0));
    }
}
