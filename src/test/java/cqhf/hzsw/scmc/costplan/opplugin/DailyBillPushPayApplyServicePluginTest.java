/*
 * Checks that payment on a daily bill creates one payment application from previous-month rows and
 * writes each pushed amount back to cqhf_appliedamount. It also provides the bill and lastMonth
 * helpers that the other operation tests import.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class DailyBillPushPayApplyServicePluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /** A saved bill with one entry row per date (field {@code dateField}, amount {@code amountField} = 10 each). */
    static DynamicObject bill(String entity, String dateField, String amountField, LocalDate... dates) {
        // The bill number joins the entity key and the number of dates, so two bills of one entity
        // differ only if their date counts differ.
        DynamicObject bill = Data.object(entity, "billno", entity + dates.length, "cqhf_contract", "HT-1");
        for (LocalDate d : dates) Data.row(bill, "entryentity", dateField, Date.valueOf(d), amountField, BigDecimal.TEN);
        Store.save(bill);
        return bill;
    }

    /**
     * withDayOfMonth throws DateTimeException for a day the previous month lacks, so callers keep
     * day at 28 or below.
     */
    static LocalDate lastMonth(int day) {
        return LocalDate.now().minusMonths(1).withDayOfMonth(day);
    }

    @Test
    void paymentPushesLastMonthsRowsToAPaymentApplicationThatWritesItsAmountsBack() {
        DynamicObject daily = bill("cqhf_dailybill", "cqhf_paydate", "cqhf_provision", lastMonth(1), lastMonth(28), LocalDate.now());
        // Every row starts at zero applied amount, so the write-back can be seen row by row.
        for (DynamicObject row : daily.getDynamicObjectCollection("entryentity")) row.set("cqhf_appliedamount", BigDecimal.ZERO);

        OperationResult result = OperationServiceHelper.executeOperate("payment", "cqhf_dailybill", new DynamicObject[]{daily}, OperateOption.create());

        assertEquals("成功生成1张付款申请单", result.getMessage());
        // The link tracker finds the created application from the source bill's key.
        Long apply = BFTrackerServiceHelper.findTargetBills("cqhf_dailybill", new Long[]{(Long) daily.getPkValue()}).get("ap_payapply").iterator().next();
        assertEquals(2, Store.find("ap_payapply", apply).getDynamicObjectCollection("entry").size());
        List<BigDecimal> applied = new ArrayList<>();
        for (DynamicObject row : Store.find("cqhf_dailybill", daily.getPkValue()).getDynamicObjectCollection("entryentity")) {
            applied.add(row.getBigDecimal("cqhf_appliedamount"));
        }
        // The two previous-month rows show their amount of 10 applied; today's row keeps 0.
        assertEquals(List.of(BigDecimal.TEN, BigDecimal.TEN, BigDecimal.ZERO), applied);
    }
}
