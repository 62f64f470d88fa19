/*
 * Tests the balance report cqhf_balanceaccount for January 2024. Each bank account, the cash
 * account, receivable acceptances and payable acceptances get one row with an opening balance,
 * inflow, outflow and closing balance, the closing amount also placed in one type column. Opening
 * balances are built from opening records plus movements dated before the start date; movements
 * after the end date are left out. A missing date or a non-accounting org stops the query with a
 * tip.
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

class BalanceAccountFormPluginTest {
    /**
     * The accounting org every record in a test belongs to; setUp makes it the current org of the
     * request.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Store.reset();
        // fisaccounting true marks the org as one the report accepts.
        org = Data.save("bos_org", "number", "O1", "fisaccounting", true);
        RequestContext.get().setOrgId(org.getLong("id"));
    }

    /**
     * Saves a base record whose number and name are both the given code, so a bill can point at it
     * by code.
     */
    private DynamicObject type(String entity, String number) {
        return Data.save(entity, "number", number, "name", number);
    }

    private void bill(String entity, String day, String amountKey, Object amount, String typeKey, String type, String settle) {
        // Each bill refers to its own newly saved type and settlement-type records, looked up only
        // by their number.
        Data.save(entity, "org", org, "bizdate", Values.toDate(day), amountKey, amount, typeKey, type(typeKey, type),
                "settletype", type("bd_settlementtype", settle));
    }

    /**
     * Renders a report row as text, with the account and each amount column in a fixed order; null
     * prints as a dash and trailing zeros are stripped so 1400.00 prints as 1400.
     */
    private static String line(DynamicObject r) {
        StringBuilder b = new StringBuilder(r.get("cqhf_accpunt") == null ? "-" : r.getString("cqhf_accpunt"));
        for (String f : new String[]{"cqhf_lastbalance", "cqhf_inflow", "cqhf_outflow", "cqhf_remainamount", "cqhf_normal", "cqhf_band",
                "cqhf_cash", "cqhf_receacce", "cqhf_payacce"}) {
            b.append(' ').append(r.get(f) == null ? "-" : r.getBigDecimal(f).stripTrailingZeros().toPlainString());
        }
        return b.toString();
    }

    @Test
    void balancesOfBankAndCashAccountsAndOfReceivableAndPayableAcceptances() {
        // Two bank accounts with different account properties; the expected rows show the first
        // one's closing amount under cqhf_normal and the second one's under cqhf_band.
        DynamicObject a1 = Data.save("bd_accountbanks", "company", org, "bankaccountnumber", "6222", "acctproperty", type("bd_accountproperty", "ZHYT01"));
        DynamicObject a2 = Data.save("bd_accountbanks", "company", org, "bankaccountnumber", "6223", "acctproperty", type("bd_accountproperty", "ZHYT03"));
        DynamicObject c1 = Data.save("cas_accountcash", "org", org);
        // The opening record holds one bank row (1000 on account 6222) and one cash row (500),
        // saved only after both rows are added.
        DynamicObject init = Data.object("cas_cashmgtinit", "org", org);
        Data.row(init, "entrybank", "bank_accountbank", a1, "bank_journalbalance", 1000);
        Data.row(init, "entrycash", "cash_accountcash", c1, "cash_balance", 500);
        Store.save(init);
        Data.save("cas_bankjournal", "org", org, "accountbank", a1, "bizdate", Values.toDate("2023-12-15"), "debitamount", 200);
        Data.save("cas_bankjournal", "org", org, "accountbank", a1, "bizdate", Values.toDate("2024-01-05"), "debitamount", 300, "creditamount", 100);
        Data.save("cas_bankjournal", "org", org, "accountbank", a2, "bizdate", Values.toDate("2024-01-06"), "debitamount", 50);
        // December movements fall before the start date and move into the opening balance; January
        // movements are inflow and outflow.
        Data.save("cas_cashjournal", "org", org, "accountcash", c1, "bizdate", Values.toDate("2023-12-20"), "debitamount", 100, "creditamount", 30);
        Data.save("cas_cashjournal", "org", org, "accountcash", c1, "bizdate", Values.toDate("2024-01-08"), "debitamount", 20, "creditamount", 10);
        // Opening acceptance amounts for the org: 1000 receivable and 800 payable.
        DynamicObject begin = Data.object("cqhf_beginperiod");
        Data.row(begin, "entryentity", "cqhf_org", org, "cqhf_receacce", 1000, "cqhf_payacce", 800);
        Store.save(begin);
        bill("cas_recbill", "2023-12-01", "actrecamt", 300, "receivingtype", "HZSKLX0001", "JSFS01");
        bill("cas_recbill", "2023-12-02", "actrecamt", 100, "receivingtype", "HZSKLX0002", "JSFS07");
        bill("cas_recbill", "2024-01-10", "actrecamt", 200, "receivingtype", "HZSKLX0001", "JSFS01");
        bill("cas_recbill", "2024-01-11", "actrecamt", 80, "receivingtype", "HZSKLX0002", "JSFS13");
        bill("cas_paybill", "2023-12-03", "actpayamt", 50, "paymenttype", "FKLX0101", "JSFS09");
        bill("cas_paybill", "2023-12-04", "actpayamt", 150, "paymenttype", "FKLX0101", "JSFS06");
        bill("cas_paybill", "2023-12-05", "actpayamt", 60, "paymenttype", "FKLX0107", "JSFS01");
        bill("cas_paybill", "2024-01-12", "actpayamt", 100, "paymenttype", "FKLX0101", "JSFS07");
        bill("cas_paybill", "2024-01-13", "actpayamt", 40, "paymenttype", "FKLX0107", "JSFS01");
        // Dated after the end date, so the 999 payment appears nowhere in the expected rows.
        bill("cas_paybill", "2024-02-01", "actpayamt", 999, "paymenttype", "FKLX0107", "JSFS07");

        List<DynamicObject> rows = query();

        List<String> lines = new ArrayList<>();
        for (DynamicObject r : rows) lines.add(line(r));
        // Account 6222 traces as 1000 opening plus 200 December debit gives 1200, then 1200 + 300
        // − 100 = 1400. Account 6223 has no opening, so 0 + 50 = 50. Cash is 500 + 100 − 30 = 570,
        // then 570 + 20 − 10 = 580. Receivable acceptances go 1150 + 200 − 80 = 1270, and payable
        // acceptances 890 + 100 − 40 = 950.
        assertEquals(List.of("6222 1200 300 100 1400 1400 - 0 0 0", "6223 0 50 0 50 - 50 0 0 0", "- 570 20 10 580 0 0 580 0 0",
                "应收承兑 1150 200 80 1270 0 0 0 1270 0", "应付承兑 890 100 40 950 0 0 0 0 950"), lines);
        // The report row carries the org's primary key in cqhf_org.
        assertEquals(org.getPkValue(), rows.get(0).get("cqhf_org"));
    }

    @Test
    void aCashAccountWithNoOpeningRecordAndPayablesWithNoPaymentsKeepTheirBalances() {
        DynamicObject c1 = Data.save("cas_accountcash", "org", org);
        // Without a cash opening record the December debit alone becomes the opening balance: 0 +
        // 100 = 100.
        Data.save("cas_cashjournal", "org", org, "accountcash", c1, "bizdate", Values.toDate("2023-12-20"), "debitamount", 100);
        DynamicObject begin = Data.object("cqhf_beginperiod");
        Data.row(begin, "entryentity", "cqhf_org", org, "cqhf_payacce", 800);
        Store.save(begin);

        List<String> lines = new ArrayList<>();
        for (DynamicObject r : query()) lines.add(line(r));
        // The payable row keeps its opening 800 because no payment bills exist; no receivable row
        // is expected, as neither an opening receivable amount nor any receipts are present.
        assertEquals(List.of("- 100 0 0 100 0 0 100 0 0", "应付承兑 800 0 0 800 0 0 0 0 800"), lines);
    }

    private static List<DynamicObject> query() {
        // Queries January 2024 by setting both date filters.
        return Reports.open("cqhf_balanceaccount").filter("cqhf_startdate", Values.toDate("2024-01-01"))
                .filter("cqhf_enddate", Values.toDate("2024-01-31")).query();
    }

    @Test
    void noAccountingOrgOrAnEmptyDateStopsTheQueryWithItsTip() {
        Report report = Reports.open("cqhf_balanceaccount");
        // No dates are set, so the query returns null and shows only the start-date tip.
        assertNull(report.query());
        assertEquals(List.of("开始日期为必填项！"), report.view().tips());
        // This org lacks fisaccounting, so the org check now fails.
        RequestContext.get().setOrgId(Data.save("bos_org", "number", "D1").getLong("id"));
        report = Reports.open("cqhf_balanceaccount");
        assertNull(report.query());

        // The org tip comes first here, even though the dates are still empty.
        assertEquals("组织为必填项！", report.view().tips().get(0));
    }
}
