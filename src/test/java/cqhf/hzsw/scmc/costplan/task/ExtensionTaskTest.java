/*
 * Sets up two running purchase contracts tied to a cost plan with a delay value of 5, saves
 * payment applications of several dates, runs ExtensionTask and checks the delay bills it writes.
 * Only yesterday's applications pushed from a daily bill count. For HT01 the balance is 1000000 −
 * 280000 locked = 720000, while the three-day-old application of 360000 and the unpushed one of
 * 999 leave it untouched. HT01 already has a delay bill, so a second row is appended there. HT02
 * has none, so a new bill is made carrying the contract's supplier. A second run appends one more
 * row to each bill.
 */
package cqhf.hzsw.scmc.costplan.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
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
import standin.Convert;
import standin.Data;
import standin.Store;
import standin.Values;

class ExtensionTaskTest {
    private DynamicObject plan;
    private DynamicObject purinfo;

    @BeforeEach
    void setUp() {
        Store.reset();
        DynamicObject wheat = Data.save("bd_material", "number", "06001", "group", Data.save("bd_materialgroup", "number", "06"));
        purinfo = Data.save("bd_materialpurinfo", "masterid", wheat);
        plan = Data.save("cqhf_costplan", "number", "YQ1", "cqhf_delay", new BigDecimal("5"),
                "cqhf_costtype", Data.save("cqhf_costtype", "number", "007"));
    }

    private static Date daysAgo(int days) {
        // Apply dates carry a 10:00 time, while cqhf_originaldate is compared with a midnight
        // date, so the saved date keeps only the day.
        return Values.toDate(LocalDate.now().minusDays(days).atTime(10, 0));
    }

    private void contract(String billno) {
        DynamicObject contract = Data.object("conm_purcontract", "billno", billno, "billstatus", "C", "validstatus", "B",
                "org", Data.save("bos_org", "number", "ORG"), "supplier", Data.save("bd_supplier", "number", "S-" + billno));
        Data.row(contract, "billentry", "material", purinfo);
        Data.row(contract, "billentry", "material", purinfo); // still one contract row
        Data.row(contract, "cqhf_costplan", "fbasedataid", plan);
        Store.save(contract);
    }

    /** A payment application of that apply date; pushed ones are pushed from a daily bill of that amount. */
    private void payApply(String contract, int daysAgo, String apply, String locked, boolean pushed) {
        DynamicObject bill = Data.object("ap_payapply");
        if (pushed) {
            DynamicObject dailyBill = Data.object("cqhf_dailybill", "cqhf_contract", contract);
            Data.row(dailyBill, "entryentity", "cqhf_provision", new BigDecimal(apply));
            Store.save(dailyBill);
            // For a pushed application the test takes the conversion's one target bill from Store,
            // so its entry already exists when the fields below are set.
            bill = Store.find("ap_payapply", Convert.pushSelected("cqhf_dailybill", "ap_payapply", dailyBill.getPkValue()).getTargetBillIds().iterator().next());
        } else {
            Data.row(bill, "entry", "e_applyamount", new BigDecimal(apply));
        }
        bill.set("applydate", daysAgo(daysAgo));
        // Both kinds of application get the contract number and locked amount on their first entry
        // row. The locked amount is what gets subtracted, as 1000000 − 280000 = 720000 shows.
        bill.getDynamicObjectCollection("entry").get(0).set("e_conbillnumber", contract);
        bill.getDynamicObjectCollection("entry").get(0).set("lockedamt", new BigDecimal(locked));
        Store.save(bill);
    }

    private static DynamicObjectCollection rows(String contract) {
        return BusinessDataServiceHelper.loadSingle("cqhf_delaybill", new QFilter[]{new QFilter("cqhf_contract", "=", contract)})
                .getDynamicObjectCollection("entryentity");
    }

    private static void assertRow(String balance, String delayAmount, DynamicObject row) {
        assertEquals(0, new BigDecimal(balance).compareTo(row.getBigDecimal("cqhf_balance")));
        assertEquals(0, new BigDecimal(delayAmount).compareTo(row.getBigDecimal("cqhf_delayamount")));
        assertEquals(0, new BigDecimal(delayAmount).compareTo(row.getBigDecimal("cqhf_nopayamounttotal")));
    }

    @Test
    void yesterdaysPushedApplicationsGiveADelayRowOnTheExistingBillAndANewBill() {
        contract("HT01");
        contract("HT02");
        DynamicObject existing = Data.object("cqhf_delaybill", "cqhf_contract", "HT01", "billstatus", "C",
                "cqhf_supplier", Data.save("bd_supplier", "number", "S-HT01"));
        Data.row(existing, "entryentity", "cqhf_balance", new BigDecimal("100"));
        Store.save(existing);
        payApply("HT01", 1, "1000000", "280000", true);
        payApply("HT01", 3, "360000", "0", true);
        payApply("HT01", 1, "999", "0", false);
        payApply("HT02", 1, "400000", "40000", true);

        new ExtensionTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObjectCollection old = rows("HT01");
        assertEquals(2, old.size());
        // A balance of 720000 gives a delay amount of 1.00, and 360000 gives 0.50; both equal
        // balance × 5 / 10000 / 360. The locked 280000 is kept as cqhf_payamount.
        assertRow("720000", "1.00", old.get(1));
        assertEquals(0, new BigDecimal("280000").compareTo(old.get(1).getBigDecimal("cqhf_payamount")));
        assertEquals(Values.toDate(LocalDate.now().minusDays(1)), old.get(1).getDate("cqhf_originaldate"));
        // HT02's new bill holds 400000 − 40000 locked = 360000.
        assertRow("360000", "0.50", rows("HT02").get(0));
        assertEquals("S-HT02", BusinessDataServiceHelper.loadSingle("cqhf_delaybill", new QFilter[]{new QFilter("cqhf_contract", "=", "HT02")})
                .getDynamicObject("cqhf_supplier").getString("number"));

        // Running again with the same applications appends another row to each bill rather than
        // skipping a day already written, so HT01 goes to 3 rows and HT02 to 2.
        new ExtensionTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(3, rows("HT01").size());
        assertEquals(2, rows("HT02").size());
    }
}
