/*
 * Saves a payment application with cqhf_receip set, whose rows name a pay-plan bill and row only
 * through e_srcsysbillid and e_srcsysbillentryid. The save must give each row an entry_lk link
 * carrying the plan entry table id, bill key and row key. It must also turn cqhf_repair to true.
 */
package cqhf.hzsw.fi.ap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class PayapplyOpTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void savingAHiddenLinkedApplicationAddsTheMissingLinksToThePayPlanRowsAndMarksItRepaired() {
        DynamicObject plan = Data.object("cqhf_batchpayplan", "billno", "PP-1");
        DynamicObject planRow = Data.row(plan, "entryentity");
        // The plan is stored before the application copies its bill and row keys into the source
        // fields.
        Store.save(plan);
        DynamicObject apply = Data.object("ap_payapply", "billno", "FK-1", "cqhf_receip", true, "cqhf_repair", false);
        Data.row(apply, "entry", "e_srcsysbillid", plan.getPkValue(), "e_srcsysbillentryid", planRow.getPkValue());
        // Both rows point at the same plan row, so each row must get its own link.
        Data.row(apply, "entry", "e_srcsysbillid", plan.getPkValue(), "e_srcsysbillentryid", planRow.getPkValue());

        OperationServiceHelper.executeOperate("save", "ap_payapply", new DynamicObject[]{apply}, OperateOption.create());

        DynamicObject saved = Store.find("ap_payapply", apply.getPkValue());
        assertTrue(saved.getBoolean("cqhf_repair"));
        for (DynamicObject row : saved.getDynamicObjectCollection("entry")) {
            DynamicObject link = row.getDynamicObjectCollection("entry_lk").get(0);
            // The expected source table id is read from the table define of the plan's entryentity
            // rather than fixed in the test.
            assertEquals(EntityMetadataCache.loadTableDefine("cqhf_batchpayplan", "entryentity").getTableId(), link.getLong("entry_lk_stableid"));
            assertEquals(plan.getPkValue(), link.get("entry_lk_sbillid"));
            assertEquals(planRow.getPkValue(), link.get("entry_lk_sid"));
        }
    }
}
