/*
 * Checks that pushing a purchase contract to a cqhf_capitalbill copies cqhf_fund, cqhf_fundfree
 * and cqhf_include from the contract's 003 cost plan.
 */
package cqhf.hzsw.scmc.costplan.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import standin.Convert;
import standin.Store;

class ContToCapitalbillTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theCapitalBillGetsTheFundSettingsOfThe003Plan() {
        // The contract's only plan is of type 003 and carries the three values to be copied.
        DynamicObject contract = PurContractToReceipPluginTest.contract("HT-1", "003",
                "cqhf_fund", new BigDecimal("4.35"), "cqhf_fundfree", 10, "cqhf_include", true);

        ConvertOperationResult result = Convert.pushSelected("conm_purcontract", "cqhf_capitalbill", contract.getPkValue());

        DynamicObject bill = Store.find("cqhf_capitalbill", result.getTargetBillIds().iterator().next());
        // BigDecimal equals compares scale too, so the fund must arrive as exactly 4.35.
        assertEquals(new BigDecimal("4.35"), bill.getBigDecimal("cqhf_fund"));
        assertEquals(10, bill.getInt("cqhf_fundfree"));
        assertTrue(bill.getBoolean("cqhf_include"));
    }
}
