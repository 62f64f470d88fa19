/*
 * Tests the supplier payable report cqhf_supplierpayreport. Payable bills of the current org are
 * grouped into rows by contract number, and their quantities, amounts and unsettled amounts are
 * summed. Each row is joined through a payment application to payment bills in status D, whose
 * amounts fill the paid columns, the amount in Chinese capitals and the payee details. Empty
 * filters stop the query with a tip.
 */
package cqhf.hzsw.fi.cas.newreport.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Report;
import standin.Reports;
import standin.Store;
import standin.Values;

class SupplierPayFormPluginTest {
    private DynamicObject org;
    /**
     * A supplier in group 0101; the payable of a supplier in group 0102 does not appear in the
     * expected rows.
     */
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        Store.reset();
        org = Data.save("bos_org", "number", "O1", "name", "一公司", "fisaccounting", true);
        RequestContext.get().setOrgId(org.getLong("id"));
        supplier = Data.save("bd_supplier", "name", "S1", "group", Data.save("bd_suppliergroup", "number", "0101"));
    }

    /**
     * Saves a payable bill with detail rows given four values at a time (quantity, tax-inclusive
     * amount, unsettled amount, contract number). Unless status is null, it also records a payment
     * of paid with that status.
     */
    private void finap(String billno, String day, DynamicObject supplier, String type, String status, Object paid, Object... rows) {
        DynamicObject bill = Data.object("ap_finapbill", "org", org, "billno", billno, "bizdate", Values.toDate(day), "receivingsupplierid", supplier,
                "cqhf_assistantfield", Data.save("bos_assistantdata_detail", "number", type, "name", type + "名"));
        // The step of 4 means rows must hold a multiple of four values.
        for (int i = 0; i < rows.length; i += 4) {
            Data.row(bill, "detailentry", "quantity", rows[i], "e_pricetaxtotal", rows[i + 1], "unsettleamt", rows[i + 2], "e_conbillnumber", rows[i + 3]);
        }
        Store.save(bill);
        // A null status leaves the bill with no payment at all.
        if (status != null) pay(billno, status, paid);
    }

    /**
     * Links a payment to a payable through an application whose entry stores the payable's billno,
     * and a payment bill whose entry points back at that application and entry.
     */
    private void pay(String billno, String status, Object paid) {
        DynamicObject apply = Data.object("ap_payapply");
        DynamicObject entry = Data.row(apply, "entry", "cqhf_shangyoudanjuhao", billno);
        Store.save(apply);
        DynamicObject pay = Data.object("cas_paybill", "org", org, "billstatus", status, "payeebanknum", "6222", "payeebankname", "工行",
                "recaccbankname", "收款户名", "recbanknumber", "R1");
        // The payment entry names both the source application and its entry row; e_payableamt is
        // the amount paid.
        Data.row(pay, "entry", "e_sourcebillid", apply.getPkValue(), "e_sourcebillentryid", entry.getPkValue(), "e_payableamt", paid);
        Store.save(pay);
    }

    /**
     * Renders a row as text: contract, then five amounts with trailing zeros stripped, then five
     * text columns with null printed as a dash.
     */
    private static String line(DynamicObject r) {
        StringBuilder b = new StringBuilder(r.getString("cqhf_contact"));
        for (String f : new String[]{"cqhf_apqty", "cqhf_apamount", "cqhf_unsettleamount", "cqhf_paidamount", "cqhf_payamount"}) {
            b.append(' ').append(r.getBigDecimal(f).stripTrailingZeros().toPlainString());
        }
        for (String f : new String[]{"cqhf_capamount", "cqhf_payeename", "cqhf_payeebank", "cqhf_typename", "cqhf_orgname"}) {
            b.append(' ').append(r.get(f) == null ? "-" : r.getString(f));
        }
        return b.toString();
    }

    @Test
    void payablesOfTheOrgJoinedToTheirPaidPaymentsWithTheAmountInCapitals() {
        // AP1 has two rows under HT1, so they merge: quantity 10 + 5 = 15, amount 1000 + 234.56 =
        // 1234.56, unsettled 400 + 100 = 500.
        finap("AP1", "2024-01-10", supplier, "cglx03", "D", 1234.56, 10, 1000, 400, "HT1", 5, 234.56, 100, "HT1");
        // For type cglx02 the expected contact is a fixed text instead of the contract number HT9.
        finap("AP2", "2024-01-12", supplier, "cglx02", "D", 100005, 2, 100005, 0, "HT9");
        // No payment is recorded, so the paid columns show 0 and the payee columns show dashes.
        finap("AP3", "2024-01-11", supplier, "cglx05", null, 0, 1, 10, 10, "HT3");
        // A payment in status A is not counted, so HT4 also shows no paid amount.
        finap("AP4", "2024-01-13", supplier, "cglx05", "A", 20, 1, 20, 20, "HT4");
        // AP5 (type cglx09), AP6 (dated February) and AP7 (supplier in group 0102) are all absent
        // from the expected rows.
        finap("AP5", "2024-01-13", supplier, "cglx09", "D", 30, 1, 30, 0, "HT5");
        finap("AP6", "2024-02-13", supplier, "cglx03", "D", 40, 1, 40, 0, "HT6");
        finap("AP7", "2024-01-13", Data.save("bd_supplier", "name", "S2", "group", Data.save("bd_suppliergroup", "number", "0102")),
                "cglx03", "D", 50, 1, 50, 0, "HT7");
        // A second D payment on AP1, so its pay amount becomes 1234.56 + 100 = 1334.56.
        pay("AP1", "D", 100);

        List<DynamicObject> rows = Reports.open("cqhf_supplierpayreport").filter("cqhf_startdate", Values.toDate("2024-01-01"))
                .filter("cqhf_enddate", Values.toDate("2024-01-31")).query();

        List<String> lines = new ArrayList<>();
        for (DynamicObject r : rows) lines.add(line(r));
        // cqhf_paidamount is the amount less the unsettled part (1234.56 − 500 = 734.56), while
        // cqhf_payamount sums the D payments. The rows follow the bill dates.
        assertEquals(List.of("HT1 15 1234.56 500 734.56 1334.56 壹仟叁佰叁拾肆元伍角陆分 收款户名 工行 cglx03名 一公司",
                "HT3 1 10 10 0 0 - - - cglx05名 一公司",
                "门前自收 2 100005 0 100005 100005 壹拾万零伍元整 收款户名 工行 cglx02名 一公司",
                "HT4 1 20 20 0 0 - - - cglx05名 一公司"), lines);
        // The row keeps the supplier's primary key in cqhf_supplier.
        assertEquals(supplier.getPkValue(), rows.get(0).get("cqhf_supplier"));
    }

    @Test
    void anEmptyOrgOrDateStopsTheQueryWithItsTip() {
        Report report = Reports.open("cqhf_supplierpayreport").filter("cqhf_startdate", Values.toDate("2024-01-01"));
        assertNull(report.query());
        // Clearing the org filter on the same report makes the next query fail on the org.
        report.filter("cqhf_org", null);
        assertNull(report.query());

        // Tips collect on the view in the order the two failing queries raised them.
        assertEquals(List.of("结束日期为必填项！", "组织为必填项！"), report.view().tips());
    }
}
