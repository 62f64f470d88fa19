/*
 * Checks that OK on the agreement-number dialog hands the typed number back to the caller and
 * closes the dialog.
 */
package cqhf.hzsw.scmc.im.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Form;
import standin.Forms;
import standin.Store;

class UpdateAgreeFromPluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void okReturnsTheAgreementNumberAndCloses() {
        Form form = Forms.open("cqhf_changeagreenum");
        form.setValue("cqhf_agreenum", "XY-9");

        // Returns the text of cqhf_agreenum as the dialog's result.
        form.click("btnok");

        assertEquals("XY-9", form.view().returnedData());
        assertTrue(form.view().isClosed());
    }
}
