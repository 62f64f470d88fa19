/*
 * Tests a list plug-in on the workflow execution list (wf_execution). Clicking updateprocinst,
 * skip or feiqi must be refused with a tip when the selected row's entitynumber is cas_paybill or
 * cas_agentpaybill. The same click passes with no tip for another entity. Each list opens on a
 * selection of two saved rows.
 */
package cqhf.hzsw.wfs.wf.formplugin;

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
import standin.Store;

class ExecutionListPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    private static ListForm list(String entitynumber) {
        // Every selection includes this ap_payapply row. With it and an ap_finapbill row the click
        // passes, so the refusals come from the second row's entitynumber.
        DynamicObject other = Data.save("wf_execution", "entitynumber", "ap_payapply", "billno", "SQ1");
        return Lists.open("wf_execution", Forms.selection(null, other, Data.save("wf_execution", "entitynumber", entitynumber, "billno", "B1")));
    }

    @Test
    void paymentWorkflowsCannotBeModifiedSkippedOrDiscarded() {
        for (String entity : new String[]{"cas_paybill", "cas_agentpaybill"}) {
            ListForm list = list(entity);
            // Each of the three items must be refused for both payment entities; the assertion
            // message names the failing entity and item.
            for (String item : new String[]{"updateprocinst", "skip", "feiqi"}) assertFalse(list.itemClick(item), entity + " " + item);
            // A new list is opened for each entity, and its first tip must be the payment refusal
            // text.
            assertEquals("付款处理不支持此按钮功能!", list.view().tips().get(0));
        }
    }

    @Test
    void otherWorkflowsPass() {
        ListForm list = list("ap_finapbill");

        assertTrue(list.itemClick("skip"));
        assertTrue(list.view().tips().isEmpty());
    }
}
