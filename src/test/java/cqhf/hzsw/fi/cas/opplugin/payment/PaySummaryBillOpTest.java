package cqhf.hzsw.fi.cas.opplugin.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Convert;
import standin.Data;
import standin.Store;

class PaySummaryBillOpTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /** A saved payment application with one entry row. */
    static DynamicObject application(String billno, String date, String amount, String locked) {
        DynamicObject apply = Data.object("ap_payapply", "billno", billno, "applydate", Date.valueOf(date));
        Data.row(apply, "entry", "e_applyamount", new BigDecimal(amount), "lockedamt", new BigDecimal(locked));
        Store.save(apply);
        return apply;
    }

    @Test
    void savingRebuildsThePaymentDetailsFromThePushedLinksAndSplitsTheAmount() {
        DynamicObject apply = application("FK-1", "2024-03-05", "100", "20");
        Object pushed = Convert.pushSelected("ap_payapply", "cqhf_paysummarybill", apply.getPkValue()).getTargetBillIds().iterator().next();
        DynamicObject summary = Store.find("cqhf_paysummarybill", pushed);
        summary.getDynamicObjectCollection("entryentity").get(0).set("cqhf_appamount", new BigDecimal("50"));

        OperationServiceHelper.executeOperate("save", "cqhf_paysummarybill", new DynamicObject[]{summary}, OperateOption.create());

        List<String> details = new ArrayList<>();
        for (DynamicObject d : Store.find("cqhf_paysummarybill", summary.getPkValue()).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("cqhf_subentryentity")) {
            details.add(d.getString("cqhf_sourcebill") + " " + d.getBigDecimal("cqhf_sourceamount").stripTrailingZeros().toPlainString()
                    + " " + d.getBigDecimal("cqhf_enappamount").stripTrailingZeros().toPlainString());
        }
        assertEquals(List.of("FK-1 80 50"), details);
    }
}
