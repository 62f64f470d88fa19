/*
 * Checks the sales outbound list button that opens the agreement-number dialog. A single selected
 * bill receives the returned number in cqhf_bcyxbh. Selecting anything other than one bill opens
 * no dialog.
 */
package cqhf.hzsw.scmc.im.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Forms;
import standin.ListForm;
import standin.Lists;
import standin.Store;

class SaleOutListPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theAgreementFormSetsTheNumberOnTheSelectedBill() {
        DynamicObject out = Data.save("im_saloutbill", "billno", "XS1");
        // The selection has no entry name, so it is made at bill level.
        ListForm list = Lists.open("im_saloutbill", Forms.selection(null, out));

        list.itemClick("cqhf_updateagree");
        assertEquals("cqhf_changeagreenum", list.view().lastShown().getFormId());
        // Closing the child with BC-01 stands for the dialog returning that number.
        list.closeChild("BC-01");

        // The number is written to the stored bill, not only to the list row.
        assertEquals("BC-01", Store.find(out.getPkValue()).getString("cqhf_bcyxbh"));
        assertEquals("操作成功，共修改1张单据", list.view().tips().get(0));
    }

    @Test
    void twoSelectedBillsOpenNoForm() {
        ListForm list = Lists.open("im_saloutbill", Forms.selection(null, Data.save("im_saloutbill"), Data.save("im_saloutbill")));

        list.itemClick("cqhf_updateagree");

        // Two selected bills open no dialog and raise the one-row tip instead.
        assertTrue(list.view().shown().isEmpty());
        assertEquals("请选择一行数据进行处理", list.view().tips().get(0));
    }
}
