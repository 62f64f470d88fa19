/*
 * Sets up contracts tied to a cost plan with a fund rate of 2, saves each contract's receipt and
 * payment of today, runs FundOccupationTask and checks the capital bill rows it writes. A row's
 * balance is today's receipts less today's payables for that contract. Its interest equals balance
 * × 2 / 100 / 360, so 36000 gives 2.00 and 72000 gives 4.00. HT11 already has a bill, so the new
 * row is appended with the next seq, while HT12 gets a new bill. A second run gives the same
 * values again, because the earlier rows' balances play no part.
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
import standin.Data;
import standin.Store;
import standin.Values;

class FundOccupationTaskTest {
    /**
     * today carries a 10:00 time, yet cqhf_paydate is compared with a midnight date, so the task
     * stores only the day.
     */
    private final Date today = Values.toDate(LocalDate.now().atTime(10, 0));
    private DynamicObject plan;
    private DynamicObject purinfo;

    @BeforeEach
    void setUp() {
        Store.reset();
        DynamicObject wheat = Data.save("bd_material", "number", "06001", "group", Data.save("bd_materialgroup", "number", "06"));
        purinfo = Data.save("bd_materialpurinfo", "masterid", wheat);
        plan = Data.save("cqhf_costplan", "number", "ZJ1", "cqhf_fund", new BigDecimal("2"),
                "cqhf_costtype", Data.save("cqhf_costtype", "number", "003"));
    }

    private void contract(String billno, String received, String paid) {
        DynamicObject contract = Data.object("conm_purcontract", "billno", billno, "billstatus", "C", "validstatus", "B",
                "org", Data.save("bos_org", "number", "ORG"));
        Data.row(contract, "billentry", "material", purinfo, "qty", new BigDecimal("10"));
        Data.row(contract, "billentry", "material", purinfo, "qty", new BigDecimal("5")); // still one row a day
        Data.row(contract, "cqhf_costplan", "fbasedataid", plan);
        Store.save(contract);
        DynamicObject receipt = Data.object("cqhf_receiptbill", "cqhf_contract", billno, "cqhf_date", today);
        Data.row(receipt, "entryentity", "cqhf_amount", new BigDecimal(received));
        Store.save(receipt);
        DynamicObject payment = Data.object("cas_paybill", "bizdate", today);
        Data.row(payment, "entry", "contractnumber", billno, "e_payableamt", new BigDecimal(paid));
        Store.save(payment);
    }

    private static DynamicObjectCollection rows(String contract) {
        return BusinessDataServiceHelper.loadSingle("cqhf_capitalbill", new QFilter[]{new QFilter("cqhf_contract", "=", contract)})
                .getDynamicObjectCollection("entryentity");
    }

    private static void assertRow(int seq, String balance, String interest, DynamicObject row) {
        assertEquals(seq, row.getInt("seq"));
        assertEquals(0, new BigDecimal(balance).compareTo(row.getBigDecimal("cqhf_balance")));
        assertEquals(0, new BigDecimal(interest).compareTo(row.getBigDecimal("cqhf_interest")));
        assertEquals(0, new BigDecimal(interest).compareTo(row.getBigDecimal("cqhf_nopayamount")));
    }

    @Test
    void todaysReceiptsLessPayablesGiveARowOnTheExistingBillAndANewBill() {
        // For HT11, 50000 received − 14000 payable = 36000, and the 14000 is also saved as
        // cqhf_payamount.
        contract("HT11", "50000", "14000");
        contract("HT12", "72000", "0");
        DynamicObject existing = Data.object("cqhf_capitalbill", "cqhf_contract", "HT11", "billstatus", "C");
        // Three rows with a balance of 1 put the appended row at seq 4, and show that old balances
        // are not added to the new one.
        for (int i = 0; i < 3; i++) Data.row(existing, "entryentity", "cqhf_balance", BigDecimal.ONE);
        Store.save(existing);

        new FundOccupationTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObjectCollection old = rows("HT11");
        assertEquals(4, old.size());
        assertRow(4, "36000", "2.00", old.get(3));
        assertEquals(0, new BigDecimal("14000").compareTo(old.get(3).getBigDecimal("cqhf_payamount")));
        assertEquals(Values.toDate(LocalDate.now()), old.get(3).getDate("cqhf_paydate"));
        // For HT12, 72000 − 0 = 72000, on seq 1 of its new bill.
        assertRow(1, "72000", "4.00", rows("HT12").get(0));

        // The same receipts and payments apply again, so each bill gets one more row with equal
        // values: seq 5 on HT11 and seq 2 on the bill made by the first run.
        new FundOccupationTask().execute(RequestContext.get(), new HashMap<>());

        assertRow(5, "36000", "2.00", rows("HT11").get(4));
        assertRow(2, "72000", "4.00", rows("HT12").get(1));
    }
}
