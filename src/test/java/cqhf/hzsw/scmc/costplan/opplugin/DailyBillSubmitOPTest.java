/*
 * Checks that submit of a daily bill is refused when its calculation range covers a row date of an
 * approved bill for the same contract. The approved bill RC-1 for HT01 has rows on 1 to 3 January
 * 2024.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;
import standin.Values;

class DailyBillSubmitOPTest {
    @BeforeEach
    void setUp() {
        Store.reset();
        DynamicObject approved = Data.object("cqhf_dailybill", "billno", "RC-1", "billstatus", "C", "cqhf_contract", "HT01");
        for (int day = 1; day <= 3; day++) Data.row(approved, "entryentity", "cqhf_paydate", date(day));
        Store.save(approved);
    }

    private static java.util.Date date(int day) {
        return Values.toDate(LocalDate.of(2024, 1, day));
    }

    private static OperationResult submit(String contract, int from, int to) {
        // The bill is passed to the operation without being saved.
        DynamicObject bill = Data.object("cqhf_dailybill", "billno", "RC-2", "cqhf_contract", contract,
                "cqhf_calstartdate", date(from), "cqhf_calenddate", date(to));
        return OperationServiceHelper.executeOperate("submit", "cqhf_dailybill", new DynamicObject[]{bill}, OperateOption.create());
    }

    @Test
    void submitRefusesDatesCoveredByAnApprovedBillOfTheSameContract() {
        // Days 3 to 5 include day 3, which is a row date of RC-1.
        OperationResult submit = submit("HT01", 3, 5);

        assertFalse(submit.isSuccess());
        // The exact message text is checked.
        assertEquals("请检查所查询的数据范围，该日期范围已在别的单据已包含！！！", submit.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void submitPassesWithoutOverlap() {
        // Days 4 to 6 miss RC-1's rows; days 1 to 3 for HT02 match its dates but not its contract.
        assertTrue(submit("HT01", 4, 6).isSuccess());
        assertTrue(submit("HT02", 1, 3).isSuccess());
    }
}
