/*
 * Runs the save operation on conm_salcontract and checks a validator that requires cqhf_cpmc on
 * rows whose material group is "01". Rows with a group "06" material are not checked. The error
 * names the 1-based row number.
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

class ProductNameValidatorTest {
    private DynamicObject alcohol;
    private DynamicObject grain;

    @BeforeEach
    void setUp() {
        Store.reset();
        alcohol = material("01");
        grain = material("06");
    }

    private static DynamicObject material(String group) {
        DynamicObject master = Data.save("bd_material", "number", "M" + group, "group", Data.save("bd_materialgroup", "number", group));
        // Rows reference a bd_materialsalinfo whose masterid carries the material group that the
        // validator checks.
        return Data.save("bd_materialsalinfo", "masterid", master);
    }

    @Test
    void alcoholRowsNeedAProductName() {
        DynamicObject contract = Data.object("conm_salcontract", "billno", "XS003");
        Data.row(contract, "billentry", "material", grain);
        Data.row(contract, "billentry", "material", alcohol);

        OperationResult save = OperationServiceHelper.executeOperate("save", "conm_salcontract", new DynamicObject[]{contract}, OperateOption.create());

        assertFalse(save.isSuccess());
        // The group "01" row is the second one, so the message names row 2 and ends with "\r\n".
        assertEquals("第2行酒精类产品名称必录！\r\n", save.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void alcoholRowsWithAProductNamePass() {
        DynamicObject contract = Data.object("conm_salcontract", "billno", "XS004");
        // The group "01" row comes first here and has a product name, so nothing is reported.
        Data.row(contract, "billentry", "material", alcohol, "cqhf_cpmc", Data.save("bos_assistantdata_detail", "number", "P1"));
        Data.row(contract, "billentry", "material", grain);

        assertTrue(OperationServiceHelper.executeOperate("save", "conm_salcontract", new DynamicObject[]{contract}, OperateOption.create()).isSuccess());
    }
}
