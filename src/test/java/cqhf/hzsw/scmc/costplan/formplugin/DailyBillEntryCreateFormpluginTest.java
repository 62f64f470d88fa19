/*
 * Drives the daily bill form through field changes and checks the rows and previous-period values
 * it fills in. An approved bill for contract HT1 is saved first. Once the contract, standard,
 * material and dates are set on a new form, the form should hold one entry row per day. It should
 * also copy the last quantity, running amount and shared total from that approved bill.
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

class DailyBillEntryCreateFormpluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    private static Date date(int day) {
        return Values.toDate(LocalDate.of(2024, 1, day));
    }

    @Test
    void theDatesMakeOneRowPerDayAndTheLastApprovedRowIsThePreviousPeriod() {
        // Status C marks the bill approved; its period ends on day 5, the day before the start
        // date used below.
        DynamicObject approved = Data.object("cqhf_dailybill", "billstatus", "C", "cqhf_contract", "HT1",
                "cqhf_calenddate", date(5), "cqhf_totalshared", new BigDecimal("300"));
        Data.row(approved, "entryentity", "cqhf_paydate", date(5), "cqhf_qty", new BigDecimal("12"), "cqhf_capacityamount", new BigDecimal("120"));
        Data.row(approved, "entryentity", "cqhf_paydate", date(4), "cqhf_qty", new BigDecimal("10"), "cqhf_capacityamount", new BigDecimal("100"));
        Store.save(approved);
        DynamicObject material = Data.save("bd_material", "number", "M1");
        Form form = Forms.open("cqhf_dailybill");
        // A new bill starts with cqhf_iffirst on; it is cleared before the dates are entered.
        assertEquals(true, form.model().getValue("cqhf_iffirst"));
        form.setValue("cqhf_iffirst", false);
        form.setValue("cqhf_contract", "HT1");
        form.setValue("cqhf_botpstand", new BigDecimal("2.5"));
        form.setValue("cqhf_botpmateriel", material.getPkValue());
        form.setValue("cqhf_calstartdate", date(6));
        form.setValue("cqhf_calenddate", date(8));

        DynamicObjectCollection rows = form.model().getEntryEntity("entryentity");
        // Days 6 to 8 of January 2024 give three rows; the last, day 8, carries the header's 2.5
        // standard and material M1.
        assertEquals(3, rows.size());
        assertEquals(date(8), rows.get(2).getDate("cqhf_paydate"));
        assertEquals(new BigDecimal("2.5"), rows.get(2).get("cqhf_stand"));
        assertEquals(material.getPkValue(), rows.get(2).getDynamicObject("cqhf_materiel").getPkValue());
        // 12 and 120 come from the day-5 row, not the day-4 row with 10 and 100, and 300 comes
        // from that bill's header total.
        assertEquals(new BigDecimal("12"), form.model().getValue("cqhf_lastqty"));
        assertEquals(new BigDecimal("120"), form.model().getValue("cqhf_lasttotalamount"));
        assertEquals(new BigDecimal("300"), form.model().getValue("cqhf_lastshared"));
        // With start day 3 the day before is day 2, where the approved bill has no row, so all
        // three values fall back to zero.
        form.setValue("cqhf_calstartdate", date(3));
        for (String key : new String[]{"cqhf_lastqty", "cqhf_lasttotalamount", "cqhf_lastshared"}) {
            assertEquals(BigDecimal.ZERO, form.model().getValue(key));
        }
    }
}
