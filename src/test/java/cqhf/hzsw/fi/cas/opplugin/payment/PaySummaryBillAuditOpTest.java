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
import standin.Data;
import standin.Store;

class PaySummaryBillAuditOpTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /** A saved summary whose one payment detail takes 80 from the application entry row. */
    private static DynamicObject summary(Object applyId, Object applyRowId) {
        DynamicObject summary = Data.object("cqhf_paysummarybill", "billno", "HZ-1");
        Data.row(Data.row(summary, "entryentity"), "cqhf_subentryentity", "cqhf_enappamount", new BigDecimal("80"),
                "cqhf_sourcebillid", applyId, "cqhf_sourceentryid", applyRowId);
        Store.save(summary);
        return summary;
    }

    @Test
    void auditPushesTheRemainingAmountOfThePaymentDetailsToPaymentBills() {
        DynamicObject apply = PaySummaryBillOpTest.application("FK-1", "2024-03-01", "700", "100");
        DynamicObject summary = summary(apply.getPkValue(), apply.getDynamicObjectCollection("entry").get(0).getPkValue());

        OperationResult result = OperationServiceHelper.executeOperate("audit", "cqhf_paysummarybill", new DynamicObject[]{summary}, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals("成功生成1张付款处理单", result.getMessage());
        assertTrue(Store.find("cqhf_paysummarybill", summary.getPkValue()).getBoolean("cqhf_istruecas"));
        Set<Long> paybills = BFTrackerServiceHelper.findTargetBills("ap_payapply", new Long[]{(Long) apply.getPkValue()}).get("cas_paybill");
        assertEquals(1, paybills.size());
        DynamicObject paybill = Store.find("cas_paybill", paybills.iterator().next());
        assertEquals(new BigDecimal("600"), paybill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt"));
    }

    @Test
    void auditFailsWithThePushFailureWhenTheApplicationIsGone() {
        DynamicObject summary = summary(999L, 998L);

        OperationResult result = OperationServiceHelper.executeOperate("audit", "cqhf_paysummarybill", new DynamicObject[]{summary}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals("下推失败:源单据不存在：999", result.getMessage());
        assertFalse(Store.find("cqhf_paysummarybill", summary.getPkValue()).getBoolean("cqhf_istruecas"));
    }
}
