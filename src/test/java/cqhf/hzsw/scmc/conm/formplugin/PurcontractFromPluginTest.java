/*
 * Opens purchase contract forms with two empty rows, sets a material on one row, and checks the
 * tax rate filled in. A group "06" material gets rate V0 when the org number is "BY" and V9 when
 * it is "ZZ". A group "07" material gets no rate, and the row left alone stays empty. The material
 * value is a bd_materialpurchaseinfo whose masterid holds the group.
 */
package cqhf.hzsw.scmc.conm.formplugin;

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

class PurcontractFromPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
        // Both rates are saved with their numbers so the plugin can look them up; V0 carries 0 and
        // V9 carries 9.
        Data.save("bd_taxrate", "number", "V0", "taxrate", new BigDecimal("0"));
        Data.save("bd_taxrate", "number", "V9", "taxrate", new BigDecimal("9"));
    }

    private static DynamicObject material(String group) {
        DynamicObject master = Data.save("bd_material", "group", Data.save("bd_materialgroup", "number", group));
        return Data.save("bd_materialpurchaseinfo", "masterid", master);
    }

    private static Form contract(String orgNumber) {
        DynamicObject contract = Data.object("conm_purcontract", "org", Data.save("bos_org", "number", orgNumber));
        Data.row(contract, "billentry");
        Data.row(contract, "billentry");
        Store.save(contract);
        return Forms.open("conm_purcontract", contract.getPkValue());
    }

    private static DynamicObject row(Form form, int i) {
        return form.model().getEntryEntity("billentry").get(i);
    }

    @Test
    void group06MaterialGetsTaxRateV0InTheNamedOrgs() {
        Form form = contract("BY");

        form.setValue("material", material("06"), 1);

        assertEquals("V0", row(form, 1).getString("taxrateid.number"));
        // The taxrate field is filled with the chosen rate's value as well as the reference.
        assertEquals(0, BigDecimal.ZERO.compareTo(row(form, 1).getBigDecimal("taxrate")));
        // Row 0 was never given a material and keeps no tax rate.
        assertNull(row(form, 0).get("taxrateid"));
    }

    @Test
    void group06MaterialGetsV9ElsewhereAndOtherGroupsKeepTheirRate() {
        Form form = contract("ZZ");

        form.setValue("material", material("06"), 0);
        form.setValue("material", material("07"), 1);

        assertEquals("V9", row(form, 0).getString("taxrateid.number"));
        assertEquals(0, new BigDecimal("9").compareTo(row(form, 0).getBigDecimal("taxrate")));
        // A group other than "06" leaves the row without a tax rate.
        assertNull(row(form, 1).get("taxrateid"));
    }
}
