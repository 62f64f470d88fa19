/*
 * Sets up running contracts on a cost plan with a rate of 4.35, each prepaid yesterday by a
 * payment of type 202 in status D. It adds yesterday's settlements, runs PricingBillTask and
 * checks the pricing bill rows. A row's balance is the last row's balance plus yesterday's
 * prepayment less yesterday's settlement. Its interest equals balance × 4.35 / 100 / 360, rounded
 * to cents. A contract that has a bill gets a row appended with the next seq, and one without gets
 * a new bill whose unit price is the contract's 2500.
 */
package cqhf.hzsw.scmc.costplan.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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

class PricingBillTaskTest {
    private final Date yesterday = Values.toDate(LocalDate.now().minusDays(1).atTime(10, 0));
    private DynamicObject plan;
    private DynamicObject wheat;
    private DynamicObject purinfo;
    private DynamicObject prepayment;

    @BeforeEach
    void setUp() {
        Store.reset();
        wheat = Data.save("bd_material", "number", "06001", "group", Data.save("bd_materialgroup", "number", "06"));
        purinfo = Data.save("bd_materialpurinfo", "masterid", wheat);
        plan = Data.save("cqhf_costplan", "number", "DJ1", "cqhf_pricrate", new BigDecimal("4.35"),
                "cqhf_costtype", Data.save("cqhf_costtype", "number", "008"));
        prepayment = Data.save("cas_paymenttype", "number", "202");
    }

    /** A running contract of that number and yesterday's prepayment on it. */
    private void contract(String billno, String prepaid, DynamicObject... moreMaterials) {
        DynamicObject contract = Data.object("conm_purcontract", "billno", billno, "billstatus", "C", "validstatus", "B",
                "closestatus", "A", "terminatestatus", "A", "biztime", Values.toDate(LocalDate.now().minusDays(10)));
        Data.row(contract, "billentry", "material", purinfo, "price", new BigDecimal("2500"), "qty", new BigDecimal("100"));
        for (DynamicObject more : moreMaterials) Data.row(contract, "billentry", "material", more, "price", new BigDecimal("2500"));
        Data.row(contract, "cqhf_costplan", "fbasedataid", plan);
        Store.save(contract);
        DynamicObject payment = Data.object("cas_paybill", "billstatus", "D", "paymenttype", prepayment, "bizdate", yesterday);
        // The prepayment names wheat as its material, so on HT23 it covers only one of the two
        // materials.
        Data.row(payment, "entry", "conbillnumber", billno, "e_actamt", new BigDecimal(prepaid), "e_material", wheat);
        Store.save(payment);
    }

    /**
     * bills loads every pricing bill of the contract, so a second bill for one contract shows up
     * in the list's size.
     */
    private static List<DynamicObject> bills(String contract) {
        return List.of(BusinessDataServiceHelper.load("cqhf_pricingbill", "id", new QFilter[]{new QFilter("cqhf_contract", "=", contract)}));
    }

    private static void assertRow(String balance, String interest, DynamicObject row) {
        assertEquals(0, new BigDecimal(balance).compareTo(row.getBigDecimal("cqhf_paybalance")));
        assertEquals(0, new BigDecimal(interest).compareTo(row.getBigDecimal("cqhf_interest")));
        assertEquals(0, new BigDecimal(interest).compareTo(row.getBigDecimal("cqhf_unpaidamount")));
        assertEquals(0, new BigDecimal("4.35").compareTo(row.getBigDecimal("cqhf_usagerate")));
    }

