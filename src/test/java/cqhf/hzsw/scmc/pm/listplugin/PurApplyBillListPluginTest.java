/*
 * Checks the purchase-request list button for inquiry status. With an entry row selected, the
 * dialog's returned value is written to cqhf_xjzt on that row only. With nothing selected, no
 * dialog opens.
 */
package cqhf.hzsw.scmc.pm.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Data;
import standin.Forms;
import standin.ListForm;
import standin.Lists;
import standin.Store;

class PurApplyBillListPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theInquiryStatusGoesOnTheSelectedEntryRowOnly() {
        DynamicObject apply = Data.object("pm_purapplybill", "billno", "SQ1");
        Data.row(apply, "billentry", "qty", 1);
        DynamicObject second = Data.row(apply, "billentry", "qty", 2);
        Store.save(apply);
        // The selection names billentry, so it targets the second row rather than the whole bill.
        ListForm list = Lists.open("pm_purapplybill", Forms.selection("billentry", second));

        list.itemClick("cqhf_inqstatus");
        assertEquals("cqhf_updateinquirystatus", list.view().lastShown().getFormId());
        // Closing the child with 9001 stands for the dialog returning that value.
        list.closeChild("9001");

        DynamicObjectCollection rows = Store.find(apply.getPkValue()).getDynamicObjectCollection("billentry");
        // The unselected row keeps an empty status.
        assertEquals("", rows.get(0).getString("cqhf_xjzt"));
        assertEquals("9001", rows.get(1).getString("cqhf_xjzt"));
        assertEquals("操作成功，共修改1张单据", list.view().tips().get(0));
    }

    @Test
    void noSelectionOpensNoForm() {
        // A null selection means nothing is selected.
        ListForm list = Lists.open("pm_purapplybill", null);

        list.itemClick("cqhf_inqstatus");

        assertTrue(list.view().shown().isEmpty());
        assertEquals("请选择数据进行处理", list.view().tips().get(0));
    }
}
