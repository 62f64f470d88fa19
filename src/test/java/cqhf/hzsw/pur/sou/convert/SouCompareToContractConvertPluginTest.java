/*
 * Pushes a saved sou_compare into conm_purcontract through the conversion and checks that the
 * contract gets totalallamount written in Chinese capital numerals in cqhf_daxiejiashuiheji.
 */
package cqhf.hzsw.pur.sou.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import standin.Convert;
import standin.Data;
import standin.Store;

class SouCompareToContractConvertPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theContractGetsItsTotalInChineseCapitals() {
        DynamicObject compare = Data.save("sou_compare", "billno", "BJ-1", "totalallamount", new BigDecimal("10005.50"));

        ConvertOperationResult result = Convert.pushSelected("sou_compare", "conm_purcontract", compare.getPkValue());

        DynamicObject contract = Store.find("conm_purcontract", result.getTargetBillIds().iterator().next());
        // 10005.50 gives 壹万零伍元伍角: the zeros between the ten-thousands and units digits become a
        // single 零, and the zero fen digit is dropped.
        assertEquals("壹万零伍元伍角", contract.getString("cqhf_daxiejiashuiheji"));
    }
}
