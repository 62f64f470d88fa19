/*
 * Runs busbill on a daily bill and checks that one estimated payable is created, holding only rows
 * dated in the previous month. The bill and lastMonth helpers come from
 * DailyBillPushPayApplyServicePluginTest.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import static cqhf.hzsw.scmc.costplan.opplugin.DailyBillPushPayApplyServicePluginTest.bill;
import static cqhf.hzsw.scmc.costplan.opplugin.DailyBillPushPayApplyServicePluginTest.lastMonth;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

class DailyBillPushFinapBillServicePluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void busbillPushesLastMonthsRowsToAnEstimatedPayable() {
        // One row falls on day 2 of last month and one falls today, each with an amount of 10.
        DynamicObject daily = bill("cqhf_dailybill", "cqhf_paydate", "cqhf_provision", lastMonth(2), LocalDate.now());

        OperationResult result = OperationServiceHelper.executeOperate("busbill", "cqhf_dailybill", new DynamicObject[]{daily}, OperateOption.create());

        assertEquals("成功生成1张暂估应付单", result.getMessage());
        // The current-month row stays out, leaving one entry.
        assertEquals(1, Store.all("ap_busbill").get(0).getDynamicObjectCollection("entry").size());
    }
}
