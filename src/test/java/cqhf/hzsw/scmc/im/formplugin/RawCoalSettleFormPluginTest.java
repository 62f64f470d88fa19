/*
 * Checks the raw coal settlement form. Its picker needs an org and offers inbound rows whose bill
 * has non-zero raw coal and that no other settlement references. The rawcoal operation then writes
 * the qty-weighted average raw coal to every entry row.
 */
package cqhf.hzsw.scmc.im.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class RawCoalSettleFormPluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    /**
     * Saves an inbound bill whose raw coal value sits in cqhf_decimalfield14, with one billentry
     * row per given qty, in argument order.
     */
    private static DynamicObject inBill(DynamicObject org, String billno, String coal, String... qtys) {
        DynamicObject bill = Data.object("im_purinbill", "billno", billno, "org", org, "cqhf_decimalfield14", new BigDecimal(coal));
        for (String qty : qtys) Data.row(bill, "billentry", "qty", new BigDecimal(qty));
        Store.save(bill);
        return bill;
    }

    @Test
    void thePickerOffersUnsettledRowsWithRawCoalAndRawcoalWritesTheAverage() {
        DynamicObject org = Data.save("bos_org", "name", "一库");
        DynamicObject settled = inBill(org, "RK1", "50", "20", "10");
        DynamicObjectCollection first = settled.getDynamicObjectCollection("billentry");
        DynamicObject third = inBill(org, "RK3", "80", "30").getDynamicObjectCollection("billentry").get(0);
        // A bill with zero raw coal must not be offered.
        inBill(org, "RK0", "0", "40");
        DynamicObject other = Data.object("cqhf_rawcoalsettle");
        // Referencing RK1's first row from another settlement removes that row, but not the rest
        // of RK1, from the picker.
        Data.row(other, "entryentity", "cqhf_purbillentryid", first.get(0).getPkValue(), "cqhf_purbillid", settled.getPkValue());
        Store.save(other);
        Form form = Forms.open("cqhf_rawcoalsettle");

        form.click("cqhf_purbillno");
        assertEquals(Collections.singletonList("请先选择库存组织。"), form.view().tips());

        form.setValue("org", org);
        form.click("cqhf_purbillno");
        List<Object> offered = new ArrayList<>();
        for (DynamicObject bill : Forms.list(form.view().lastShown())) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) offered.add(row.getPkValue());
        }
        // Expected: RK1's second row (qty 10) and RK3's row (qty 30). RK0 and RK1's first row are
        // excluded.
        assertEquals(Arrays.asList(first.get(1).getPkValue(), third.getPkValue()), offered);

        form.closeChild(Forms.selection("billentry", first.get(1), third));
        form.doOperation("rawcoal");

        DynamicObjectCollection rows = form.model().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // Row 1 is RK3's: 30 × 80 = 2400.
        assertEquals(0, new BigDecimal("2400").compareTo(rows.get(1).getBigDecimal("cqhf_sumrawcoal")));
        // Worked average: (10 × 50 + 30 × 80) / (10 + 30) = 2900 / 40 = 72.5, kept at six decimals
        // and written to both rows.
        for (DynamicObject row : rows) assertEquals(new BigDecimal("72.500000"), row.get("cqhf_avgrowcoal"));
    }
}
