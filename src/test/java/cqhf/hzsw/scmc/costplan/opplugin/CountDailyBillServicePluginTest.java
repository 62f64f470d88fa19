/*
 * Runs the count operation on a March 2024 daily bill and checks the stock, fee and share figures
 * it stores per row. Stock starts from an approved grain bill of 30 and falls with each approved
 * weighing of the same contract and material. Each day's fee is stock × the row's cqhf_stand,
 * accumulated in cqhf_capacityamount, and outflow takes a share of what remains.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;
import standin.Values;

class CountDailyBillServicePluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    private static Date date(int day) {
        return Values.toDate(LocalDate.of(2024, 3, day));
    }

    private static void assertDecimal(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void countGivesStockFeesAndTheShareOfTheOutflow() {
        DynamicObject wheat = Data.save("bd_material", "number", "06001");
        DynamicObject grain = Data.object("cqhf_grainbill", "billstatus", "C", "cqhf_contract", "HT01", "cqhf_purindate", date(1));
        Data.row(grain, "entryentity", "cqhf_qty", new BigDecimal("30"), "cqhf_materiel", wheat,
                "cqhf_warehouse", Data.save("bos_assistantdata_detail", "number", "CK1"));
        Store.save(grain);
        for (int day = 3; day <= 4; day++) {
            // Weighings of 10000 on day 3 and 5000 on day 4 lower stock by 10 and by 5.
            DynamicObject weighing = Data.object("sd_weighingbill", "billstatus", "C", "cqhf_datefield", date(day), "ycnetqty", new BigDecimal(day == 3 ? "10000" : "5000"));
            Data.row(weighing, "entryentity", "cqhf_htbh", "HT01", "material", Data.save("bd_materialpurinfo", "masterid", wheat));
            Store.save(weighing);
        }
        DynamicObject bill = Data.object("cqhf_dailybill", "billno", "RC-1", "cqhf_contract", "HT01", "cqhf_procurementtype", "cglx04",
                "cqhf_include", true, "cqhf_freestartday", date(1), "cqhf_startdate", date(2));
        for (int day = 1; day <= 4; day++) {
            Data.row(bill, "entryentity", "cqhf_paydate", date(day), "cqhf_materiel", wheat, "cqhf_stand", new BigDecimal("2"),
                    "cqhf_accrual", day == 3 ? new BigDecimal("10") : null);
        }
        Store.save(bill);

        OperationServiceHelper.executeOperate("count", "cqhf_dailybill", new Object[]{bill.getPkValue()}, OperateOption.create());

        // Results are read back by key, so the operation must save them.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cqhf_dailybill");
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entryentity");
        // Day 1 precedes the start date, so it carries 30 but no fee; day 3's share is 0.3333 × 60
        // = 19.998 and day 4's is 5/20 × 80.002 = 20.0005.
        String[][] expected = {{"30", "0", "0", "0"}, {"30", "60", "60", "0"}, {"20", "40", "100", "19.998"}, {"15", "30", "130", "20.0005"}};
        for (int i = 0; i < 4; i++) {
            assertDecimal(expected[i][0], rows.get(i).getBigDecimal("cqhf_qty"));
            assertDecimal(expected[i][1], rows.get(i).getBigDecimal("cqhf_amount"));
            assertDecimal(expected[i][2], rows.get(i).getBigDecimal("cqhf_capacityamount"));
            assertDecimal(expected[i][3], rows.get(i).getBigDecimal("cqhf_shared"));
        }
        // The remainder runs 60 + 40 − 19.998 = 80.002, then 80.002 + 30 − 20.0005 = 90.0015.
        assertDecimal("80.002", rows.get(2).getBigDecimal("cqhf_remain"));
        assertDecimal("90.0015", rows.get(3).getBigDecimal("cqhf_remain"));
        // With cqhf_accrual 10 set only on day 3, that row's proxy of 90 equals its running amount
        // 100 less 10.
        assertDecimal("90", rows.get(2).getBigDecimal("cqhf_proxy"));
        // The header total is the sum of the shares, 19.998 + 20.0005.
        assertDecimal("39.9985", stored.getBigDecimal("cqhf_totalshared"));
    }
}
