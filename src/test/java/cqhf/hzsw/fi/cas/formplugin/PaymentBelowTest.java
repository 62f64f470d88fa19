/*
 * Tests the payment summary bill cqhf_paysummarybill. Its entry rows open sorted by supplier
 * number. The below operation opens a cqhf_paybilllayout list of the payment bills pushed from the
 * applications its sub-rows cite, or shows a tip when none remain. setUp pushes one application
 * into a payment bill and stores an unrelated bill, PB2. It then opens a summary with three
 * out-of-order rows whose sub-rows each cite that application.
 */
package cqhf.hzsw.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import standin.Convert;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class PaymentBelowTest {
    private DynamicObject paybill;
    private Form form;

    @BeforeEach
    void setUp() {
        Store.reset();
        DynamicObject apply = Data.object("ap_payapply", "billno", "AP1");
        Data.row(apply, "entry", "e_applyamount", new BigDecimal("100"));
        Store.save(apply);
        // The paybill is the single target of pushing the application, so its key is the one below
        // must show.
        paybill = Store.find("cas_paybill", Convert.pushSelected("ap_payapply", "cas_paybill", apply.getPkValue()).getTargetBillIds().iterator().next());
        // PB2 is not made from the application and must not be listed.
        Data.save("cas_paybill", "billno", "PB2");
        DynamicObject summary = Data.object("cqhf_paysummarybill", "billno", "HZ1");
        // Numbers are stored as 30, 10, 20, so the open form must reorder them to 10, 20, 30.
        for (String number : new String[]{"30", "10", "20"}) {
            DynamicObject row = Data.row(summary, "entryentity", "cqhf_supplier", Data.save("bd_supplier", "number", number));
            Data.row(row, "cqhf_subentryentity", "cqhf_sourcebillid", apply.getPkValue());
        }
        Store.save(summary);
        form = Forms.open("cqhf_paysummarybill", summary.getPkValue());
    }

    @Test
    void rowsAreSortedAndBelowListsThePaymentBillsMadeFromTheApplications() {
        List<DynamicObject> rows = form.model().getEntryEntity("entryentity");
        assertEquals("10", rows.get(0).getString("cqhf_supplier.number"));
        assertEquals("30", rows.get(2).getString("cqhf_supplier.number"));

        form.doOperation("below");

        ListShowParameter list = form.view().lastShown();
        assertEquals("cqhf_paybilllayout", list.getBillFormId());
        List<DynamicObject> shown = Forms.list(list);
        assertEquals(1, shown.size());
        assertEquals(paybill.getPkValue(), shown.get(0).getPkValue());
    }

    @Test
    void rowsWithLetteredOrNoSupplierNumbersAreSortedToo() {
        DynamicObject summary = Data.object("cqhf_paysummarybill");
        Data.row(summary, "entryentity", "cqhf_supplier", Data.save("bd_supplier", "number", "GYS02"));
        // This row has no supplier. Since GYS01 must be at index 1 and GYS02 at index 2, it must
        // sort to index 0.
        Data.row(summary, "entryentity");
        Data.row(summary, "entryentity", "cqhf_supplier", Data.save("bd_supplier", "number", "GYS01"));
        Store.save(summary);

        List<DynamicObject> rows = Forms.open("cqhf_paysummarybill", summary.getPkValue()).model().getEntryEntity("entryentity");
        assertEquals("GYS01", rows.get(1).getString("cqhf_supplier.number"));
        assertEquals("GYS02", rows.get(2).getString("cqhf_supplier.number"));
    }

    @Test
    void belowGivesTheTipWhenThePaymentBillIsGone() {
        // With the pushed paybill deleted, the lookup finds nothing, so no list opens and only the
        // tip is shown.
        Store.delete("cas_paybill", paybill.getPkValue());

        form.doOperation("below");

        assertTrue(form.view().shown().isEmpty());
        assertEquals(List.of("没有查到此单据生成的付款处理!"), form.view().tips());
    }
}
