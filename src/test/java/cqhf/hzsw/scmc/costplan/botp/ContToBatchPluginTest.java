/*
 * Checks the push from a purchase contract to a cqhf_batchpayplan. With a 001 bond plan and a 004
 * service fee plan beside the helper's 010 plan, the plan's first row gets the bond amount and
 * service fee, and cqhf_margin marks the bond. A second push for the same contract yields a pay
 * amount without the bond.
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
import standin.Data;
import standin.Store;

class ContToBatchPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void thePayPlanRowGetsBondFeesAndPayAmount() {
        DynamicObject contract = PurContractToReceipPluginTest.contract("HT-1", "010");
        // Each extra plan gets its type, one value (bond ratio 10 or service fee 1) and the same
        // operfee 2, lumpfee 3 and profit 4.
        for (Object[] plan : new Object[][]{{"001", "cqhf_bondratio", "10"}, {"004", "cqhf_servicefee", "1"}}) {
            DynamicObject p = Data.save("cqhf_costplan", "cqhf_costtype", Data.save("cqhf_costtype", "number", plan[0]),
                    plan[1], new BigDecimal((String) plan[2]), "cqhf_operfee", new BigDecimal("2"), "cqhf_lumpfee", new BigDecimal("3"),
                    "cqhf_profit", new BigDecimal("4"));
            Data.row(contract, "cqhf_costplan", "fbasedataid", p);
        }
        Data.row(contract, "billentry", "amountandtax", new BigDecimal("1000"), "qty", new BigDecimal("10"));
        Store.save(contract);

        ConvertOperationResult result = Convert.pushSelected("conm_purcontract", "cqhf_batchpayplan", contract.getPkValue());

        DynamicObject plan = Store.find("cqhf_batchpayplan", result.getTargetBillIds().iterator().next());
        assertTrue(plan.getBoolean("cqhf_margin"));
        DynamicObject row = plan.getDynamicObjectCollection("entryentity").get(0);
        // 100 is 10 percent of the row's amountandtax of 1000.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("cqhf_bondamount")));
        assertEquals(0, new BigDecimal("1").compareTo(row.getBigDecimal("cqhf_servicefee")));
        assertEquals(0, new BigDecimal("1200").compareTo(row.getBigDecimal("cqhf_entrypayamout")));

        // a later plan of the contract records no bond, so its pay amount holds none
        ConvertOperationResult later = Convert.pushSelected("conm_purcontract", "cqhf_batchpayplan", contract.getPkValue());
        row = Store.find("cqhf_batchpayplan", later.getTargetBillIds().iterator().next()).getDynamicObjectCollection("entryentity").get(0);
        // 1100 is the first plan's 1200 less the 100 bond, so every other part of the pay amount
        // stays the same.
        assertEquals(0, new BigDecimal("1100").compareTo(row.getBigDecimal("cqhf_entrypayamout")));
    }
}
