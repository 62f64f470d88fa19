package cqhf.hzsw.tmc.fbp.opplugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class DrafttradeBillOPTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    private static DynamicObject downstream(DynamicObject trade, String status) {
        DynamicObject paybill = Data.save("cas_paybill", "billstatus", status);
        Data.save("botp_billtracker", "stableid", EntityMetadataCache.loadTableDefine("cdm_drafttradebill", "cdm_drafttradebill").getTableId(),
                "sbillid", trade.getPkValue(), "ttableid", EntityMetadataCache.loadTableDefine("cas_paybill", "cas_paybill").getTableId(),
                "tbillid", paybill.getPkValue());
        return paybill;
    }

    @Test
    void onlyTheDownstreamPaymentBillsInStatusAAreDeleted() {
        DynamicObject trade = Data.save("cdm_drafttradebill", "billno", "PJ-1", "billstatus", "C");
        DynamicObject draft = downstream(trade, "A");
        DynamicObject audited = downstream(trade, "C");
        DynamicObject unrelated = Data.save("cas_paybill", "billstatus", "A");

        OperationServiceHelper.executeOperate("unaudit", "cdm_drafttradebill", new DynamicObject[]{trade}, OperateOption.create());

        assertNull(Store.find("cas_paybill", draft.getPkValue()));
        assertNotNull(Store.find("cas_paybill", audited.getPkValue()));
        assertNotNull(Store.find("cas_paybill", unrelated.getPkValue()));
    }
}
