/*
 * Checks the rowclose button on the delivery notice list. The click is held back by a confirm
 * message, and the answer decides whether the selected notices are row-closed. setUp saves two
 * notices, each with one row in status A, opens the list with both selected, clears the recorded
 * operations and clicks, so every test starts with the confirm pending.
 */
package cqhf.hzsw.scmc.sm.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Forms;
import standin.ListForm;
import standin.Lists;
import standin.Operations;
import standin.Store;

class DeliverNoticeListPluginTest {
    private DynamicObject a;
    private DynamicObject b;
    private ListForm list;

    @BeforeEach
    void setUp() {
        Store.reset();
        a = notice("FH1");
        b = notice("FH2");
        // Selection of both notices, not tied to an entry.
        list = Lists.open("sm_delivernotice", Forms.selection(null, a, b));
        // Cleared before the click so that the cancel test only sees operations run after the
        // answer.
        Operations.ran().clear();
        // itemClick returns false because the action waits for the confirm.
        assertFalse(list.itemClick("rowclose", "rowclose"));
        assertEquals("行关闭将要进行订单反量操作，且不可逆,请确认！！", list.view().confirms().get(0).message);
    }

    private static DynamicObject notice(String billno) {
        DynamicObject notice = Data.object("sm_delivernotice", "billno", billno);
        Data.row(notice, "billentry", "rowclosestatus", "A");
        Store.save(notice);
        return notice;
    }

    @Test
    void okRowclosesEachSelectedBill() {
        // Answering yes moves each selected notice's row from rowclosestatus A to B.
        list.answerConfirm(true);

        for (DynamicObject n : new DynamicObject[]{a, b}) {
            assertEquals("B", Store.find(n.getPkValue()).getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus"));
        }
    }

    @Test
    void cancelRunsNothing() {
        list.answerConfirm(false);

        // Answering no leaves the recorded operations empty.
        assertTrue(Operations.ran().isEmpty());
    }
}
