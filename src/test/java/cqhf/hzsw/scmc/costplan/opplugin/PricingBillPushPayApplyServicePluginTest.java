/*
 * Runs recbill on two pricing bills together and checks that each bill yields one cas_recbill
 * record from its previous-month rows.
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

class PricingBillPushPayApplyServicePluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void recbillPushesLastMonthsRowsOfEveryBillToReceipts() {
        // Date counts of 1 and 2 give the bills different numbers; the second bill also has a
        // current-month row.
        DynamicObject[] bills = {bill("cqhf_pricingbill", "cqhf_paymentdate", "cqhf_unpaidamount", lastMonth(3)),
                bill("cqhf_pricingbill", "cqhf_paymentdate", "cqhf_unpaidamount", lastMonth(4), LocalDate.now())};

        OperationResult result = OperationServiceHelper.executeOperate("recbill", "cqhf_pricingbill", bills, OperateOption.create());

        assertEquals("成功生成2张收款处理", result.getMessage());
        // One cas_recbill per source bill, two in all.
        assertEquals(2, Store.all("cas_recbill").size());
    }
}
