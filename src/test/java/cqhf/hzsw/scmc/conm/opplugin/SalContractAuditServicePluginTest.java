/*
 * Checks the audit operation on a sales contract: a saved contract with two billentry rows and one
 * stale cqhf_entryentity row is audited through OperationServiceHelper, then reloaded by key to
 * confirm that billstatus became C and that cqhf_entryentity holds one copy per billentry row, in
 * the same order.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class SalContractAuditServicePluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void auditCopiesTheEntryRowsToTheSnapshotEntryAndSaves() {
        DynamicObject material = Data.save("bd_material", "number", "M1");
        DynamicObject contract = Data.object("conm_salcontract", "billno", "XS001", "billstatus", "B");
        // The first row fills every field the copy maps: material to cqhf_wlbm, qty to cqhf_sl,
        // cqhf_yf to cqhf_yf1, cqhf_jxj to cqhf_jxj1, amountandtax to cqhf_amountandtax and
        // ispresent to cqhf_ispresent.
        Data.row(contract, "billentry", "material", material, "qty", new BigDecimal("20"), "cqhf_yf", new BigDecimal("3"),
                "cqhf_jxj", new BigDecimal("95"), "amountandtax", new BigDecimal("2000"), "ispresent", true);
        // The second row sets only material and qty, so it shows that rows with the optional
        // fields left empty are copied too.
        Data.row(contract, "billentry", "material", material, "qty", new BigDecimal("7"));
        // This snapshot row with cqhf_sl 99 exists before the audit and is expected to disappear:
        // the expected size is 2, not 3, so the audit replaces the snapshot rows rather than
        // appending to them.
        Data.row(contract, "cqhf_entryentity", "cqhf_sl", new BigDecimal("99"));
        Store.save(contract);

        assertTrue(OperationServiceHelper.executeOperate("audit", "conm_salcontract", new DynamicObject[]{contract}, OperateOption.create()).isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "conm_salcontract");
        assertEquals("C", stored.getString("billstatus"));
        DynamicObjectCollection copy = stored.getDynamicObjectCollection("cqhf_entryentity");
        assertEquals(2, copy.size());
        DynamicObject first = copy.get(0);
        assertEquals("M1", first.getDynamicObject("cqhf_wlbm").getString("number"));
        // compareTo is used instead of equals so the check ignores scale, for example 20 and 20.00
        // count as equal.
        assertEquals(0, new BigDecimal("20").compareTo(first.getBigDecimal("cqhf_sl")));
        assertEquals(0, new BigDecimal("3").compareTo(first.getBigDecimal("cqhf_yf1")));
        assertEquals(0, new BigDecimal("95").compareTo(first.getBigDecimal("cqhf_jxj1")));
        assertEquals(0, new BigDecimal("2000").compareTo(first.getBigDecimal("cqhf_amountandtax")));
        assertTrue(first.getBoolean("cqhf_ispresent"));
        assertEquals(0, new BigDecimal("7").compareTo(copy.get(1).getBigDecimal("cqhf_sl")));
    }
}
