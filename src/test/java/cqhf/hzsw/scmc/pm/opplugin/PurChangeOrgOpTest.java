/*
 * Checks that auditing a cqhf_purchangeorg bill copies each referenced purchase order into the
 * bill's target org and closes the source orders. The order helper saves audited orders with two
 * entry rows. The test links the first row of each order to a change row, runs audit through
 * OperationServiceHelper, then reloads the change bill and the orders. It checks the new numbers,
 * amounts, copied quantities, the count of stored orders and which orders end with close status B.
 */
package cqhf.hzsw.scmc.pm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class PurChangeOrgOpTest {
    @BeforeEach
    void clean() {
        // Empties the shared store before each test, so the count of pm_purorderbill objects
        // asserted later only includes bills made here.
        Store.reset();
    }

    /**
     * Saves an audited (billstatus C) order under org with two entry rows. Only the first row has
     * joinqty 5 and invqty 3, so the test can see these are not carried into the copy. The second
     * row, qty 7, shows that rows not named by the change bill are left out.
     */
    private static DynamicObject order(String billno, DynamicObject org) {
        DynamicObject order = Data.object("pm_purorderbill", "billno", billno, "billstatus", "C", "org", org);
        Data.row(order, "billentry", "qty", new BigDecimal("20"), "entryrecorg", org, "joinqty", new BigDecimal("5"), "invqty", new BigDecimal("3"));
        Data.row(order, "billentry", "qty", new BigDecimal("7"), "entryrecorg", org);
        Store.save(order);
        return order;
    }

    @Test
    void auditClonesEachOrderToTheNewOrgUnderANewNumberAndClosesTheOriginals() {
        DynamicObject oldOrg = Data.save("bos_org", "number", "ORG1");
        DynamicObject newOrg = Data.save("bos_org", "number", "ORG2");
        DynamicObject warehouse = Data.save("bd_warehouse", "number", "W2");
        // The change bill is built but not saved here; reloading it by pk afterwards relies on the
        // audit operation storing it.
        DynamicObject change = Data.object("cqhf_purchangeorg", "billno", "QG-1", "billstatus", "B", "cqhf_changeorg", newOrg);
        for (String billno : new String[]{"PO-1", "PO-2"}) {
            DynamicObject order = order(billno, oldOrg);
            // Each change row names an order and that order's first entry row. It carries amount
            // 100, tax 13, total 113 and qty 10, which the copied order is expected to take over
            // in place of the source row's 20.
            Data.row(change, "entryentity", "cqhf_purbillid", order.getPkValue(), "cqhf_changewarehouse", warehouse,
                    "cqhf_purentryid", order.getDynamicObjectCollection("billentry").get(0).getPkValue(),
                    "cqhf_amount", new BigDecimal("100"), "cqhf_taxamount", new BigDecimal("13"), "cqhf_amountandtax", new BigDecimal("113"),
                    "cqhf_qty", new BigDecimal("10"), "cqhf_sitenum", 3L, "cqhf_estimatenum", 5L);
        }

        assertTrue(OperationServiceHelper.executeOperate("audit", "cqhf_purchangeorg", new DynamicObject[]{change}, OperateOption.create()).isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(change.getPkValue(), "cqhf_purchangeorg");
        assertTrue(stored.getBoolean("cqhf_ispur"));
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entryentity");
        String first = rows.get(0).getString("cqhf_newbill");
        String second = rows.get(1).getString("cqhf_newbill");
        // A new number is the target org number followed by digits. substring(4) strips "ORG2",
        // and the second number must be the first plus one, so the two clones are numbered in row
        // order from one counter.
        assertTrue(first.matches("ORG2\\d+"), first);
        assertEquals(Long.parseLong(first.substring(4)) + 1, Long.parseLong(second.substring(4)));
        DynamicObject clone = BusinessDataServiceHelper.loadSingle("pm_purorderbill", new QFilter[]{new QFilter("billno", "=", first)});
        assertEquals("ORG2", clone.getDynamicObject("org").getString("number"));
        // The total 113 is the change row's cqhf_amountandtax, not a value computed from the
        // source order.
        assertEquals(new BigDecimal("113"), clone.getBigDecimal("totalallamount"));
        // Only the referenced row is copied; the source order's qty 7 row is absent.
        assertEquals(1, clone.getDynamicObjectCollection("billentry").size());
        DynamicObject row = clone.getDynamicObjectCollection("billentry").get(0);
        assertEquals(new BigDecimal("10"), row.getBigDecimal("qty"));
        // 10.5 is the new qty 10 times 1.05. compareTo is used so the decimal scale does not
        // matter.
        assertEquals(0, new BigDecimal("10.5").compareTo(row.getBigDecimal("receiveqtyup")));
        // The sum of the two signums is 0 when both quantities are zero, which is the expected
        // result after joinqty 5 and invqty 3 are not copied.
        assertEquals(0, row.getBigDecimal("joinqty").signum() + row.getBigDecimal("invqty").signum());
        assertEquals("ORG2", row.getDynamicObject("entryrecorg").getString("number"));
        // Two source orders plus two clones.
        assertEquals(4, Store.all("pm_purorderbill").size());
        List<String> closed = new ArrayList<>();
        // Only orders with closestatus B are returned; the expected list holds exactly the two
        // sources in order, so the clones must remain open.
        for (DynamicObject o : QueryServiceHelper.query("pm_purorderbill", "billno", new QFilter[]{new QFilter("closestatus", "=", "B")})) {
            closed.add(o.getString("billno"));
        }
        assertEquals(List.of("PO-1", "PO-2"), closed);
    }
}
