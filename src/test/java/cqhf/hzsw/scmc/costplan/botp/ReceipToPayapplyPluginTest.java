/*
 * Checks the push from a batch pay plan to a payment application: one plan row becomes several
 * ap_payapply rows, one per nonzero amount or fee, and each row's first entry_lk link points back
 * to the source plan row.
 */
package cqhf.hzsw.scmc.costplan.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import standin.Convert;
import standin.Data;
import standin.Store;

class ReceipToPayapplyPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void eachNonZeroFeeBecomesItsOwnLinkedPaymentRow() {
        DynamicObject plan = Data.object("cqhf_batchpayplan", "billno", "PP-1");
        DynamicObject source = Data.row(plan, "entryentity", "cqhf_amount", new BigDecimal("1000"), "cqhf_bondamount", new BigDecimal("100"),
                "cqhf_appendamount", new BigDecimal("50"), "cqhf_markupqty", new BigDecimal("2"), "cqhf_servicefee", new BigDecimal("5"),
                "cqhf_operfee", BigDecimal.ZERO, "cqhf_profit", new BigDecimal("3"));
        Store.save(plan);

        ConvertOperationResult result = Convert.pushSelected("cqhf_batchpayplan", "ap_payapply", plan.getPkValue());

        List<String> amounts = new ArrayList<>();
        for (DynamicObject row : Store.find("ap_payapply", result.getTargetBillIds().iterator().next()).getDynamicObjectCollection("entry")) {
            amounts.add(row.getBigDecimal("e_applyamount").stripTrailingZeros().toPlainString());
            assertEquals(source.getPkValue(), row.getDynamicObjectCollection("entry_lk").get(0).get("entry_lk_sid"));
        }
        // 1000, 100 and 50 are the amount, bond and append amount; 10 and 6 equal the markup
        // quantity 2 times the service fee 5 and times the profit 3; operfee 0 gives no row.
        assertEquals(List.of("1000", "100", "50", "10", "6"), amounts);
    }
}
