/*
 * Checks the submit validator on sales orders: a row naming a consignment warehouse in cqhf_khjsck
 * needs an im_warehousesetup for that warehouse with both startstatus and initstatus at B, or
 * submit fails with a message that starts with the warehouse's number and name in brackets.
 */
package cqhf.hzsw.scmc.conm.opplugin;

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

class SalorderSubmitValidatorTest {
    private DynamicObject warehouse;

    @BeforeEach
    void setUp() {
        Store.reset();
        warehouse = Data.save("bd_warehouse", "number", "W01", "name", "寄售一库");
    }

    /**
     * Builds an unsaved order with one row naming the warehouse and one row with no warehouse;
     * since the second test passes with this same order, a row without a warehouse raises no
     * error.
     */
    private DynamicObject order() {
        DynamicObject order = Data.object("sm_salorder", "billno", "SO-1");
        Data.row(order, "billentry", "cqhf_khjsck", warehouse);
        Data.row(order, "billentry");
        return order;
    }

    @Test
    void submitRefusesAConsignmentWarehouseWithoutAnEnabledInitialisedSetup() {
        // The setup is started but has initstatus A, so only the initialisation condition fails,
        // and that alone blocks submit.
        Data.save("im_warehousesetup", "warehouse", warehouse, "startstatus", "B", "initstatus", "A");

        OperationResult submit = OperationServiceHelper.executeOperate("submit", "sm_salorder", new DynamicObject[]{order()}, OperateOption.create());

        assertFalse(submit.isSuccess());
        assertEquals("[W01:寄售一库]寄售仓库未配置仓库设置或未启用/未初始化仓库设置", submit.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void submitPassesWithAnEnabledInitialisedSetup() {
        Data.save("im_warehousesetup", "warehouse", warehouse, "startstatus", "B", "initstatus", "B");

        assertTrue(OperationServiceHelper.executeOperate("submit", "sm_salorder", new DynamicObject[]{order()}, OperateOption.create()).isSuccess());
    }
}
