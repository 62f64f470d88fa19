/*
 * Checks the batch purchase-order change operations. Save leaves the order untouched. Audit copies
 * the changed prices and amounts of change type A into the order rows, recomputes the order totals
 * over all rows, and marks the change bill valid.
 */
package cqhf.hzsw.scmc.pm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class BatchPurOrderOPTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    /**
     * Shorthand for building BigDecimal values from strings.
     */
    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    @Test
    void changeTypeAWritesTheChangedPricesIntoTheOrderOnAuditNotOnSaveAndRecomputesTotals() {
        // The starting total of 169.5 is 113 + 56.5, the two rows before any change.
        DynamicObject order = Data.object("pm_purorderbill", "billno", "PO-1", "totalallamount", d("169.5"));
        // Only the first row carries changed values: price 10 becomes 12 and amountandtax 113
        // becomes 135.6.
        Data.row(order, "billentry", "price", d("10"), "amount", d("100"), "taxamount", d("13"), "amountandtax", d("113"),
                "cqhf_changeprice", d("12"), "cqhf_changepriceandtax", d("13.56"), "cqhf_changeamount", d("120"),
                "cqhf_changetaxamount", d("15.6"), "cqhf_changeamountandtax", d("135.6"));
        Data.row(order, "billentry", "price", d("5"), "amount", d("50"), "taxamount", d("6.5"), "amountandtax", d("56.5"));
        Store.save(order);
        DynamicObject change = Data.object("cqhf_batchangepurorder", "billno", "BG-1", "cqhf_changetype", "A");
        // The change bill points at the order by cqhf_purbillid.
        Data.row(change, "entryentity", "cqhf_purbillid", order.getPkValue(), "cqhf_amountandtax", d("113"));
        OperationServiceHelper.executeOperate("save", "cqhf_batchangepurorder", new DynamicObject[]{change}, OperateOption.create());
        // After save, the first row's price is still 10, so nothing is written until audit.
        assertEquals(d("10"), Store.find("pm_purorderbill", order.getPkValue()).getDynamicObjectCollection("billentry").get(0).getBigDecimal("price"));

        OperationServiceHelper.executeOperate("audit", "cqhf_batchangepurorder", new DynamicObject[]{change}, OperateOption.create());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_purorderbill");
        DynamicObject row = stored.getDynamicObjectCollection("billentry").get(0);
        assertEquals(d("12"), row.getBigDecimal("price"));
        // The changed amounts land in curamount and curamountandtax.
        assertEquals(d("120"), row.getBigDecimal("curamount"));
        assertEquals(d("135.6"), row.getBigDecimal("curamountandtax"));
        // The second row has no changed values and keeps its price of 5.
        assertEquals(d("5"), stored.getDynamicObjectCollection("billentry").get(1).getBigDecimal("price"));
        // New totals: amount 120 + 50 = 170.
        assertEquals(d("170"), stored.getBigDecimal("totalamount"));
        // Tax 15.6 + 6.5 = 22.1.
        assertEquals(d("22.1"), stored.getBigDecimal("totaltaxamount"));
        // Amount with tax 135.6 + 56.5 = 192.1, replacing the earlier 169.5.
        assertEquals(d("192.1"), stored.getBigDecimal("totalallamount"));
        // Audit also sets cqhf_valid on the stored change bill.
        assertTrue(BusinessDataServiceHelper.loadSingle(change.getPkValue(), "cqhf_batchangepurorder").getBoolean("cqhf_valid"));
    }
}
