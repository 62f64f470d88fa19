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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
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

    /** Links a summary entry row to the entry row of a payment application. */
    static void link(DynamicObject summaryRow, DynamicObject apply) {
        Data.row(summaryRow, "entryentity_lk", "entryentity_lk_stableid", EntityMetadataCache.loadTableDefine("ap_payapply", "entry").getTableId(),
                "entryentity_lk_sbillid", apply.getPkValue(), "entryentity_lk_sid", apply.getDynamicObjectCollection("entry").get(0).getPkValue());
    }

    @Test
    void savingRebuildsThePaymentDetailsByApplyDateAndSplitsTheAmount() {
        DynamicObject late = application("FK-1", "2024-03-05", "100", "20");
        DynamicObject early = application("FK-2", "2024-03-01", "50", "0");
        DynamicObject summary = Data.object("cqhf_paysummarybill", "billno", "HZ-1");
        DynamicObject row = Data.row(summary, "entryentity", "cqhf_appamount", new BigDecimal("100"));
        link(row, late);
        link(row, early);

        OperationServiceHelper.executeOperate("save", "cqhf_paysummarybill", new DynamicObject[]{summary}, OperateOption.create());

        List<String> details = new ArrayList<>();
        for (DynamicObject d : Store.find("cqhf_paysummarybill", summary.getPkValue()).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("cqhf_subentryentity")) {
            details.add(d.getString("cqhf_sourcebill") + " " + d.getBigDecimal("cqhf_sourceamount").stripTrailingZeros().toPlainString()
                    + " " + d.getBigDecimal("cqhf_enappamount").stripTrailingZeros().toPlainString());
        }
        assertEquals(List.of("FK-2 50 50", "FK-1 80 50"), details);
    }
}
