/*
 * Submits purchase contracts carrying cost plans and checks the rules on those plans. No two plans
 * may share a cost type, and a dynamic storage plan limits the purchase type and storage period.
 * Each test builds fresh cost types and plans after the store is reset.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class ContractOPTest {
    private DynamicObject fundType;
    private DynamicObject storageType;

    @BeforeEach
    void setUp() {
        Store.reset();
        fundType = Data.save("cqhf_costtype", "number", "003", "name", "资金占用费");
        storageType = Data.save("cqhf_costtype", "number", "002", "name", "仓容占用费");
    }

    /**
     * A null purchase type leaves cqhf_assistantfield1 empty; each plan becomes one row of
     * cqhf_costplan that refers to it through fbasedataid.
     */
    private static OperationResult save(String purchaseType, DynamicObject... plans) {
        DynamicObject contract = Data.object("conm_purcontract", "billno", "CG001",
                "cqhf_assistantfield1", purchaseType == null ? null : Data.save("bos_assistantdata_detail", "number", purchaseType));
        for (DynamicObject plan : plans) Data.row(contract, "cqhf_costplan", "fbasedataid", plan);
        return OperationServiceHelper.executeOperate("submit", "conm_purcontract", new DynamicObject[]{contract}, OperateOption.create());
    }

    @Test
    void twoPlansOfOneCostTypeAreRefused() {
        OperationResult result = save("cglx04", Data.save("cqhf_costplan", "number", "F1", "cqhf_costtype", fundType),
                Data.save("cqhf_costplan", "number", "F2", "cqhf_costtype", fundType));

        assertFalse(result.isSuccess());
        // The message names the repeated cost type by its name field, here the name of fundType.
        assertEquals("请检查费用方案，重复得费用类型有资金占用费！！！", result.getMessage());
    }

    @Test
    void aDynamicStoragePlanNeedsGrainTicketPurchasesAndNoSigningDateStart() {
        DynamicObject dynamicFromSigning = Data.save("cqhf_costplan", "number", "S1", "cqhf_costtype", storageType,
                "cqhf_dynamic", true, "cqhf_storageperiod", "A");

        // Both rule breaks are reported together: getMessage joins the two messages with no
        // separator.
        assertEquals("请检查仓储费费用方案，动态计算免存期不允许合同采购类型为其他！！！请检查仓储费费用方案，动态计算免存期不允许仓储费起止期为合同签订日！！！",
                save("cglx00", dynamicFromSigning).getMessage());
        DynamicObject dynamicFromInbound = Data.save("cqhf_costplan", "number", "S2", "cqhf_costtype", storageType,
                "cqhf_dynamic", true, "cqhf_storageperiod", "B");
        // Period B under cglx04 passes, even with a fund plan beside the storage plan.
        assertTrue(save("cglx04", dynamicFromInbound, Data.save("cqhf_costplan", "number", "F3", "cqhf_costtype", fundType)).isSuccess());
        // A contract with no purchase type and only a fund plan also passes.
        assertTrue(save(null, Data.save("cqhf_costplan", "number", "F4", "cqhf_costtype", fundType)).isSuccess());
    }
}
