/*
 * Runs payment on two delay bills together and checks that one payment application is created per
 * bill from their previous-month rows.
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

class DelaybillOPTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void paymentPushesLastMonthsRowsOfEveryBillToPaymentApplications() {
        // The bills get different numbers, cqhf_delaybill1 and cqhf_delaybill2, since the helper
        // appends their date counts; the second bill also has a current-month row.
        DynamicObject[] bills = {bill("cqhf_delaybill", "cqhf_originaldate", "cqhf_applyamounttotal", lastMonth(3)),
                bill("cqhf_delaybill", "cqhf_originaldate", "cqhf_applyamounttotal", lastMonth(4), LocalDate.now())};

        OperationResult result = OperationServiceHelper.executeOperate("payment", "cqhf_delaybill", bills, OperateOption.create());

        assertEquals("成功生成2张付款申请单", result.getMessage());
        // Two applications in total, one for each bill.
        assertEquals(2, Store.all("ap_payapply").size());
    }
}
