/*
 * Checks that changing a sales order row's qty sets its delivery upper limits from the row's
 * cqhf_ydzbl ratio. For row 0 the ratio is 10, so qty 200 gives deliverqtyup 220 (200 × 1.1) and
 * baseqty 2400 gives 2640. Row 1 has no ratio, so its limit equals its qty of 50.
 */
package cqhf.hzsw.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class DeliverQtyUpdatePluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void aQtyChangeSetsTheDeliveryLimitsFromTheOverDeliveryRatio() {
        DynamicObject order = Data.object("sm_salorder", "billno", "SO1");
        Data.row(order, "billentry", "qty", new BigDecimal("100"), "cqhf_ydzbl", new BigDecimal("10"));
        Data.row(order, "billentry", "qty", new BigDecimal("100"));
        Store.save(order);
        Form form = Forms.open("sm_salorder", order.getPkValue());

        // baseqty is set before qty. The expected deliverbaseqtyup of 2640 is this 2400 raised by
        // the same 10 percent.
        form.setValue("baseqty", new BigDecimal("2400"), 0);
        form.setValue("qty", new BigDecimal("200"), 0);
        form.setValue("qty", new BigDecimal("50"), 1);

        DynamicObject first = form.model().getEntryEntity("billentry").get(0);
        assertEquals(0, new BigDecimal("10").compareTo(first.getBigDecimal("deliverrateup")));
        assertEquals(0, new BigDecimal("220").compareTo(first.getBigDecimal("deliverqtyup")));
        assertEquals(0, new BigDecimal("2640").compareTo(first.getBigDecimal("deliverbaseqtyup")));
        // With no ratio on the row, the limit is the qty itself.
        assertEquals(0, new BigDecimal("50").compareTo(form.model().getEntryEntity("billentry").get(1).getBigDecimal("deliverqtyup")));
    }
}
