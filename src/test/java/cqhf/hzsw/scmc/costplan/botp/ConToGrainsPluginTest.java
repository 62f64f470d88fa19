/*
 * Checks the push from a purchase contract to a cqhf_grainstorage bill: the bill's cqhf_fund takes
 * the cqhf_storagefee of the contract's cost plan whose type is 009.
 */
package cqhf.hzsw.scmc.costplan.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import standin.Convert;
import standin.Data;
import standin.Store;

class ConToGrainsPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theGrainCustodyBillGetsTheStorageFeeOfThe009Plan() {
        // The helper's own plan is type 002 with storage fee 99, so taking the wrong plan's fee
        // would give 99 instead of 12.5.
        DynamicObject contract = PurContractToReceipPluginTest.contract("HT-1", "002", "cqhf_storagefee", new BigDecimal("99"));
        DynamicObject plan = Data.save("cqhf_costplan", "cqhf_costtype", Data.save("cqhf_costtype", "number", "009"),
                "cqhf_storagefee", new BigDecimal("12.5"));
        Data.row(contract, "cqhf_costplan", "fbasedataid", plan);
        Store.save(contract);

        ConvertOperationResult result = Convert.pushSelected("conm_purcontract", "cqhf_grainstorage", contract.getPkValue());

        DynamicObject bill = Store.find("cqhf_grainstorage", result.getTargetBillIds().iterator().next());
        // assertEquals on BigDecimal uses equals, so scale matters here and 12.50 would fail.
        assertEquals(new BigDecimal("12.5"), bill.getBigDecimal("cqhf_fund"));
    }
}
