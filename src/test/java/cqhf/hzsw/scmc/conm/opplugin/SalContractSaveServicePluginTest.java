/*
 * Checks that saving a sales contract fills fields from its operator: operatorgroup comes from the
 * operator's operatorgrpid, and dept comes from the dpt on the entryentity row of the user the
 * operator points to through operatorid.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class SalContractSaveServicePluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void saveFillsTheGroupAndTheDepartmentFromTheSalesman() {
        DynamicObject sales = Data.save("bos_org", "number", "D-SALES");
        DynamicObject other = Data.save("bos_org", "number", "D-OTHER");
        DynamicObject user = Data.object("bos_user", "number", "U1");
        Data.row(user, "entryentity", "dpt", sales);
        Store.save(user);
        DynamicObject group = Data.save("bd_operatorgroup", "number", "G1");
        DynamicObject operator = Data.save("bd_operator", "number", "OP1", "operatorgrpid", group, "operatorid", user);
        // dept starts as D-OTHER, so expecting D-SALES after the save shows that an existing
        // department is overwritten, not only an empty one filled.
        DynamicObject contract = Data.object("conm_salcontract", "billno", "XS002", "operator", operator, "dept", other);

        // No Store.save precedes this call, so the reload below can find the contract only because
        // the save operation stored it.
        OperationServiceHelper.executeOperate("save", "conm_salcontract", new DynamicObject[]{contract}, OperateOption.create());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "conm_salcontract");
        assertEquals("G1", stored.getDynamicObject("operatorgroup").getString("number"));
        assertEquals("D-SALES", stored.getDynamicObject("dept").getString("number"));
    }
}
