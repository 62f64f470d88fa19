/*
 * Pushes an im_saloutbill into cqhf_salsettlement and checks that cqhf_signqty becomes the total
 * qty of the conm_salcontract whose billno equals the out bill's cqhf_contract text.
 */
package cqhf.hzsw.scmc.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import standin.Convert;
import standin.Data;
import standin.Store;

class SaleOut2SettleReceiptConvertPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theSettlementGetsTheSignedQuantityOfItsContract() {
        DynamicObject contract = Data.object("conm_salcontract", "billno", "SC-1");
        // Two rows, so the result must be the sum over all rows rather than the first row: 30 + 70
        // = 100.
        Data.row(contract, "billentry", "qty", new BigDecimal("30"));
        Data.row(contract, "billentry", "qty", new BigDecimal("70"));
        Store.save(contract);
        // The link is the plain contract number "SC-1" held in cqhf_contract, not an object
        // reference.
        DynamicObject out = Data.save("im_saloutbill", "billno", "XS-1", "cqhf_contract", "SC-1");

        ConvertOperationResult result = Convert.pushSelected("im_saloutbill", "cqhf_salsettlement", out.getPkValue());

        DynamicObject settlement = Store.find("cqhf_salsettlement", result.getTargetBillIds().iterator().next());
        assertEquals(0, new BigDecimal("100").compareTo(settlement.getBigDecimal("cqhf_signqty")));
    }
}
