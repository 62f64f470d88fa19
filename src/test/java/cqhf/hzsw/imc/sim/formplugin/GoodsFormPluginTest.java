/*
 * Tests the goods dialog cqhf_updategoods. btnok returns a map of goods, model, operator and buyer
 * email to the parent and closes the dialog. Unset text fields come back as empty strings, and the
 * operator comes back as its primary key in text form.
 */
package cqhf.hzsw.imc.sim.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class GoodsFormPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void okReturnsGoodsModelOperatorAndEmailToTheParentWithEmptyTextAsEmpty() {
        DynamicObject operator = Data.save("bos_user", "name", "张三");
        Form form = Forms.open("cqhf_updategoods");
        // cqhf_model and the email field are left unset on purpose to check the empty-string
        // default.
        form.setValue("cqhf_goods", "小麦");
        form.setValue("cqhf_operator", operator);

        form.click("btnok");

        // Map.of equality ignores entry order, but the operator must be a String, not the raw key.
        assertEquals(Map.of("goods", "小麦", "model", "", "operator", String.valueOf(operator.getPkValue()), "buyeremail", ""),
                form.view().returnedData());
        assertTrue(form.view().isClosed());
    }
}
