/*
 * Checks the pm_purapplyrpt report, which traces each purchase application row through downstream
 * bills linked by srcbillentity, srcbillid and srcbillentryid. The report prints one line for each
 * traced path. bill builds an audited single-row bill linked to a source row, and set edits a
 * stored bill after it is saved. The data forms three paths: application → contract → order →
 * notice → receipt → inbound → return; application → order → inbound; and order → refund
 * application → return. A virtual return and an unaudited return are expected not to show up. Each
 * report row is joined into a space-separated string of field values and compared with the
 * expected lines.
 */
package cqhf.hzsw.scmc.pm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Reports;
import standin.Store;
import standin.Values;

class PurApplyRptQueryExtendsTest {
    /**
     * Shared by every bill and used as the report's org filter.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Store.reset();
        org = Data.save("bos_org", "number", "O1");
    }

    /** An audited bill with one entry row made from the source row (bill id, row id); gives {bill id, row id}. */
    private Object[] bill(String entity, String billno, String srcEntity, Object[] src, Object qty, Object... rowValues) {
        // biztime falls after the report's startdate of 2024-01-01. isvirtualbill starts false,
        // and one return is later switched to true.
        DynamicObject bill = Data.object(entity, "org", org, "billno", billno, "billstatus", "C", "biztime", Values.toDate("2024-01-10"),
                "isvirtualbill", false);
        // rowValues are key/value pairs handed to Data.row. qty is set afterwards, so every row
        // gets the qty argument even when no extra pairs are given.
        DynamicObject row = Data.row(bill, "billentry", rowValues);
        row.set("qty", qty);
        // When src is null the row is saved without any source link.
        if (src != null) {
            row.set("srcbillentity", srcEntity);
            row.set("srcbillid", src[0]);
            row.set("srcbillentryid", src[1]);
        }
        Store.save(bill);
        // Returns ids in the same {bill id, row id} shape that src takes, so one call's result can
        // be passed as the source of the next.
        return new Object[]{bill.getPkValue(), row.getPkValue()};
    }

    private static void set(Object[] bill, String key, Object value) {
        // Loads the stored bill by pk, changes one field and saves it back, so the report sees the
        // edited value.
        DynamicObject o = Store.find(bill[0]);
        o.set(key, value);
        Store.save(o);
    }

    @Test
    void eachApplicationRowFollowsItsContractAndOrdersToNoticeReceiptInboundReturnAndRefund() {
        DynamicObject apply = Data.object("pm_purapplybill", "org", org, "billno", "PR1", "billstatus", "C", "biztime", Values.toDate("2024-01-09"));
        // The bill id slot is left null here and filled once the application has been saved.
        Object[] e1 = {null, Data.row(apply, "billentry", "qty", 10, "entrycomment", "急", "cqhf_xuqiuyuanyin", "生产").getPkValue()};
        Object[] e2 = {null, Data.row(apply, "billentry", "qty", 5).getPkValue()};
        // The third row, qty 3, has no downstream bills, so it appears as the last line with every
        // column after qty as "-".
        Data.row(apply, "billentry", "qty", 3);
        Store.save(apply);
        e1[0] = e2[0] = apply.getPkValue();
        DynamicObject supplier = Data.save("bd_supplier", "name", "S1");
        Object[] contract = bill("conm_purcontract", "CT1", "pm_purapplybill", e1, 10);
        Object[] order1 = bill("pm_purorderbill", "PO1", "conm_purcontract", contract, 10);
        Object[] order2 = bill("pm_purorderbill", "PO2", "pm_purapplybill", e2, 5);
        set(order1, "supplier", supplier);
        Object[] notice = bill("pm_receiptnotice", "RN1", "pm_purorderbill", order1, 10);
        Object[] receive = bill("im_purreceivebill", "RC1", "pm_receiptnotice", notice, 10);
        Object[] in1 = bill("im_purinbill", "IN1", "im_purreceivebill", receive, 10, "priceandtax", 5, "amountandtax", 50);
        // RT1 is a return with qty -2 against IN1. The report shows returnqty 2 but keeps the
        // price 5 and the amount -10 as stored.
        bill("im_purinbill", "RT1", "im_purinbill", in1, -2, "priceandtax", 5, "amountandtax", -10);
        Object[] in2 = bill("im_purinbill", "IN2", "pm_purorderbill", order2, 5, "priceandtax", 6, "amountandtax", 30);
        set(bill("im_purinbill", "RT8", "im_purinbill", in2, -1), "isvirtualbill", true);
        Object[] refund = bill("pm_purrefundapplybill", "RF1", "pm_purorderbill", order2, 1);
        bill("im_purinbill", "RT2", "pm_purrefundapplybill", refund, -1, "priceandtax", 6, "amountandtax", -6);
        set(bill("im_purinbill", "RT9", "pm_purrefundapplybill", refund, -1), "billstatus", "A");

        List<String> lines = new ArrayList<>();
        // Filters by org and start date; the rows come back in the order the expected list gives.
        for (DynamicObject r : Reports.open("pm_purapplyrpt").filter("org", org).filter("startdate", Values.toDate("2024-01-01")).query()) {
            StringBuilder b = new StringBuilder();
            for (String f : new String[]{"billno", "qty", "conmno", "conmqty", "purorderbillno", "purorderqty", "supplier", "purrecnocbillno", "purrecnocqty",
                    "purreceivebillno", "purreceiveqty", "purinbillno", "purinqty", "returnbillno", "returnqty", "refundapplyno", "refundapplyqty",
                    "returnprice", "returnamount", "entrycomment", "reason"}) {
                // Fields with no value print as "-", so a missing link shows up as dashes instead
                // of shifting the columns.
                b.append(r.get(f) == null ? "-" : r.getString(f)).append(' ');
            }
            lines.add(b.toString().trim());
        }

        // PO2 produces two lines, one for its inbound IN2 and one for refund RF1 with return RT2,
        // and application row PR1 qty 5 repeats on both. The first line has no refund columns but
        // does carry RT1's price and amount.
        assertEquals(List.of("PR1 10 CT1 10 PO1 10 " + supplier.getPkValue() + " RN1 10 RC1 10 IN1 10 RT1 2 - - 5 -10 急 生产",
                "PR1 5 - - PO2 5 0 - - - - IN2 5 - - - - - - - -",
                "PR1 5 - - PO2 5 0 - - - - - - RT2 1 RF1 1 6 -6 - -",
                "PR1 3 - - - - - - - - - - - - - - - - - - -"), lines);
    }
}
