/*
 * Checks the date dialog: a date entered in cqhf_bizdate is handed back to the opening form when
 * btnok is clicked, and the dialog then closes.
 */
package cqhf.hzsw.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Form;
import standin.Forms;
import standin.Store;

class UpdateBizdateFormPluginTest {
    @BeforeEach
    void setUp() {
        // Clears every saved record so no data from an earlier test is seen.
        Store.reset();
    }

    @Test
    void okReturnsTheDateToTheParentAndCloses() {
        // A fixed instant keeps the returned date comparable by equality.
        Date date = new Date(1700000000000L);
        Form form = Forms.open("cqhf_updatedate");
        form.setValue("cqhf_bizdate", date);

        form.click("btnok");

        assertEquals(date, form.view().returnedData());
        assertTrue(form.view().isClosed());
    }
}
