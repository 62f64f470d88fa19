/*
 * Checks that unauditing a draft trade bill deletes the payment bills pushed from it that are
 * still in status A. Audited payment bills and unlinked status-A bills are kept. downstream pushes
 * one new cas_paybill from the trade bill and returns its id.
 */
package cqhf.hzsw.tmc.fbp.opplugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Convert;
import standin.Data;
import standin.Store;

class DrafttradeBillOPTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /** A payment bill pushed from the trade bill (a draft). */
    private static Object downstream(DynamicObject trade) {
        // Takes the first target id from the push result, which here holds the one bill created by
        // this push.
        return Convert.pushSelected("cdm_drafttradebill", "cas_paybill", trade.getPkValue()).getTargetBillIds().iterator().next();
    }

    @Test
    void onlyTheDownstreamPaymentBillsInStatusAAreDeleted() {
        DynamicObject trade = Data.save("cdm_drafttradebill", "billno", "PJ-1", "billstatus", "C");
        Object draft = downstream(trade);
        Object audited = downstream(trade);
        // Auditing moves this payment bill out of status A, so it is expected to survive the
        // unaudit.
        OperationServiceHelper.executeOperate("audit", "cas_paybill", new Object[]{audited}, OperateOption.create());
        // In status A but not pushed from the trade bill, so it shows that deletion follows the
        // link and not the status alone.
        DynamicObject unrelated = Data.save("cas_paybill", "billstatus", "A");

        OperationServiceHelper.executeOperate("unaudit", "cdm_drafttradebill", new DynamicObject[]{trade}, OperateOption.create());

        // find returns null once the bill has been deleted.
        assertNull(Store.find("cas_paybill", draft));
        assertNotNull(Store.find("cas_paybill", audited));
        assertNotNull(Store.find("cas_paybill", unrelated.getPkValue()));
    }
}
