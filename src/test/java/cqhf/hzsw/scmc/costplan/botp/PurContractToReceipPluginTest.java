/*
 * Runs the same check over four push targets, each paired with the cost plan type it requires and
 * its refusal text. A contract whose only plan is type 001 is refused, and nothing is written to
 * the target. A contract with the required type pushes, and the new bill's cqhf_contract holds the
 * contract's billno. The contract helper is also used by the grain storage, batch pay plan,
 * capital bill and daily bill push tests.
 */
package cqhf.hzsw.scmc.costplan.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import standin.Convert;
import standin.Data;
import standin.Store;

/** The four guards (PurContractToReceipPlugin, ConToFinancPlugin, ContToShippFeePlugin, PurContractToGrainBill). */
class PurContractToReceipPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /** A saved purchase contract with one cost plan of the type and the plan's other values. */
    static DynamicObject contract(String billno, String type, Object... planValues) {
        // planValues are field and value pairs for the plan.
        DynamicObject plan = Data.save("cqhf_costplan", planValues);
        // The type is set apart from planValues and the plan is saved again, so the stored plan
        // has both.
        plan.set("cqhf_costtype", Data.save("cqhf_costtype", "number", type));
        Store.save(plan);
        DynamicObject contract = Data.object("conm_purcontract", "billno", billno);
        Data.row(contract, "cqhf_costplan", "fbasedataid", plan);
        Store.save(contract);
        return contract;
    }

    @ParameterizedTest
    @CsvSource({"cqhf_receiptbill,003,未选择资金占用费类型费用方案", "cqhf_financingbill,006,未选择融资费用费用类型费用方案",
            "cqhf_freightbill,005,未选择采购运费费用类型费用方案", "cqhf_grainbill,002,未选择仓容占用类型费用方案"})
    void aContractWithoutThePlanTypeIsBlockedAndOneWithItGoesThrough(String target, String type, String message) {
        ConvertOperationResult blocked = Convert.pushSelected("conm_purcontract", target, contract("HT-1", "001").getPkValue());

        assertFalse(blocked.isSuccess());
        // The refusal reads 采购合同： then the billno then the message, with no separator.
        assertEquals("采购合同：HT-1" + message, blocked.getBillReports().get(0).getFailMessage());
        assertTrue(Store.all(target).isEmpty());

        ConvertOperationResult pushed = Convert.pushSelected("conm_purcontract", target, contract("HT-2", type).getPkValue());

        assertTrue(pushed.isSuccess());
        assertEquals("HT-2", Store.find(target, pushed.getTargetBillIds().iterator().next()).getString("cqhf_contract"));
    }
}
