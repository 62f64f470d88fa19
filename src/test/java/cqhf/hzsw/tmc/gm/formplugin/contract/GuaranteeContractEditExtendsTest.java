/*
 * Checks the guarantor type combo on the guarantee contract form. The items offered depend on
 * iscrossguarantee. Picking bos_org fills the guarantor with the contract's own org, and picking
 * cqhf_naturalperson clears it. On a cross guarantee the guaranteed side is filled as well. open
 * saves a contract for the shared org with one empty guarantor row and opens it in the form.
 */
package cqhf.hzsw.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class GuaranteeContractEditExtendsTest {
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Store.reset();
        // The name 一厂 is what the guarantor text fields are expected to show once filled.
        org = Data.save("bos_org", "name", "一厂");
    }

    private Form open(boolean cross) {
        DynamicObject contract = Data.object("gm_guaranteecontract", "org", org, "iscrossguarantee", cross);
        Data.row(contract, "entry_guaranteeorg");
        Store.save(contract);
        return Forms.open("gm_guaranteecontract", contract.getPkValue());
    }

    private static List<String> items(Form form) {
        // Returns the combo's item values in their listed order.
        ComboEdit combo = form.view().getControl("a_guaranteetype");
        return combo.standinComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    @Test
    void ownOrgTypeFillsTheGuarantorAndNaturalPersonClearsIt() {
        Form form = open(false);
        // A non-cross contract offers all six types.
        assertEquals(List.of("bos_org", "tmc_org", "bd_finorginfo", "tmc_notbankorg", "bd_bizpartner", "cqhf_naturalperson"), items(form));

        form.setValue("a_guaranteetype", "bos_org", 0);
        DynamicObject row = form.model().getEntryEntity("entry_guaranteeorg").get(0);
        assertEquals(org.getPkValue(), row.getLong("a_guaranteeorg"));
        assertEquals("一厂", row.getString("a_guaranteeorgtext"));

        form.setValue("a_guaranteetype", "cqhf_naturalperson", 0);
        // Clearing leaves the reference at 0 and the text as an empty string.
        assertEquals(0L, row.getLong("a_guaranteeorg"));
        assertEquals("", row.getString("a_guaranteeorgtext"));
    }

    @Test
    void aCrossGuaranteeOffersOrgTypesOnlyAndFillsTheGuaranteedSideToo() {
        Form form = open(true);
        // A cross guarantee offers only the three types shown.
        assertEquals(List.of("bos_org", "tmc_org", "cqhf_naturalperson"), items(form));

        form.setValue("a_guaranteetype", "bos_org", 0);

        DynamicObject row = form.model().getEntryEntity("entry_guaranteeorg").get(0);
        // The b_ fields mirror the chosen type and the contract's org.
        assertEquals("bos_org", row.getString("b_reguaranteetype"));
        assertEquals(org.getPkValue(), row.getLong("b_guaranteedorg"));
        assertEquals("一厂", row.getString("b_guaranteedorgtext"));
    }
}
