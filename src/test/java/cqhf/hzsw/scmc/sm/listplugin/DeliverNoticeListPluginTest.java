package cqhf.hzsw.scmc.sm.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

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
        a = Data.save("sm_delivernotice", "billno", "FH1");
        b = Data.save("sm_delivernotice", "billno", "FH2");
        list = Lists.open("sm_delivernotice", Forms.selection(null, a, b));
        Operations.ran().clear();
        assertFalse(list.itemClick("rowclose", "rowclose"));
        assertEquals("行关闭将要进行订单反量操作，且不可逆,请确认！！", list.view().confirms().get(0).message);
    }

    @Test
    void okRunsRowcloseOnEachSelectedBill() {
        list.answerConfirm(true);

        assertEquals(List.of("sm_delivernotice.rowclose [" + a.getPkValue() + "]", "sm_delivernotice.rowclose [" + b.getPkValue() + "]"),
                Operations.ran());
    }

    @Test
    void cancelRunsNothing() {
        list.answerConfirm(false);

        assertTrue(Operations.ran().isEmpty());
    }
}
