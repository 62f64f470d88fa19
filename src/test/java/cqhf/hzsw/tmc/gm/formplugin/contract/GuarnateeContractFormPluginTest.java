/*
 * Checks the cqhf_contract picker on the guarantee contract form. The list shows only purchase
 * contracts for the form's org that are audited (C), have changestatus A and have cancelstatus A.
 * Closing the picker with selected rows adds one cqhf_relatedentry row per picked contract row,
 * filled from that row's values. The hyperlink on a related row opens the contract. contract saves
 * a contract with one fixed entry row.
 */
package cqhf.hzsw.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class GuarnateeContractFormPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /**
     * The fixed row has qty 10, price 10, amount 100, payable 4 and 40, and orderqty 6, and the
     * expected related values are checked against these.
     */
    private static DynamicObject contract(String billno, DynamicObject org, String status, String change, String cancel) {
        DynamicObject c = Data.object("conm_purcontract", "billno", billno, "org", org, "billstatus", status,
                "changestatus", change, "cancelstatus", cancel);
        Data.row(c, "billentry", "qty", new BigDecimal("10"), "amountandtax", new BigDecimal("100"), "payablepriceqty", new BigDecimal("4"),
                "payableamount", new BigDecimal("40"), "orderqty", new BigDecimal("6"), "priceandtax", new BigDecimal("10"),
                "materialname", "小麦", "cqhf_caigouding", "是");
        Store.save(c);
        return c;
    }

    @Test
    void pickingAContractRowFillsTheRelatedRowAndTheLinkOpensTheContract() {
        DynamicObject org = Data.save("bos_org", "name", "一厂");
        DynamicObject picked = contract("C1", org, "C", "A", "A");
        // Adds a second row with qty 20 to C1 and saves again, so picking both rows produces two
        // related rows.
        Data.row(picked, "billentry", "qty", new BigDecimal("20"));
        Store.save(picked);
        // C2 to C5 each break one rule: changestatus B1, cancelstatus B, billstatus A, and a
        // different org. So the list should hold C1 alone.
        contract("C2", org, "C", "B1", "A");
        contract("C3", org, "C", "A", "B");
        contract("C4", org, "A", "A", "A");
        contract("C5", Data.save("bos_org", "name", "二厂"), "C", "A", "A");
        Form form = Forms.open("gm_guaranteecontract");
        // The org is set before the click because the list is filtered by the form's org.
        form.setValue("org", org);

        form.click("cqhf_contract");
        List<DynamicObject> shown = Forms.list(form.view().lastShown());
        assertEquals(1, shown.size());
        assertEquals("C1", shown.get(0).getString("billno"));
        // Returns both of C1's entry rows as the picked billentry selection. The second related
        // row gets the qty of 20.
        form.closeChild(Forms.selection("billentry", picked.getDynamicObjectCollection("billentry").toArray(new DynamicObject[0])));
        assertEquals(0, new BigDecimal("20").compareTo(form.model().getEntryEntity("cqhf_relatedentry").get(1).getBigDecimal("cqhf_contractqty")));

        DynamicObject row = form.model().getEntryEntity("cqhf_relatedentry").get(0);
        assertEquals("C1", row.getString("cqhf_contract"));
        // Execute and invoice values both equal payablepriceqty 4 and payableamount 40. The
        // unexecuted values 6 and 60 agree with 10 − 4 and 100 − 40. orderqty 6 at price 10 agrees
        // with the orderamount of 60.
        String[][] expected = {{"cqhf_contractqty", "10"}, {"cqhf_contractamount", "100"}, {"cqhf_executeqty", "4"},
            {"cqhf_executeamount", "40"}, {"cqhf_invoicqty", "4"}, {"cqhf_invoicamount", "40"}, {"cqhf_unexecutedqty", "6"},
            {"cqhf_unexecutedamou", "60"}, {"cqhf_orderqty", "6"}, {"cqhf_orderamount", "60"}};
        // compareTo ignores decimal scale, and the field name is passed as the failure message.
        for (String[] e : expected) assertEquals(0, new BigDecimal(e[1]).compareTo(row.getBigDecimal(e[0])), e[0]);
        assertEquals("小麦", row.getString("cqhf_material"));
        assertEquals("是", row.getString("cqhf_caigouding"));
        // Clicking the contract link on the first related row opens C1 by its pk.
        form.hyperlink("cqhf_relatedentry", "cqhf_contract", 0);
        BillShowParameter bill = form.view().lastShown();
        assertEquals(picked.getPkValue(), bill.getPkId());
    }
}
