/*
 * Checks that choosing a material on an inbound bill row fills the auxiliary property only for a
 * material in group 89. It also checks that the flex value is stored as its own record.
 */
package cqhf.hzsw.scmc.im.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Flex;
import standin.Form;
import standin.Forms;
import standin.Store;

class PurinbillFormPluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    /**
     * Builds a material master in the given group and returns the inventory-info record that
     * points to it, which is what the row's material field holds.
     */
    private static DynamicObject material(String group) {
        DynamicObject master = Data.save("bd_material", "group", Data.save("bd_materialgroup", "number", group));
        return Data.save("bd_materialinventoryinfo", "masterid", master);
    }

    @Test
    void aGroup89MaterialGetsTheAuxiliaryPropertyNone() {
        // Registers the auxiliary-property flex type for billentry.auxpty with the single key
        // f000012 that the assertions read.
        Flex.type("im_purinbill", "billentry", "auxpty", "material", 1, 1L, "f000012");
        Form form = Forms.open("im_purinbill");
        form.model().createNewEntryRow("billentry");

        form.setValue("material", material("89"), 0);
        form.setValue("material", material("01"), 1);

        DynamicObject aux = (DynamicObject) form.model().getValue("auxpty", 0);
        // The row value carries the key f000012 mapped to 无 as JSON, and the stored flex record
        // holds the same value in its own field.
        assertEquals("{\"f000012\":\"无\"}", aux.getString("value"));
        assertEquals("无", Store.find(aux.getPkValue()).getString("f000012"));
        // A material from group 01 leaves the property empty.
        assertNull(form.model().getValue("auxpty", 1));
    }
}
