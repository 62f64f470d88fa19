/*
 * Tests the confirm operation on a smart-match result for a pay-direction rule. After
 * confirmation, the matched payment bill's paydate is set to the bizdate of the matched bank
 * detail, and a receipt bill in the same result keeps no paydate.
 */
package cqhf.hzsw.fi.cas.opplugin.smartmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class AutoMatchOPTest {
    /**
     * Start of day in the system time zone, so the stored and compared dates agree exactly.
     */
    private static final Date BIZDATE = Date.from(LocalDate.of(2026, 12, 3).atStartOfDay(ZoneId.systemDefault()).toInstant());

    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void confirmedMatchSetsThePayDateOfThePaymentBillToTheBankDetailDate() {
        DynamicObject detail = Data.save("bei_intelpay", "billno", "D1", "bizdate", BIZDATE);
        DynamicObject paybill = Data.save("cas_paybill", "billno", "P1");
        DynamicObject recbill = Data.save("cas_recbill", "billno", "R1");
        // A pay-direction rule with autoconfirm on; its one entry row is what the result refers to
        // through ruleentry.
        DynamicObject rule = Data.object("cas_smartmatch", "direction", "pay", "autoconfirm", true);
        DynamicObject ruleRow = Data.row(rule, "entryentity", "e_matchrel", "1");
        Store.save(rule);
        // The result points at both the rule and the primary key of the rule's entry row.
        DynamicObject result = Data.object("cas_autocalresult", "number", "M1", "rulename", "R", "smartmatch", rule,
                "ruleentry", ruleRow.getPkValue());
        // The first entry row, with no record field, is the bank detail; the next rows are the
        // bills matched to it.
        Data.row(result, "entryentity", "billid", detail.getPkValue(), "num", "D1");
        Data.row(result, "entryentity", "record", "paybill", "billid", paybill.getPkValue(), "num", "P1", "amount", 10);
        Data.row(result, "entryentity", "record", "recbill", "billid", recbill.getPkValue(), "num", "R1", "amount", 5);
        Store.save(result);
        OperateOption option = OperateOption.create();
        // The operation reads the chosen result ids from this option as a string.
        option.setVariableValue("selectedRowsData", String.valueOf(result.getPkValue()));

        OperationServiceHelper.executeOperate("confirm", "cas_autocalresult", new Object[]{result.getPkValue()}, option);

        assertEquals(BIZDATE, BusinessDataServiceHelper.loadSingle(paybill.getPkValue(), "cas_paybill").getDate("paydate"));
        // The receipt bill is matched too, but only the payment bill gets a paydate.
        assertNull(BusinessDataServiceHelper.loadSingle(recbill.getPkValue(), "cas_recbill").getDate("paydate"));
    }
}
