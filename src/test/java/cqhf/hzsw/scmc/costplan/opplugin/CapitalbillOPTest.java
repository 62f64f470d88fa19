/*
 * Runs the submit and payment operations on capital bills. Submit should refuse a date range that
 * contains a row date of an approved bill of the same contract. Payment should copy only
 * previous-month rows into one payment application. The bill and lastMonth helpers come from
 * DailyBillPushPayApplyServicePluginTest.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import static cqhf.hzsw.scmc.costplan.opplugin.DailyBillPushPayApplyServicePluginTest.bill;
import static cqhf.hzsw.scmc.costplan.opplugin.DailyBillPushPayApplyServicePluginTest.lastMonth;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class CapitalbillOPTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    private static OperationResult submit(String start, String end) {
        // The bill is built but not saved; the operation receives it directly.
        DynamicObject bill = Data.object("cqhf_capitalbill", "cqhf_contract", "HT-1", "cqhf_startdate", Date.valueOf(start), "cqhf_enddate", Date.valueOf(end));
        return OperationServiceHelper.executeOperate("submit", "cqhf_capitalbill", new DynamicObject[]{bill}, OperateOption.create());
    }

    @Test
    void submitRefusesDatesThatAnApprovedBillOfTheContractCovers() {
        DynamicObject approved = Data.object("cqhf_capitalbill", "cqhf_contract", "HT-1", "billstatus", "C");
        // The single approved row on 10 March lies inside a March range and outside an April one.
        Data.row(approved, "entryentity", "cqhf_paydate", Date.valueOf("2024-03-10"));
        Store.save(approved);

        OperationResult refused = submit("2024-03-01", "2024-03-31");

        assertFalse(refused.isSuccess());
        // The exact message text is checked, so any change to it fails this test.
        assertEquals("请检查所查询的数据范围，改日期范围已在别的单据已包含！！！", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(submit("2024-04-01", "2024-04-30").isSuccess());
    }

    @Test
    void paymentPushesLastMonthsRowsToAPaymentApplication() {
        // Two rows fall in the previous month and one in the current month, so two entry rows are
        // expected.
        DynamicObject capital = bill("cqhf_capitalbill", "cqhf_paydate", "cqhf_applyamount", lastMonth(1), lastMonth(15), LocalDate.now());

        OperationResult result = OperationServiceHelper.executeOperate("payment", "cqhf_capitalbill", new DynamicObject[]{capital}, OperateOption.create());

        assertEquals("成功生成1张付款申请单", result.getMessage());
        assertEquals(2, Store.all("ap_payapply").get(0).getDynamicObjectCollection("entry").size());
    }
}
