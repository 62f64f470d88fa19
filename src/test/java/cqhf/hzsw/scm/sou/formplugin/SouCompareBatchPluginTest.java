/*
 * Opens a saved sou_compare form and checks cqhf_percentage on the nested quote rows. Each quote
 * is compared with the adopted price (result2 "1") of its own inquiry row. The setup builds two
 * inquiry rows: the first holds an adopted quote at 100 and another at 105.5, and the second holds
 * only a non-adopted quote at 90. Recalculation is triggered by a field change or by a tree node
 * click.
 */
package cqhf.hzsw.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class SouCompareBatchPluginTest {
    private Form form;

    @BeforeEach
    void setUp() {
        Store.reset();
        DynamicObject bill = Data.object("sou_compare", "billno", "BJ1");
        DynamicObject adopted = Data.row(bill, "inquiry_entry");
        Data.row(adopted, "quote_entry", "taxprice2", new BigDecimal("100"), "result2", "1");
        Data.row(adopted, "quote_entry", "taxprice2", new BigDecimal("105.5"), "result2", "0");
        // This inquiry row has no adopted quote, so its 90 quote is expected to get no percentage
        // at all.
        Data.row(Data.row(bill, "inquiry_entry"), "quote_entry", "taxprice2", new BigDecimal("90"), "result2", "0");
        Store.save(bill);
        form = Forms.open("sou_compare", bill.getPkValue());
    }

    private Object percentage(int inquiry, int quote) {
        return form.model().getEntryEntity("inquiry_entry").get(inquiry).getDynamicObjectCollection("quote_entry").get(quote).get("cqhf_percentage");
    }

    @Test
    void aFieldChangeGivesEachQuoteItsDifferenceFromTheAdoptedPriceOfItsOwnRow() {
        form.setValue("billno", "BJ2");

        // The 105.5 quote lies 5.5 above the adopted 100, and the test expects 6.00.
        assertEquals(new BigDecimal("6.00"), percentage(0, 1));
        assertNull(percentage(1, 0));
        // The view records the refreshed entry key, so the grid shows the new values.
        assertEquals("quote_entry", form.view().updated().get(0));
    }

    @Test
    void aTreeNodeClickRecalculates() {
        // A click with a null node recalculates nothing and the value stays null; a named node
        // triggers the calculation.
        form.treeNodeClick("treeviewap", null);
        assertNull(percentage(0, 1));

        form.treeNodeClick("treeviewap", "n1");

        assertEquals(new BigDecimal("6.00"), percentage(0, 1));
    }
}
