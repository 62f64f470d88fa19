/*
 * Checks the warning on saving a supplier that a purchase-in bill already uses. The warning is a
 * confirm naming the using organisation, and the change is written only when the confirm is
 * answered yes. setUp leaves every test at the point where the confirm is open and the stored name
 * is still S1. Each test then answers the confirm or starts over with an unused supplier.
 */
package cqhf.hzsw.bamp.basedata.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class SupplierFormPluginTest {
    private Form form;

    @BeforeEach
    void setUp() {
        Store.reset();
        DynamicObject supplier = Data.save("bd_supplier", "name", "S1");
        Data.save("im_purinbill", "supplier", supplier, "org", Data.save("bos_org", "name", "一厂"));
        form = Forms.open("bd_supplier", supplier.getPkValue());
        form.setValue("name", "S2");
        // Save is held back (itemClick returns false) while the confirm naming 一厂 is open, so
        // nothing has been written yet.
        assertFalse(form.itemClick("bar_save", "save"));
        assertEquals("此供应商在以下组织已经使用, 一厂请谨慎操作,是否确认！", form.view().confirms().get(0).message);
        assertEquals("S1", Store.all("bd_supplier").get(0).getString("name"));
    }

    @Test
    void okOnTheConfirmSavesTheSupplier() {
        form.answerConfirm(true);

        assertEquals("S2", Store.all("bd_supplier").get(0).getString("name"));
    }

    @Test
    void cancelOnTheConfirmDoesNotSave() {
        form.answerConfirm(false);

        assertEquals("S1", Store.all("bd_supplier").get(0).getString("name"));
    }

    @Test
    void aSupplierNotInUseSavesWithoutConfirm() {
        // The reset drops the purchase-in bill saved in setUp, so the new supplier is used nowhere
        // and save goes straight through.
        Store.reset();
        form = Forms.open("bd_supplier", Data.save("bd_supplier", "name", "S1").getPkValue());
        form.setValue("name", "S3");

        assertTrue(form.itemClick("bar_save", "save"));
        assertTrue(form.view().confirms().isEmpty());
        assertEquals("S3", Store.all("bd_supplier").get(0).getString("name"));
    }
}
