/*
 * Checks the cqhf_isclosebtn button on the sales order list. After confirming, an order that
 * passes the quantity check is flagged cqhf_istrueclose, saved and bizclosed. An order that fails
 * gets an error and nothing runs. Selecting more than one order gives a tip and no confirm. The
 * order helper makes two rows of qty 10, with invqty and backqty on the second row taken from the
 * arguments.
 */
package cqhf.hzsw.scmc.sm.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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

class SaleOrderListPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
        Operations.ran().clear();
    }

    /**
     * The first row is fixed at invqty 5. The arguments only set the second row's invqty and
     * backqty.
     */
    private static DynamicObject order(String invqty, String backqty) {
        DynamicObject o = Data.object("sm_salorder", "billno", "SO1");
        Data.row(o, "billentry", "qty", new BigDecimal("10"), "invqty", new BigDecimal("5"));
        Data.row(o, "billentry", "qty", new BigDecimal("10"), "invqty", new BigDecimal(invqty), "backqty", new BigDecimal(backqty));
        Store.save(o);
        return o;
    }

    private static ListForm confirmed(DynamicObject... orders) {
        ListForm list = Lists.open("sm_salorder", Forms.selection(null, orders));
        list.itemClick("cqhf_isclosebtn");
        // Answers the confirm only if one was raised, so the multi-selection case, which raises
        // none, returns straight away.
        if (!list.view().confirms().isEmpty()) list.answerConfirm(true);
        return list;
    }

    @Test
    void okMarksTheOrderAndRunsSaveAndBizcloseWhichClosesIt() {
        // invqty 12 less backqty 2 nets 10 against the row qty of 10, and this order is accepted.
        DynamicObject o = order("12", "2");

        ListForm list = confirmed(o);

        assertEquals("将要进行销售订单反量操作，且操作不可逆，是否确认！！", list.view().confirms().get(0).message);
        assertTrue(Store.find(o.getPkValue()).getBoolean("cqhf_istrueclose"));
        // The save is recorded before bizclose, each as entity.operation followed by the pk list.
        assertEquals(List.of("sm_salorder.save [" + o.getPkValue() + "]", "sm_salorder.bizclose [" + o.getPkValue() + "]"), Operations.ran());
        assertEquals("B", Store.find(o.getPkValue()).getString("closestatus"));
        assertEquals("合同反量已执行!", list.view().successes().get(0));
    }

    @Test
    void refusals() {
        // invqty 12 less backqty 1 nets 11, which is over the row qty of 10, so the order is
        // refused with an error and no operation runs.
        DynamicObject o = order("12", "1");
        ListForm list = confirmed(o);
        assertEquals("不符合合同反量的条件，请检查已出库数量-已退货数量是否小于销售订单数量!", list.view().errors().get(0));
        assertFalse(Store.find(o.getPkValue()).getBoolean("cqhf_istrueclose"));
        assertTrue(Operations.ran().isEmpty());

        // Two orders are selected, so no confirm is raised and a tip asks for a single row.
        list = confirmed(o, order("0", "0"));
        assertTrue(list.view().confirms().isEmpty());
        assertEquals("请选择一行数据进行处理", list.view().tips().get(0));
    }
}
