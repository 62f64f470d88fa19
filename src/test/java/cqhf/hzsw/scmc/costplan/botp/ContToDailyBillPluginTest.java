/*
 * Checks the push from a purchase contract to a cqhf_dailybill. The bill's cqhf_freestartday is
 * the earliest cqhf_purindate among the grain bills naming the contract, and cqhf_startdate
 * follows from it and the free days. cqhf_standard lands in cqhf_botpstand and cqhf_freeday is
 * copied as is. cqhf_iffirst is true while the contract has no daily bill with billstatus C and
 * false once one exists, and with no grain bill the start date stays null.
 */
package cqhf.hzsw.scmc.costplan.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import standin.Convert;
import standin.Data;
import standin.Store;

class ContToDailyBillPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void theDailyBillStartsAfterTheFreeDaysFromTheEarliestGrainBillAndIsTheFirstUntilOneIsAudited() {
        DynamicObject contract = PurContractToReceipPluginTest.contract("HT-1", "002", "cqhf_freeday", 5, "cqhf_include", false,
                "cqhf_standard", new BigDecimal("0.3"), "cqhf_iffactoryqty", true, "cqhf_dynamic", false, "cqhf_storageperiod", "B");
        Data.save("cqhf_grainbill", "cqhf_contract", "HT-1", "cqhf_purindate", Date.valueOf("2024-03-10"));
        // The later date is saved first, so picking the earliest depends on the dates, not on the
        // order of saving.
        Data.save("cqhf_grainbill", "cqhf_contract", "HT-1", "cqhf_purindate", Date.valueOf("2024-03-01"));
        ConvertOperationResult first = Convert.pushSelected("conm_purcontract", "cqhf_dailybill", contract.getPkValue());
        assertTrue(Store.find("cqhf_dailybill", first.getTargetBillIds().iterator().next()).getBoolean("cqhf_iffirst"));
        // An audited daily bill for HT-1, matched through cqhf_contract holding the billno.
        Data.save("cqhf_dailybill", "cqhf_contract", "HT-1", "billstatus", "C");

        ConvertOperationResult result = Convert.pushSelected("conm_purcontract", "cqhf_dailybill", contract.getPkValue());

        DynamicObject bill = Store.find("cqhf_dailybill", result.getTargetBillIds().iterator().next());
        assertEquals(Date.valueOf("2024-03-01").getTime(), bill.getDate("cqhf_freestartday").getTime());
        // From 2024-03-01 with 5 free days the start date is 2024-03-07, six days after the free
        // start day.
        assertEquals(Date.valueOf("2024-03-07").getTime(), bill.getDate("cqhf_startdate").getTime());
        assertEquals(new BigDecimal("0.3"), bill.getBigDecimal("cqhf_botpstand"));
        assertEquals(5, bill.getInt("cqhf_freeday"));
        assertFalse(bill.getBoolean("cqhf_iffirst"));

        // HT-2 has no grain bill at all.
        DynamicObject fresh = PurContractToReceipPluginTest.contract("HT-2", "002", "cqhf_dynamic", false, "cqhf_storageperiod", "B");
        ConvertOperationResult noGrainBill = Convert.pushSelected("conm_purcontract", "cqhf_dailybill", fresh.getPkValue());
        assertEquals(null, Store.find("cqhf_dailybill", noGrainBill.getTargetBillIds().iterator().next()).getDate("cqhf_startdate"));
    }
}
