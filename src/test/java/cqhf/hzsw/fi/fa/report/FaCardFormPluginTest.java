/*
 * Tests the card list report fa_cardlist. It fills extra columns from the physical cards that are
 * not marked isbak, and takes year-to-date depreciation from a financial card of the same number.
 * A totals row comes last. An org filter narrows the rows.
 */
package cqhf.hzsw.fi.fa.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Reports;
import standin.Store;

class FaCardFormPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theCardListGetsTheRealAndFinancialCardColumnsAndTheirTotals() {
        DynamicObject supplier = Data.save("bd_supplier", "name", "S1");
        DynamicObject unit = Data.save("bd_measureunits", "name", "台");
        // Marked isbak, so its amount of 9 is left out of both the C001 row and the total.
        Data.save("fa_card_real", "billno", "C001", "assetname", "车床", "isbak", true, "assetamount", 9);
        Data.save("fa_card_real", "billno", "C001", "assetname", "车床", "isbak", false, "cqhf_textfield", "OLD1", "cqhf_supplier", supplier,
                "cqhf_manu", "某厂", "assetamount", 2, "unit", unit, "cqhf_textfield1", "机床类");
        Data.save("fa_card_real", "billno", "C002", "assetname", "铣床", "isbak", false, "assetamount", 3);
        Data.save("fa_card_fin", "billno", "C001", "endperiod", Data.save("bd_period", "number", "202312"), "addupyeardepre", 500);
        // Of C001's two financial cards, the expected 1200 comes from the one whose end period has
        // the larger id, not from the one with 500.
        Data.save("fa_card_fin", "billno", "C001", "endperiod", Data.save("bd_period", "id", 99999999999L), "addupyeardepre", 1200);

        List<String> lines = new ArrayList<>();
        for (DynamicObject r : Reports.open("fa_cardlist").query()) {
            // Joins the columns with spaces, so an empty text column leaves a double space in the
            // output.
            lines.add(r.getString("number") + " " + r.getString("cqhf_oldbillno") + " " + r.getString("cqhf_supplier") + " " + r.getString("cqhf_manu")
                    + " " + r.getString("cqhf_unit") + " " + r.getString("cqhf_assetsumname") + " " + r.getBigDecimal("cqhf_assetamount")
                    + " " + r.getBigDecimal("cqhf_addupyeardepre"));
        }

        // For C002, supplier and unit read as 0 and the other text columns as empty, with
        // depreciation 0. The totals row has empty text columns, amount 2 + 3 = 5 and depreciation
        // 1200 + 0 = 1200.
        assertEquals(List.of("C001 OLD1 " + supplier.getPkValue() + " 某厂 " + unit.getPkValue() + " 机床类 2 1200", "C002  0  0  3 0",
                "合计      5 1200"), lines);
    }

    @Test
    void thePickedOrgNarrowsTheCards() {
        DynamicObject zc01 = Data.save("bos_org", "number", "ZC01");
        DynamicObject zc02 = Data.save("bos_org", "number", "ZC02");
        Data.save("fa_card_real", "billno", "K-01", "org", zc01);
        Data.save("fa_card_real", "billno", "K-02", "org", zc01);
        Data.save("fa_card_real", "billno", "K-03", "org", zc02);

        List<String> numbers = new ArrayList<>();
        for (DynamicObject r : Reports.open("fa_cardlist").filter("org", zc01.getPkValue()).query()) numbers.add(r.getString("number"));

        // Only ZC01's cards remain, and the totals row is still added.
        assertEquals(List.of("K-01", "K-02", "合计"), numbers);
    }
}
