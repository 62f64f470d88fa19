/*
 * Calls count through OperationServiceImpl.localInvokeOperation on a daily bill with factory
 * weighing on, and checks the inflow, outflow and warehouse written to each row. Inflow comes from
 * approved grain bills of contract HT01, whether or not they name a warehouse, and the status B
 * bill of 50 is ignored.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.service.operation.OperationServiceImpl;
import standin.Data;
import standin.Store;
import standin.Values;

class CountInventoryServicePluginTest {
    private DynamicObject wheat;

    @BeforeEach
    void setUp() {
        Store.reset();
        wheat = Data.save("bd_material", "number", "06001");
    }

    private static Date date(int day) {
        return Values.toDate(LocalDate.of(2024, 3, day));
    }

    /**
     * Day 1's bill has no warehouse; each other bill gets warehouse CK followed by its day.
     */
    private void grainBill(int day, String qty, String status) {
        DynamicObject bill = Data.object("cqhf_grainbill", "billstatus", status, "cqhf_contract", "HT01", "cqhf_purindate", date(day));
        Data.row(bill, "entryentity", "cqhf_qty", new BigDecimal(qty), "cqhf_materiel", wheat,
                "cqhf_warehouse", day == 1 ? null : Data.save("bos_assistantdata_detail", "number", "CK" + day));
        Store.save(bill);
    }

    @Test
    void countTakesOutflowFromFactoryWeighingsAndInflowFromGrainBillsWithOrWithoutAWarehouse() {
        // The weighing's cqhf_datefield is 2 March while wbtime2 is 3 March; its 4000 lands on the
        // day-3 row.
        DynamicObject weighing = Data.object("sd_weighingbill", "billstatus", "C", "cqhf_datefield", date(2),
                "wbtime2", Values.toDate(LocalDateTime.of(2024, 3, 3, 10, 30)));
        Data.row(weighing, "entryentity", "cqhf_htbh", "HT01", "sumstockqty", new BigDecimal("4000"),
                "material", Data.save("bd_materialpurinfo", "masterid", wheat));
        Store.save(weighing);
        grainBill(1, "30", "C");
        grainBill(3, "12", "C");
        grainBill(3, "50", "B");
        DynamicObject bill = Data.object("cqhf_dailybill", "billno", "RC-1", "cqhf_contract", "HT01", "cqhf_procurementtype", "cglx04",
                "cqhf_iffactoryqty", true, "cqhf_dynamic", true, "cqhf_include", false, "cqhf_freeday", 1);
        // Rows are added day 3 first, and results are read back in that same order.
        Data.row(bill, "entryentity", "cqhf_paydate", date(3), "cqhf_materiel", wheat);
        Data.row(bill, "entryentity", "cqhf_paydate", date(1), "cqhf_materiel", wheat);
        Store.save(bill);

        new OperationServiceImpl().localInvokeOperation("count", new DynamicObject[]{bill}, OperateOption.create());

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cqhf_dailybill").getDynamicObjectCollection("entryentity");
        DynamicObject row = rows.get(0);
        // The outflow is 4000 / 1000 = 4, from the weighing's sumstockqty.
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("cqhf_outqty")));
        // Only the approved day-3 bill of 12 counts; the status B bill of 50 adds nothing.
        assertEquals(0, new BigDecimal("12").compareTo(row.getBigDecimal("cqhf_inqty")));
        // cqhf_countinqty holds 30, the quantity of the day-1 bill, while the day-3 row's own
        // inflow is 12.
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("cqhf_countinqty")));
        // The warehouse comes from the day-3 grain bill.
        assertEquals("CK3", row.getDynamicObject("cqhf_warehouse").getString("number"));
        assertEquals(0, new BigDecimal("30").compareTo(rows.get(1).getBigDecimal("cqhf_inqty")));
    }
}
