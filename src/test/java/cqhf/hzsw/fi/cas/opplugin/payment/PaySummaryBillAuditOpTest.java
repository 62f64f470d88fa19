/*
 * Tests the audit of a payment summary. Auditing the summary pushes each application's remaining
 * amount into payment bills, one per application, and sets cqhf_istruecas. If a source application
 * has been deleted, the audit fails with the push error and the flag stays false.
 */
package cqhf.hzsw.fi.cas.opplugin.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

class PaySummaryBillAuditOpTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void auditPushesTheRemainingAmountOfThePaymentDetailsToPaymentBills() {
        DynamicObject summary = PaySummaryBillOpTest.pushedSummary();
        // Store.all returns applications in the order they were saved, so index 0 is FK-A.
        DynamicObject apply = Store.all("ap_payapply").get(0);

        OperationResult result = OperationServiceHelper.executeOperate("audit", "cqhf_paysummarybill", new DynamicObject[]{summary}, OperateOption.create());

        assertTrue(result.isSuccess());
        // Three applications, so three payment bills are generated.
        assertEquals("成功生成3张付款处理单", result.getMessage());
        assertTrue(Store.find("cqhf_paysummarybill", summary.getPkValue()).getBoolean("cqhf_istruecas"));
        // The tracker maps the application to the payment bills pushed from it, grouped by target
        // entity.
        Set<Long> paybills = BFTrackerServiceHelper.findTargetBills("ap_payapply", new Long[]{(Long) apply.getPkValue()}).get("cas_paybill");
        assertEquals(1, paybills.size());
        DynamicObject paybill = Store.find("cas_paybill", paybills.iterator().next());
        // FK-A's 400 less its 50 locked leaves 350 payable.
        assertEquals(new BigDecimal("350"), paybill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt"));
    }

    @Test
    void auditFailsWithThePushFailureWhenTheApplicationIsGone() {
        DynamicObject summary = PaySummaryBillOpTest.pushedSummary();
        // Index 1 is FK-B, deleted so that the push cannot find its source.
        Object gone = Store.all("ap_payapply").get(1).getPkValue();
        Store.delete("ap_payapply", gone);

        OperationResult result = OperationServiceHelper.executeOperate("audit", "cqhf_paysummarybill", new DynamicObject[]{summary}, OperateOption.create());

        assertFalse(result.isSuccess());
        // The failure message ends with the primary key of the missing application.
        assertEquals("下推失败:源单据不存在：" + gone, result.getMessage());
        // The reloaded summary shows the flag was not set when the push failed.
        assertFalse(Store.find("cqhf_paysummarybill", summary.getPkValue()).getBoolean("cqhf_istruecas"));
    }
}
