/*
 * Checks the a_guaranteeorg lookup, whose source follows the current row's a_guaranteetype. A
 * cqhf_naturalperson row lists natural person records. A bd_bizpartner row opens that form. The
 * unknown type cqhf_other gives no lookup at all.
 */
package cqhf.hzsw.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class GuarnateeContractF7EditTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theGuarantorLookupOpensForNaturalPersonsAndNotForUnknownTypes() {
        // The only natural person record, so it should be the first entry in the listed lookup.
        Data.save("cqhf_naturalperson", "name", "王五");
        DynamicObject contract = Data.object("gm_guaranteecontract", "iscrossguarantee", false);
        Data.row(contract, "entry_guaranteeorg", "a_guaranteetype", "cqhf_naturalperson");
        Data.row(contract, "entry_guaranteeorg", "a_guaranteetype", "bd_bizpartner");
        Data.row(contract, "entry_guaranteeorg", "a_guaranteetype", "cqhf_other");
        Store.save(contract);
        Form form = Forms.open("gm_guaranteecontract", contract.getPkValue());

        // No row index has been set yet, so the first row and its natural person type decide the
        // lookup.
        assertEquals("王五", Forms.list(form.f7("a_guaranteeorg", null)).get(0).getString("name"));
        form.model().setEntryCurrentRowIndex("entry_guaranteeorg", 1);
        // Moving to row 1 switches the lookup's form to bd_bizpartner.
        assertEquals("bd_bizpartner", form.f7("a_guaranteeorg", null).getBillFormId());
        form.model().setEntryCurrentRowIndex("entry_guaranteeorg", 2);
        // A null result means no lookup is opened for this type.
        assertNull(form.f7("a_guaranteeorg", null));
    }
}
