/*
 * Checks the purchase settlement form end to end. The picker on cqhf_purbillno needs an inventory
 * org and offers only inbound rows not yet used by another settlement. Picking a row copies the
 * plan and contract into the settlement entry. Setting a plan prices the row weight by the plan
 * line whose moisture range holds the row's moisture.
 */
package cqhf.hzsw.scmc.im.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class PurSettlementBillPluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void thePickerFillsTheRowAndThePlanPricesByMoistureRange() {
        DynamicObject org = Data.save("bos_org", "name", "一库");
        DynamicObject moisture = Data.save("bd_inspectitem", "name", "水分");
        DynamicObject picked = Data.save("sd_jyfa", "number", "P1");
        DynamicObject plan = Data.object("sd_jyfa", "number", "P2");
        // The plan has two pricing lines for one inspect item: moisture 0–10 pays 500 and moisture
        // 10–20 pays 450.
        Data.row(plan, "sd_jyfaentity", "jynumber", moisture, "jylx", "dingjia", "xxz", 0, "sxz", 10, "jyjg", new BigDecimal("500"));
        Data.row(plan, "sd_jyfaentity", "jynumber", moisture, "jylx", "dingjia", "xxz", 10, "sxz", 20, "jyjg", new BigDecimal("450"));
        Store.save(plan);
        DynamicObject material = Data.save("bd_material", "number", "M1");
        // The header moisture of 12, the picked plan P1 and the contract HT1 are what the
        // settlement row should inherit.
        DynamicObject inBill = Data.object("im_purinbill", "billno", "RK1", "org", org, "cqhf_decimalfield", new BigDecimal("12"),
                "cqhf_basedatafield1", picked, "cqhf_textfield4", "HT1");
        // This row is referenced below by an existing settlement, so the picker must leave it out.
        DynamicObject used = Data.row(inBill, "billentry", "qty", BigDecimal.ONE);
        DynamicObject free = Data.row(inBill, "billentry", "qty", new BigDecimal("98"), "cqhf_qtyfield2", new BigDecimal("100"),
                "cqhf_amountfield", new BigDecimal("1000"), "material", Data.save("bd_materialinventoryinfo", "masterid", material));
        Store.save(inBill);
        DynamicObject other = Data.object("cqhf_pursettlement");
        Data.row(other, "entryentity", "cqhf_purbillentryid", used.getPkValue());
        Store.save(other);
        Form form = Forms.open("cqhf_pursettlement");

        form.click("cqhf_purbillno");
        // Clicking before an org is chosen only raises the tip and opens nothing.
        assertEquals(Collections.singletonList("请先选择库存组织。"), form.view().tips());

        form.setValue("org", org);
        form.click("cqhf_purbillno");
        // Only the unreferenced row of the one inbound bill comes back.
        DynamicObjectCollection offered = Forms.list(form.view().lastShown()).get(0).getDynamicObjectCollection("billentry");
        assertEquals(1, offered.size());
        assertEquals(free.getPkValue(), offered.get(0).getPkValue());

        // Closing the picker with the free row fills entry row 0 from the inbound header.
        form.closeChild(Forms.selection("billentry", free));
        assertEquals("P1", ((DynamicObject) form.model().getValue("cqhf_plan", 0)).getString("number"));
        assertEquals("HT1", form.model().getValue("cqhf_contract", 0));

        form.setValue("cqhf_plan", plan, 0);
        // Moisture 12 falls in the 10–20 band, so the weight of 100 from cqhf_qtyfield2 times 450
        // gives 45000.
        assertEquals(0, new BigDecimal("45000").compareTo((BigDecimal) form.model().getValue("cqhf_weightamount", 0)));
        // The expected value equals (45000 − 1000) / 98 at six decimals, where 1000 and 98 are the
        // picked row's cqhf_amountfield and qty.
        assertEquals(new BigDecimal("448.979592"), form.model().getValue("cqhf_afterpriceandtax", 0));

        // The new row must become the current row, because the lookup below is evaluated against
        // it.
        form.model().setEntryCurrentRowIndex("entryentity", form.model().createNewEntryRow("entryentity"));
        // On the fresh, unfilled row the plan lookup offers no plans.
        assertTrue(Forms.list(form.f7("cqhf_plan", "sd_jyfa")).isEmpty());
        form.setValue("cqhf_qty", BigDecimal.ZERO, 1);
        form.setValue("cqhf_loadamount", BigDecimal.ZERO, 1);
        form.setValue("cqhf_water", new BigDecimal("5"), 1);
        form.setValue("cqhf_weight", new BigDecimal("100"), 1);
        form.setValue("cqhf_plan", plan, 1);
        // Water 5 falls in the 0–10 band, so the weight of 100 times 500 gives 50000 on row 1.
        assertEquals(0, new BigDecimal("50000").compareTo((BigDecimal) form.model().getValue("cqhf_weightamount", 1)));
    }
}
