/*
 * Checks the inquiry-status dialog. OK with no status chosen warns and keeps the dialog open. With
 * a status chosen, OK returns that status's primary key as text and closes.
 */
package cqhf.hzsw.scmc.pm.formplugin;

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

class lnqStatusFormPluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void okReturnsTheChosenInquiryStatusAndCloses() {
        DynamicObject status = Data.save("cqhf_inquirystatus", "name", "已询价");
        Form form = Forms.open("cqhf_updateinquirystatus");
        form.click("btnok");
        // Without a chosen status, the tip is raised and the dialog is not closed.
        assertEquals("请选择询价状态。", form.view().tips().get(0));
        assertFalse(form.view().isClosed());
        form.setValue("cqhf_inqstatus", status);

        form.click("btnok");

        // The result is the primary key turned to a String, not the status object.
        assertEquals(String.valueOf(status.getPkValue()), form.view().returnedData());
        assertTrue(form.view().isClosed());
    }
}
