/*
 * Pushes a purchase order to a purchase-in bill and checks the auxiliary property set on the
 * converted rows. The row whose material group number is 89 gets auxpty with f000012 set to 无,
 * both in the JSON value and in the field itself. The row of group 01 gets no auxpty at all.
 */
package cqhf.hzsw.scmc.im.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import standin.Convert;
import standin.Data;
import standin.Flex;
import standin.Store;

class PurorderToInBillCovertPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
        Flex.type("im_purinbill", "billentry", "auxpty", "material", 7, 1L, "f000012", 2L, "f000013");
    }

    private static DynamicObject material(String group) {
        DynamicObject master = Data.save("bd_material", "group", Data.save("bd_materialgroup", "number", group));
        // Both material masters are marked with auxpty in the same way, so the group number alone
        // decides which row gets the value.
        Flex.use("bd_material", master.getPkValue(), "auxpty", 1L);
        return Data.save("bd_materialpurchaseinfo", "masterid", master);
    }

    @Test
    void materialsOfGroup89GetTheAuxiliaryPropertyNone() {
        DynamicObject order = Data.object("pm_purorderbill", "billno", "PO-1");
        Data.row(order, "billentry", "material", material("89"), "qty", BigDecimal.ONE);
        Data.row(order, "billentry", "material", material("01"), "qty", BigDecimal.ONE);
        Store.save(order);

        ConvertOperationResult result = Convert.pushSelected("pm_purorderbill", "im_purinbill", order.getPkValue());

        // The conversion gives one target bill, which is looked up in Store by its id; its rows
        // follow the order's row order.
        DynamicObjectCollection rows = Store.find("im_purinbill", result.getTargetBillIds().iterator().next()).getDynamicObjectCollection("billentry");
        DynamicObject flex = rows.get(0).getDynamicObject("auxpty");
        assertEquals("{\"f000012\":\"无\"}", flex.getString("value"));
        assertEquals("无", flex.getString("f000012"));
        assertNull(rows.get(1).getDynamicObject("auxpty"));
    }
}