    @Test
    void prepaymentLessSettlementGivesARowOnTheExistingBillAndANewBill() {
        contract("HT21", "5000");
        contract("HT22", "8000");
        DynamicObject existing = Data.object("cqhf_pricingbill", "cqhf_contract", "HT21", "billstatus", "C");
        // Three earlier rows, oldest first, end at a balance of 10000, which is what the appended
        // row builds on.
        for (int day = 3; day >= 1; day--) {
            Data.row(existing, "entryentity", "cqhf_paymentdate", Values.toDate(LocalDate.now().minusDays(day)),
                    "cqhf_paybalance", new BigDecimal("10000"), "cqhf_usagerate", new BigDecimal("4.35"));
        }
        Store.save(existing);
        DynamicObject settlement = Data.object("cqhf_pursettlement", "billstatus", "C", "cqhf_date", yesterday);
        // HT21 is settled for 3000 yesterday, so its new balance is 10000 + 5000 − 3000 = 12000.
        Data.row(settlement, "entryentity", "cqhf_conbillnumber", "HT21", "cqhf_subafteramount", new BigDecimal("3000"));
        // a contract of two materials, prepaid for one and settled for both
        DynamicObject rice = Data.save("bd_material", "number", "06002", "group", wheat.get("group"));
        contract("HT23", "6000", Data.save("bd_materialpurinfo", "masterid", rice));
        // Both materials' settlements on HT23 are subtracted even though the prepayment named only
        // wheat: 6000 − 1000 − 2000 = 3000, all on a single bill.
        Data.row(settlement, "entryentity", "cqhf_conbillnumber", "HT23", "cqhf_subafteramount", new BigDecimal("1000"), "cqhf_material", wheat);
        Data.row(settlement, "entryentity", "cqhf_conbillnumber", "HT23", "cqhf_subafteramount", new BigDecimal("2000"), "cqhf_material", rice);
        Store.save(settlement);
        // HT25 has a bill with a zero balance but no contract or payment in this test.
        DynamicObject settled = Data.object("cqhf_pricingbill", "cqhf_contract", "HT25", "billstatus", "C");
        Data.row(settled, "entryentity", "cqhf_paymentdate", yesterday, "cqhf_paybalance", BigDecimal.ZERO, "cqhf_usagerate", new BigDecimal("4.35"));
        Store.save(settled);

        new PricingBillTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObjectCollection old = bills("HT21").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(4, old.size());
        assertEquals(4, old.get(3).getInt("seq"));
        // 12000 × 4.35 / 100 / 360 = 1.45, and the settled 3000 is kept as cqhf_paymententry.
        assertRow("12000", "1.45", old.get(3));
        assertEquals(0, new BigDecimal("3000").compareTo(old.get(3).getBigDecimal("cqhf_paymententry")));
        DynamicObject created = bills("HT22").get(0);
        assertEquals(0, new BigDecimal("2500").compareTo(created.getBigDecimal("cqhf_unitprice")));
        assertEquals(0, new BigDecimal("8000").compareTo(created.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("cqhf_behalfamount")));
        // HT22 starts from nothing, so its balance is the 8000 prepaid, which is also kept as
        // cqhf_behalfamount; 8000 × 4.35 / 100 / 360 ≈ 0.97.
        assertRow("8000", "0.97", created.getDynamicObjectCollection("entryentity").get(0));
        assertEquals(1, bills("HT23").size());
        // 3000 × 4.35 / 100 / 360 ≈ 0.36.
        assertRow("3000", "0.36", bills("HT23").get(0).getDynamicObjectCollection("entryentity").get(0));
        // a zero day still gets its row, so the bill stays in the next day's run
        assertRow("0", "0", bills("HT25").get(0).getDynamicObjectCollection("entryentity").get(1));

        // A second run with the same payment and settlement adds 5000 − 3000 again to HT21's
        // 12000, giving a balance of 14000 and interest of 1.69.
        new PricingBillTask().execute(RequestContext.get(), new HashMap<>());

        assertRow("14000", "1.69", bills("HT21").get(0).getDynamicObjectCollection("entryentity").get(4));
        // HT22 ends with two bills, so the bill the first run created is not the one this run
        // extends.
        assertEquals(2, bills("HT22").size());
    }
}
