/*
 * Opens a saved fund bill, clicks the cqhf_selectfund button and checks the daily figures it
 * writes into each row. Receipts and payments for contract HT1 are saved first. Each row's balance
 * runs on from the previous one, starting at cqhf_lastbalance, and interest is computed on that
 * balance.
 */
package cqhf.hzsw.scmc.costplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;
import standin.Values;

class SelectFundFromPluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    private static Date date(int day) {
        return Values.toDate(LocalDate.of(2024, 1, day));
    }

    @Test
    void selectFundGivesDailyReceiptsPaymentsBalanceAndInterest() {
        DynamicObject receipt = Data.object("cqhf_receiptbill", "cqhf_contract", "HT1", "cqhf_date", date(6));
        Data.row(receipt, "entryentity", "cqhf_amount", new BigDecimal("200"));
        // Both receipt rows fall on day 6, so that day's receipt amount is 200 + 300 = 500.
        Data.row(receipt, "entryentity", "cqhf_amount", new BigDecimal("300"));
        Store.save(receipt);
        DynamicObject payment = Data.object("cas_paybill", "bizdate", date(7));
        Data.row(payment, "entry", "contractnumber", "HT1", "e_payableamt", new BigDecimal("400"));
        // Only the HT1 line of 400 counts; the 90 for HT2 shows in neither row.
        Data.row(payment, "entry", "contractnumber", "HT2", "e_payableamt", new BigDecimal("90"));
        Store.save(payment);
        DynamicObject bill = Data.object("cqhf_capitalbill", "cqhf_contract", "HT1",
                "cqhf_lastbalance", new BigDecimal("1000"), "cqhf_fund", new BigDecimal("3.6"));
        Data.row(bill, "entryentity", "cqhf_paydate", date(6));
        Data.row(bill, "entryentity", "cqhf_paydate", date(7));
        Store.save(bill);
        Form form = Forms.open("cqhf_capitalbill", bill.getPkValue());

        form.itemClick("cqhf_selectfund");

        DynamicObjectCollection rows = form.model().getEntryEntity("entryentity");
        // Balances run 1000 + 500 = 1500, then 1500 − 400 = 1100; interest is balance × 3.6 /
        // 36000, giving 0.15 and 0.11.
        String[][] expected = {{"500", "0", "1500", "0.15"}, {"0", "400", "1100", "0.11"}};
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows.get(i);
            assertEquals(0, new BigDecimal(expected[i][0]).compareTo(row.getBigDecimal("cqhf_grainamount")));
            assertEquals(0, new BigDecimal(expected[i][1]).compareTo(row.getBigDecimal("cqhf_payamount")));
            assertEquals(0, new BigDecimal(expected[i][2]).compareTo(row.getBigDecimal("cqhf_balance")));
            // Interest and cqhf_nopayamount are compared with equals, so they must have exactly
            // two decimal places, while the other fields use compareTo.
            assertEquals(new BigDecimal(expected[i][3]), row.getBigDecimal("cqhf_interest"));
            assertEquals(new BigDecimal(expected[i][3]), row.getBigDecimal("cqhf_nopayamount"));
        }
    }
}
