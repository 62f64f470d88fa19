/*
 * Checks the write-back from an audited payment application to its daily bill. The daily bill's
 * payment operation produces one ap_payapply, whose first three entry amounts are then edited.
 * Auditing it spreads their total over the daily bill's rows in order, each row capped at its
 * cqhf_provision of 100, 200 or 300, into cqhf_appliedamount.
 */
package cqhf.hzsw.scmc.costplan.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class CalcWriteDailyBillTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void auditingThePaymentApplicationSpreadsItsTotalOverTheDailyBillRowsCappedPerRow() {
        // Total 250: the first row takes its cap of 100 and the second the remaining 150 of its
        // 200. Total 300: 100, then 200, leaving nothing for the third row.
        assertEquals(List.of("100", "150", "0"), written("250", "0", "0"));
        // the total is used up before the last row, which then gets 0, not its own 100
        assertEquals(List.of("100", "200", "0"), written("100", "100", "100"));
    }

    private static List<String> written(String... edited) {
        // Reset here as well because the test calls this helper twice.
        Store.reset();
        DynamicObject daily = Data.object("cqhf_dailybill", "billno", "RB-1");
        for (String provision : new String[]{"100", "200", "300"}) {
            Data.row(daily, "entryentity", "cqhf_paydate", Date.valueOf(LocalDate.now().minusMonths(1).withDayOfMonth(1)),
                    "cqhf_provision", new BigDecimal(provision));
        }
        Store.save(daily);
        OperationServiceHelper.executeOperate("payment", "cqhf_dailybill", new DynamicObject[]{daily}, OperateOption.create());
        DynamicObject apply = Store.all("ap_payapply").get(0);
        for (int i = 0; i < 3; i++) apply.getDynamicObjectCollection("entry").get(i).set("e_applyamount", new BigDecimal(edited[i]));

        OperationServiceHelper.executeOperate("audit", "ap_payapply", new DynamicObject[]{apply}, OperateOption.create());

        List<String> written = new ArrayList<>();
        for (DynamicObject row : Store.find("cqhf_dailybill", daily.getPkValue()).getDynamicObjectCollection("entryentity")) {
            // stripTrailingZeros before toPlainString makes 150.00 print as 150 and a zero of any
            // scale print as 0.
            written.add(row.getBigDecimal("cqhf_appliedamount").stripTrailingZeros().toPlainString());
        }
        return written;
    }
}
