/*
 * Checks that unaudit of an approved cost plan depends on the status of the purchase contracts
 * that use it. It is refused while a contract with status C lists the plan, and allowed when the
 * only such contract has status A.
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

class CostplanValodatorTest {
    private DynamicObject plan;

    @BeforeEach
    void setUp() {
        Store.reset();
        // The plan starts approved, with status C, so unaudit has a status to reverse.
        plan = Data.save("cqhf_costplan", "number", "CP01", "billstatus", "C");
    }

    /**
     * Each call saves one contract whose cqhf_costplan row points at the shared plan.
     */
    private void contract(String status) {
        DynamicObject contract = Data.object("conm_purcontract", "billno", "CG-" + status, "billstatus", status);
        Data.row(contract, "cqhf_costplan", "fbasedataid", plan);
        Store.save(contract);
    }

    @Test
    void unauditOfAPlanUsedByAnApprovedContractIsRefused() {
        contract("C");

        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "cqhf_costplan", new DynamicObject[]{plan}, OperateOption.create());

        assertFalse(unaudit.isSuccess());
        assertEquals("当前费用方案已经在采购合同中使用，禁止反审核！！！", unaudit.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void unauditOfAPlanUsedOnlyByADraftContractPasses() {
        contract("A");

        assertTrue(OperationServiceHelper.executeOperate("unaudit", "cqhf_costplan", new DynamicObject[]{plan}, OperateOption.create()).isSuccess());
        // The status is read from the same object handed to unaudit, which has moved from C to A.
        assertEquals("A", plan.getString("billstatus"));
    }
}
