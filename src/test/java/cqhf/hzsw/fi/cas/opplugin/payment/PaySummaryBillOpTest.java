/*
 * Tests pushing payment applications into one payment summary and saving it. Each application's
 * entry rows become payment details in applydate order, each with its amount less the locked
 * amount. cqhf_appamount is then spread over these details in that order, so lowering it and
 * saving cuts the last details first. pushedSummary builds the fixture that the audit tests reuse.
 */
package cqhf.hzsw.fi.cas.opplugin.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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

    /** A saved payment application with one entry row per amount and locked amount pair. */
    static DynamicObject application(String billno, String date, String... amountsAndLocked) {
        DynamicObject apply = Data.object("ap_payapply", "billno", billno, "applydate", Date.valueOf(date));
        // Values come in pairs (amount, then locked), so an odd count has no locked value for the
        // last amount.
        for (int i = 0; i < amountsAndLocked.length; i += 2) {
            Data.row(apply, "entry", "e_applyamount", new BigDecimal(amountsAndLocked[i]), "lockedamt", new BigDecimal(amountsAndLocked[i + 1]));
        }
        Store.save(apply);
        return apply;
    }

    /** The summary that FK-A (07-08: 400, 50 locked), FK-B (07-02: 260 and 90) and FK-C (07-05: 150, 30 locked) pushed together make. */
    static DynamicObject pushedSummary() {
        Object[] pks = {application("FK-A", "2024-07-08", "400", "50").getPkValue(), application("FK-B", "2024-07-02", "260", "0", "90", "0").getPkValue(),
                application("FK-C", "2024-07-05", "150", "30").getPkValue()};
        // All three applications must land in one summary, which the next line enforces.
        Set<Object> pushed = Convert.pushSelected("ap_payapply", "cqhf_paysummarybill", pks).getTargetBillIds();
        assertEquals(1, pushed.size());
        return Store.find("cqhf_paysummarybill", pushed.iterator().next());
    }

    /** Each payment detail of the summary's one row: its application, its remaining amount and the amount it takes. */
    private static List<String> details(DynamicObject summary) {
        List<String> details = new ArrayList<>();
        // Reads the sub-entries of the single summary row, formatting each amount with trailing
        // zeros stripped.
        for (DynamicObject d : summary.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("cqhf_subentryentity")) {
            details.add(d.getString("cqhf_sourcebill") + " " + d.getBigDecimal("cqhf_sourceamount").stripTrailingZeros().toPlainString()
                    + " " + d.getBigDecimal("cqhf_enappamount").stripTrailingZeros().toPlainString());
        }
        return details;
    }

    @Test
    void theMergedSummaryListsItsApplicationsOldestFirstAndSpreadsTheAmountOverThem() {
        DynamicObject summary = pushedSummary();
        assertEquals(1, summary.getDynamicObjectCollection("entryentity").size());
        // compareTo ignores scale; 900 is 400 + 260 + 90 + 150, the applied amounts before any
        // locking.
        assertEquals(0, new BigDecimal("900").compareTo(summary.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("cqhf_appamount")));
        // Ordered by applydate, with FK-B (07-02), FK-C (07-05) and FK-A (07-08). FK-C's 150 − 30
        // gives 120, and FK-A's 400 − 50 gives 350.
        assertEquals(List.of("FK-B 260 260", "FK-B 90 90", "FK-C 120 120", "FK-A 350 350"), details(summary));

        // Lowering the total to 500 and saving makes the plugin spread it over the details again.
        summary.getDynamicObjectCollection("entryentity").get(0).set("cqhf_appamount", new BigDecimal("500"));
        OperationServiceHelper.executeOperate("save", "cqhf_paysummarybill", new DynamicObject[]{summary}, OperateOption.create());

        // 500 fills 260, 90 and 120 (470 in all), leaving 30 for FK-A, the last detail.
        assertEquals(List.of("FK-B 260 260", "FK-B 90 90", "FK-C 120 120", "FK-A 350 30"), details(Store.find("cqhf_paysummarybill", summary.getPkValue())));
    }
}
