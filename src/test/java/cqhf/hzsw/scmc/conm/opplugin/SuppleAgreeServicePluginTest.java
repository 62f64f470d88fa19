/*
 * Checks that saving supplementary agreement BC-7, whose entryentity row names sales order SO-1 in
 * ydnumber, writes BC-7 into that order's cqhf_bcxyh field.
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

class SuppleAgreeServicePluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void theFirstSaveWritesTheAgreementNumberIntoTheSalesOrder() {
        DynamicObject order = Data.save("sm_salorder", "billno", "SO-1");
        DynamicObject agreement = Data.object("conm_suppleagree", "billno", "BC-7");
        Data.row(agreement, "entryentity", "ydnumber", "SO-1");

        OperationServiceHelper.executeOperate("save", "conm_suppleagree", new DynamicObject[]{agreement}, OperateOption.create());

        // The order is reloaded by its key rather than read from the local object, so the
        // assertion sees what the save stored.
        assertEquals("BC-7", BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sm_salorder").getString("cqhf_bcxyh"));
    }
}
