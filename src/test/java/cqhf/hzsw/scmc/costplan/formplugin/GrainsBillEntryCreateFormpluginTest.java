/*
 * Opens a saved grain storage bill and checks that entering dates loads the opening balance and
 * builds one row per day. Each row carries the header material and unit. The balance comes from an
 * approved bill of the same contract, or from the contracted quantity cqhf_conqty when that
 * contract has none.
 */
package cqhf.hzsw.scmc.costplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;
import standin.Values;

class GrainsBillEntryCreateFormpluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    private static Date date(int day) {
        return Values.toDate(LocalDate.of(2024, 1, day));
    }

    @Test
    void theDatesGiveTheOpeningBalanceAndOneRowPerDay() {
        DynamicObject approved = Data.object("cqhf_grainstorage", "billstatus", "C", "cqhf_contract", "HT1");
        Data.row(approved, "entryentity", "cqhf_paydate", date(3), "cqhf_sumqty", new BigDecimal("80"));
        Data.row(approved, "entryentity", "cqhf_paydate", date(4), "cqhf_sumqty", new BigDecimal("95"));
        // The last approved row holds zero, yet the opening balance comes out as 95 from day 4.
        Data.row(approved, "entryentity", "cqhf_paydate", date(5), "cqhf_sumqty", BigDecimal.ZERO);
        Store.save(approved);
        DynamicObject material = Data.save("bd_material", "number", "M1");
        DynamicObject unit = Data.save("bd_measureunits", "number", "t");
        // Opening by key loads the saved header, so contract, contracted quantity, material and
        // unit are already set before the dates.
        Form form = Forms.open("cqhf_grainstorage", Data.save("cqhf_grainstorage", "cqhf_contract", "HT1",
                "cqhf_conqty", new BigDecimal("500"), "cqhf_materiel", material, "cqhf_unitfield", unit).getPkValue());

        form.setValue("cqhf_startdate", date(6));
        form.setValue("cqhf_enddate", date(7));

        assertEquals(new BigDecimal("95"), form.model().getValue("cqhf_lastbalance"));
        DynamicObjectCollection rows = form.model().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(date(7), rows.get(1).getDate("cqhf_paydate"));
        assertEquals(material.getPkValue(), rows.get(1).getDynamicObject("cqhf_material").getPkValue());
        // Header cqhf_materiel and cqhf_unitfield reappear in the row fields cqhf_material and
        // cqhf_unit.
        assertEquals(unit.getPkValue(), rows.get(1).getDynamicObject("cqhf_unit").getPkValue());

        form.setValue("cqhf_contract", "HT2");
        form.setValue("cqhf_startdate", date(5));
        // No approved bill exists for HT2, so the balance is the contracted 500.
        assertEquals(new BigDecimal("500"), form.model().getValue("cqhf_lastbalance"));
    }
}
