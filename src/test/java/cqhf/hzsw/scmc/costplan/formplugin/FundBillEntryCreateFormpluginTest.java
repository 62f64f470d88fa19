/*
 * Drives the fund bill form and checks that entering a contract and dates loads the previous
 * balance. It also checks that the form builds one row per day, each with an interest-free start
 * date. An approved bill for contract HT1 is saved first as the source of that previous balance.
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

class FundBillEntryCreateFormpluginTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    private static Date date(int day) {
        return Values.toDate(LocalDate.of(2024, 1, day));
    }

    @Test
    void theDatesGiveTheLastBalanceAndDailyRowsWithTheirInterestFreeStart() {
        DynamicObject approved = Data.object("cqhf_capitalbill", "billstatus", "C", "cqhf_contract", "HT1");
        Data.row(approved, "entryentity", "cqhf_paydate", date(4), "cqhf_balance", new BigDecimal("700"));
        // The later day-5 row has a zero balance, yet the form still reports 700 from day 4.
        Data.row(approved, "entryentity", "cqhf_paydate", date(5), "cqhf_balance", BigDecimal.ZERO);
        Store.save(approved);
        Form form = Forms.open("cqhf_capitalbill");
        form.setValue("cqhf_contract", "HT1");
        form.setValue("cqhf_startdate", date(6));
        form.setValue("cqhf_include", true);
        form.setValue("cqhf_fundfree", 10);
        form.setValue("cqhf_enddate", date(7));

        assertEquals(new BigDecimal("700"), form.model().getValue("cqhf_lastbalance"));
        DynamicObjectCollection rows = form.model().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(date(7), rows.get(1).getDate("cqhf_paydate"));
        // The interest-free start is day 16, ten days after the day-6 start date, with
        // cqhf_fundfree at 10.
        assertEquals(date(16), rows.get(1).getDate("cqhf_fundfreestartdate"));

        // Turning cqhf_include off and moving the end to day 6 leaves one row whose interest-free
        // start is still day 16.
        form.setValue("cqhf_include", false);
        form.setValue("cqhf_enddate", date(6));
        assertEquals(1, rows.size());
        assertEquals(date(16), rows.get(0).getDate("cqhf_fundfreestartdate"));
    }
}
