/*
 * Checks the cqhf_pledge picker on the repayment bill form. The list shows only grain decom bills
 * in status C. Closing it with one chosen row adds exactly one cqhf_pledgeentry row, copying
 * warehouse, owner, amount and grain quantity. The row's hyperlink opens the decom bill.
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

class RepaymentbillFormPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void pickingADecomBillFillsARowPerItsRowAndTheLinkOpensIt() {
        DynamicObject warehouse = Data.save("bd_warehouse", "number", "W1");
        DynamicObject decom = Data.object("cqhf_graindecom", "billno", "JY1", "billstatus", "C");
        Data.row(decom, "entryentity", "cqhf_warehouse", warehouse, "cqhf_outowner", Data.save("bd_customer", "name", "货主"),
                "cqhf_qty", new BigDecimal("100"), "cqhf_amount", new BigDecimal("1000"), "cqhf_grainqty", new BigDecimal("90"));
        // This second row is not picked, and the size check of 1 shows that only chosen rows
        // become entries.
        Data.row(decom, "entryentity", "cqhf_qty", new BigDecimal("5"));
        Store.save(decom);
        // JY2 is in status B, so the list holds JY1 only.
        Data.save("cqhf_graindecom", "billno", "JY2", "billstatus", "B");
        Form form = Forms.open("cfm_repaymentbill");

        form.click("cqhf_pledge");
        List<DynamicObject> shown = Forms.list(form.view().lastShown());
        assertEquals(1, shown.size());
        form.closeChild(Forms.selection("entryentity", decom.getDynamicObjectCollection("entryentity").get(0)));

        assertEquals(1, form.model().getEntryEntity("cqhf_pledgeentry").size());
        DynamicObject row = form.model().getEntryEntity("cqhf_pledgeentry").get(0);
        assertEquals("JY1", row.getString("cqhf_pledge"));
        // The warehouse is read back as a reference whose long value is the warehouse pk.
        assertEquals(warehouse.getPkValue(), row.getLong("cqhf_warehouse"));
        assertEquals("货主", row.getString("cqhf_outowner"));
        assertEquals(0, new BigDecimal("1000").compareTo(row.getBigDecimal("cqhf_amount")));
        assertEquals(0, new BigDecimal("90").compareTo(row.getBigDecimal("cqhf_grainqty")));
        // The link opens form cqhf_graindecom with JY1's pk.
        form.hyperlink("cqhf_pledgeentry", "cqhf_pledge", 0);
        BillShowParameter bill = form.view().lastShown();
        assertEquals("cqhf_graindecom", bill.getFormId());
        assertEquals(decom.getPkValue(), bill.getPkId());
    }
}
