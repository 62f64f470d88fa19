/*
 * Runs the selectgrains operation on a grain storage bill for contract HT01 and checks the daily
 * rows it fills from that contract's storage bills. One storage bill of 30 on day 1 and an opening
 * balance of 100 give day 1 a quantity of 30 and a balance of 100 − 30 = 70. Day 2 has no storage,
 * so its quantity is 0 and the balance stays 70. Both days' interest is 35, which equals 70 × the
 * fund rate 0.5.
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

class SelectGrainsOpTest {
    @BeforeEach
    void clean() {
        // Store is reset before each test so that bills saved by another test can't change the
        // storage quantities found for HT01.
        Store.reset();
    }

    private static Date date(int day) {
        return Values.toDate(LocalDate.of(2024, 5, day));
    }

    @Test
    void selectGrainsGivesDailyStorageQtyBalanceAndInterest() {
        DynamicObject storage = Data.object("cqhf_storagebill", "cqhf_contract", "HT01", "cqhf_date", date(1));
        Data.row(storage, "entryentity", "cqhf_qty", new BigDecimal("30"));
        Store.save(storage);
        DynamicObject bill = Data.object("cqhf_grainstorage", "billno", "LS-1", "cqhf_contract", "HT01",
                "cqhf_lastbalance", new BigDecimal("100"), "cqhf_fund", new BigDecimal("0.5"));
        Data.row(bill, "entryentity", "cqhf_paydate", date(1));
        Data.row(bill, "entryentity", "cqhf_paydate", date(2));

        OperationServiceHelper.executeOperate("selectgrains", "cqhf_grainstorage", new DynamicObject[]{bill}, OperateOption.create());

        // Reading the bill back through loadSingle checks the rows as saved, rather than the
        // object that was passed to the operation.
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cqhf_grainstorage").getDynamicObjectCollection("entryentity");
        String[][] expected = {{"30", "70", "35"}, {"0", "70", "35"}};
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows.get(i);
            // compareTo is used rather than equals, so 70 and 70.00 count as equal whatever their
            // scale.
            assertEquals(0, new BigDecimal(expected[i][0]).compareTo(row.getBigDecimal("cqhf_qty")));
            assertEquals(0, new BigDecimal(expected[i][1]).compareTo(row.getBigDecimal("cqhf_sumqty")));
            assertEquals(0, new BigDecimal(expected[i][2]).compareTo(row.getBigDecimal("cqhf_interest")));
        }
    }
}
