/*
 * Checks the save rule on direct transfer bills. When an in-warehouse name matches the rule,
 * cqhf_gs must be filled, otherwise the save is rejected with the required-field message.
 */
package cqhf.hzsw.scmc.im.opplugin;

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

class TransCompanyServicePluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    /**
     * Saves a bill with two rows. Only the second row's warehouse name varies, so any match comes
     * from that row.
     */
    private static OperationResult save(String warehouseName, Object company) {
        DynamicObject bill = Data.object("im_transdirbill", "billno", "DB-1", "cqhf_gs", company);
        Data.row(bill, "billentry", "inwarehouse", Data.save("bd_warehouse", "name", "普通库"));
        Data.row(bill, "billentry", "inwarehouse", Data.save("bd_warehouse", "name", warehouseName));
        return OperationServiceHelper.executeOperate("save", "im_transdirbill", new DynamicObject[]{bill}, OperateOption.create());
    }

    @Test
    void aMatchingWarehouseNeedsTheCompany() {
        // A matching warehouse name with a null company fails the save.
        OperationResult result = save("兖矿二号库", null);

        assertFalse(result.isSuccess());
        assertEquals("公司字段为必填项!", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void theCompanyOrNoMatchingWarehousePasses() {
        assertTrue(save("兖矿二号库", "兖矿物流公司").isSuccess());
        // An empty company still passes when no warehouse name matches.
        assertTrue(save("城南库", "").isSuccess());
    }
}
