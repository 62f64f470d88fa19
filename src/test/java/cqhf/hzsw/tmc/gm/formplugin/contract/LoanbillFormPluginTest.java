/*
 * Checks the cqhf_pledge picker on the loan bill form. The list shows only audited grain pledge
 * bills. Closing it with chosen pledge rows adds one cqhf_pledgeentry row per chosen row, copying
 * material, owner and amount and filling unreleased and unpledged quantities. The hyperlink then
 * opens the pledge bill.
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

class LoanbillFormPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void pickingAPledgeBillFillsARowPerPledgeRowAndTheLinkOpensIt() {
        DynamicObject material = Data.save("bd_material", "number", "M1");
        DynamicObject pledge = Data.object("cqhf_grainpledge", "billno", "ZY1", "billstatus", "C");
        // From these values the expected noreleaseqty 70 is consistent with qty 100 less released
        // 30, and the nopledgeqty 30 with bookqty 80 less pledged 50.
        Data.row(pledge, "entryentity", "cqhf_materiel", material, "cqhf_outowner", Data.save("bd_customer", "name", "货主"),
                "cqhf_qty", new BigDecimal("100"), "cqhf_bookqty", new BigDecimal("80"), "cqhf_releaseqty", new BigDecimal("30"),
                "cqhf_pledgeqty", new BigDecimal("50"), "cqhf_amount", new BigDecimal("1000"));
        // Only the first two of the three rows are picked, so the third, qty 9, must not appear.
        Data.row(pledge, "entryentity", "cqhf_qty", new BigDecimal("7"));
        Data.row(pledge, "entryentity", "cqhf_qty", new BigDecimal("9"));
        Store.save(pledge);
        // ZY2 is in status A, so the list holds only ZY1.
        Data.save("cqhf_grainpledge", "billno", "ZY2", "billstatus", "A");
        Form form = Forms.open("cfm_loanbill");

        form.click("cqhf_pledge");
        List<DynamicObject> shown = Forms.list(form.view().lastShown());
        assertEquals(1, shown.size());
        List<DynamicObject> picked = pledge.getDynamicObjectCollection("entryentity");
        form.closeChild(Forms.selection("entryentity", picked.get(0), picked.get(1)));

        List<DynamicObject> rows = form.model().getEntryEntity("cqhf_pledgeentry");
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("ZY1", row.getString("cqhf_pledge"));
        assertEquals(material.getPkValue(), row.getLong("cqhf_materiel"));
        // The owner field is read as text and shows the customer's name.
        assertEquals("货主", row.getString("cqhf_outowner"));
        assertEquals(0, new BigDecimal("1000").compareTo(row.getBigDecimal("cqhf_pledgeamount")));
        assertEquals(0, new BigDecimal("70").compareTo(row.getBigDecimal("cqhf_noreleaseqty")));
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("cqhf_nopledgeqty")));
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(1).getBigDecimal("cqhf_qty")));
        // Row 1 also comes from ZY1, so its link opens the same pledge bill.
        form.hyperlink("cqhf_pledgeentry", "cqhf_pledge", 1);
        BillShowParameter bill = form.view().lastShown();
        assertEquals("cqhf_grainpledge", bill.getFormId());
        assertEquals(pledge.getPkValue(), bill.getPkId());
    }
}
