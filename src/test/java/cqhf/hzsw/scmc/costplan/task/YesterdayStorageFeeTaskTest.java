/*
 * Sets up running contracts on a storage cost plan, adds yesterday's weighing and inbound bills
 * for HT31, runs YesterdayStorageFeeTask and checks the daily bill rows. HT31 already has a bill
 * with three rows, so yesterday's row is appended as seq 4. HT32 has none, so a new bill starts
 * with its first row. A second run appends again to both bills, giving seq 5 on HT31 and two rows
 * on HT32.
 */
package cqhf.hzsw.scmc.costplan.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Data;
import standin.Store;
import standin.Values;

class YesterdayStorageFeeTaskTest {
    private DynamicObject wheat;
    private DynamicObject purinfo;
    private DynamicObject plan;

    @BeforeEach
    void setUp() {
        Store.reset();
        wheat = Data.save("bd_material", "number", "06001", "group", Data.save("bd_materialgroup", "number", "06"));
        purinfo = Data.save("bd_materialpurinfo", "masterid", wheat);
        // The plan sets storage period A, the include flag, one free day and a standard of 2. The
        // same 2 is set as cqhf_stand on the existing rows.
        plan = Data.save("cqhf_costplan", "number", "CC1", "cqhf_storageperiod", "A", "cqhf_include", true, "cqhf_freeday", 1,
                "cqhf_standard", new BigDecimal("2"), "cqhf_costtype", Data.save("cqhf_costtype", "number", "002"));
    }

    private static Date daysAgo(int days) {
        return Values.toDate(LocalDate.now().minusDays(days));
    }

    private void contract(String billno) {
        DynamicObject contract = Data.object("conm_purcontract", "billno", billno, "billstatus", "C", "validstatus", "B",
                "closestatus", "A", "terminatestatus", "A", "biztime", daysAgo(10), "biztimeend", daysAgo(-300),
                "cqhf_assistantfield1", Data.save("bos_assistantdata_detail", "number", "cglx00"));
        Data.row(contract, "billentry", "material", purinfo, "qty", new BigDecimal("50"));
        Data.row(contract, "cqhf_costplan", "fbasedataid", plan);
        Store.save(contract);
    }

    private static DynamicObject bill(String contract) {
        return BusinessDataServiceHelper.loadSingle("cqhf_dailybill", new QFilter[]{new QFilter("cqhf_contract", "=", contract)});
    }

    private static void assertDecimal(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void yesterdaysRowGoesOnTheExistingBillAndANewBillAndCountRuns() {
        contract("HT31");
        contract("HT32");
        // The existing bill's procurement type is cglx00, the same number as the contracts'
        // cqhf_assistantfield1.
        DynamicObject existing = Data.object("cqhf_dailybill", "cqhf_contract", "HT31", "billstatus", "C", "cqhf_procurementtype", "cglx00",
                "cqhf_iffactoryqty", true, "cqhf_freestartday", daysAgo(10), "cqhf_startdate", daysAgo(8));
        // Only the day-4 row carries a counted quantity of 100, and the other two rows carry 0.
        for (int day = 4; day >= 2; day--) {
            Data.row(existing, "entryentity", "cqhf_paydate", daysAgo(day), "cqhf_materiel", wheat, "cqhf_stand", new BigDecimal("2"),
                    "cqhf_countinqty", new BigDecimal(day == 4 ? "100" : "0"), "cqhf_qty", new BigDecimal("100"));
        }
        Store.save(existing);
        Date weighed = Values.toDate(LocalDate.now().minusDays(1).atTime(10, 0));
        // The weighing is dated yesterday at 10:00. Its 12500 shows on the row as an outflow of
        // 12.5, that is, divided by 1000.
        DynamicObject weighing = Data.object("sd_weighingbill", "billstatus", "C", "biztime", weighed, "wbtime2", weighed,
                "ycnetqty", new BigDecimal("12500"), "cqhf_wl", wheat);
        Data.row(weighing, "entryentity", "cqhf_htbh", "HT31", "material", purinfo, "sumstockqty", new BigDecimal("12500"));
        Store.save(weighing);
        DynamicObject inbound = Data.object("cqhf_grainbill", "cqhf_contract", "HT31", "billstatus", "C", "cqhf_purindate", weighed);
        // Two inbound rows of 10 each, in two warehouses, are saved for HT31 yesterday, yet the
        // row's cqhf_inqty is asserted as 0.
        for (String store : new String[]{"CK1", "CK2"}) {
            Data.row(inbound, "entryentity", "cqhf_materiel", wheat, "cqhf_qty", BigDecimal.TEN, "cqhf_warehouse", Data.save("bos_assistantdata_detail", "number", store));
        }
        Store.save(inbound);

        new YesterdayStorageFeeTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObjectCollection old = bill("HT31").getDynamicObjectCollection("entryentity");
        assertEquals(4, old.size());
        DynamicObject row = old.get(3);
        assertEquals(4, row.getInt("seq"));
        // paydate is compared as a yyyy-MM-dd string, so the time of day stored does not matter.
        assertEquals(LocalDate.now().minusDays(1).toString(), new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("cqhf_paydate")));
        assertDecimal("0", row.getBigDecimal("cqhf_inqty"));
        assertDecimal("12.5", row.getBigDecimal("cqhf_outqty"));
        // count recomputes stock, fee and share from cqhf_countinqty and the outflow: 100 - 12.5, x 2, 12.5/100 x 600
        assertDecimal("87.5", row.getBigDecimal("cqhf_qty"));
        // 775 equals the 600 of the three earlier rows at 100 × 2 each, plus 87.5 × 2 = 175 for
        // yesterday.
        assertDecimal("775", row.getBigDecimal("cqhf_capacityamount"));
        assertDecimal("75", row.getBigDecimal("cqhf_shared"));
        DynamicObject created = bill("HT32");
        // The new bill's free start day is the contract's biztime of 10 days ago, and its start
        // date is one free day later, 9 days ago.
        assertEquals(daysAgo(10), created.getDate("cqhf_freestartday"));
        assertEquals(daysAgo(9), created.getDate("cqhf_startdate"));
        assertEquals(1, created.getDynamicObjectCollection("entryentity").get(0).getInt("seq"));
        // The new bill's first row takes the contract quantity of 50 as its inflow and has a stock
        // of 0.
        assertDecimal("50", created.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("cqhf_inqty"));
        assertDecimal("0", created.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("cqhf_qty"));

        // Running again appends one row per bill rather than skipping a day already written.
        new YesterdayStorageFeeTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(5, bill("HT31").getDynamicObjectCollection("entryentity").get(4).getInt("seq"));
        assertEquals(2, bill("HT32").getDynamicObjectCollection("entryentity").size());
    }
}
