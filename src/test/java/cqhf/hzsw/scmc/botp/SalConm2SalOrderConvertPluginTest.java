/*
 * Pushes a conm_salcontract into sm_salorder and checks that the order row gets quantity control
 * turned on and upper delivery limits derived from the contract row's quantities and
 * deliverrateup.
 */
package cqhf.hzsw.scmc.botp;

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

class SalConm2SalOrderConvertPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theSalesOrderRowGetsDeliveryLimitsAndQuantityControl() {
        DynamicObject contract = Data.object("conm_salcontract", "billno", "SC-1");
        // The rate is a percentage: qty 100 × (1 + 5/100) = 105 and baseqty 1200 × 1.05 = 1260.
        Data.row(contract, "billentry", "qty", new BigDecimal("100"), "baseqty", new BigDecimal("1200"), "deliverrateup", new BigDecimal("5"));
        Store.save(contract);

        ConvertOperationResult result = Convert.pushSelected("conm_salcontract", "sm_salorder", contract.getPkValue());

        DynamicObject row = Store.find("sm_salorder", result.getTargetBillIds().iterator().next()).getDynamicObjectCollection("billentry").get(0);
        // Quantity control must be switched on for the order row.
        assertTrue(row.getBoolean("iscontrolqty"));
        assertEquals(0, new BigDecimal("105").compareTo(row.getBigDecimal("deliverqtyup")));
        // compareTo ignores scale, so 1260.00 also passes.
        assertEquals(0, new BigDecimal("1260").compareTo(row.getBigDecimal("deliverbaseqtyup")));
    }
}
