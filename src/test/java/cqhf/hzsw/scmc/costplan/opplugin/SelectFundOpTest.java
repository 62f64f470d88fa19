/*
 * Runs the selectfund operation on a fund bill and checks the daily receipts, payments, balances
 * and interest it stores. Receipts and payments of contract HT01 are matched to the row with the
 * same date. Each balance runs on from the previous one, starting at cqhf_lastbalance.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;
import standin.Values;

class SelectFundOpTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    private static Date date(int day) {
        return Values.toDate(LocalDate.of(2024, 5, day));
    }

    @Test
    void selectFundGivesDailyReceiptsPaymentsBalanceAndInterest() {
        DynamicObject receipt = Data.object("cqhf_receiptbill", "cqhf_contract", "HT01", "cqhf_date", date(1));
        Data.row(receipt, "entryentity", "cqhf_amount", new BigDecimal("500"));
        // Both receipt rows are dated 1 May, so that day receives 500 + 300 = 800.
        Data.row(receipt, "entryentity", "cqhf_amount", new BigDecimal("300"));
        Store.save(receipt);
        DynamicObject payment = Data.object("cas_paybill", "bizdate", date(2));
        Data.row(payment, "entry", "contractnumber", "HT01", "e_payableamt", new BigDecimal("200"));
        Store.save(payment);
        DynamicObject bill = Data.object("cqhf_capitalbill", "billno", "ZJ-1", "cqhf_contract", "HT01",
                "cqhf_lastbalance", new BigDecimal("1000"), "cqhf_fund", new BigDecimal("3.6"));
        Data.row(bill, "entryentity", "cqhf_paydate", date(1));
        // The bill is not passed to Store.save; it is read back by key after the operation.
        Data.row(bill, "entryentity", "cqhf_paydate", date(2));

        OperationServiceHelper.executeOperate("selectfund", "cqhf_capitalbill", new DynamicObject[]{bill}, OperateOption.create());

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cqhf_capitalbill").getDynamicObjectCollection("entryentity");
        // Balances run 1000 + 800 = 1800, then 1800 − 200 = 1600; interest is balance × 3.6 /
        // 36000, giving 0.18 and 0.16.
        String[][] expected = {{"800", "0", "1800", "0.18"}, {"0", "200", "1600", "0.16"}};
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows.get(i);
            assertEquals(0, new BigDecimal(expected[i][0]).compareTo(row.getBigDecimal("cqhf_grainamount")));
            assertEquals(0, new BigDecimal(expected[i][1]).compareTo(row.getBigDecimal("cqhf_payamount")));
            assertEquals(0, new BigDecimal(expected[i][2]).compareTo(row.getBigDecimal("cqhf_balance")));
            // Interest is compared with equals, so its scale must be exactly two decimal places.
            assertEquals(new BigDecimal(expected[i][3]), row.getBigDecimal("cqhf_interest"));
        }
    }
}
