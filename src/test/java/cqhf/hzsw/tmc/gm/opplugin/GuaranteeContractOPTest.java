/*
 * Checks how saving a guarantee contract handles ensureentity. When guaranteeway includes ensure,
 * the entry is rebuilt from guarantor rows whose cqhf_dbrdbfs lists 保证. When it does not, the old
 * rows are kept. contract builds an unsaved contract holding one old ensure row and two guarantor
 * rows, only the first of which lists 保证.
 */
package cqhf.hzsw.tmc.gm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class GuaranteeContractOPTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    private DynamicObject contract(String guaranteeway) {
        // A fresh org is saved on each call; the store is reset before each test.
        DynamicObject org = Data.save("bos_org", "number", "ORG1");
        DynamicObject contract = Data.object("gm_guaranteecontract", "billno", "G1", "guaranteeway", guaranteeway);
        // The marker row 旧行 reveals whether the entry was rebuilt or left as it was.
        Data.row(contract, "ensureentity", "e_ensuretext", "旧行");
        // The first guarantor lists both 抵押 and 保证 and carries type bos_org, the org, ratio 60 and
        // amount 600, which the rebuilt ensure row should copy.
        Data.row(contract, "entry_guaranteeorg", "cqhf_dbrdbfs", "抵押,保证", "a_guaranteetype", "bos_org",
                "a_guaranteeorg", org, "a_guaranteeorgtext", "担保公司", "a_gratio", new BigDecimal("60"), "a_gamount", new BigDecimal("600"));
        // The second guarantor lists only 抵押 and is expected to give no ensure row.
        Data.row(contract, "entry_guaranteeorg", "cqhf_dbrdbfs", "抵押", "a_guaranteeorgtext", "只抵押");
        return contract;
    }

    @Test
    void rebuildsTheEnsureEntryFromTheGuarantorsThatGiveAGuarantee() {
        // guaranteeway holds comma-separated values, and ensure among them triggers the rebuild.
        DynamicObject contract = contract("mortgage,ensure");

        OperationServiceHelper.executeOperate("save", "gm_guaranteecontract", new DynamicObject[]{contract}, OperateOption.create());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "gm_guaranteecontract");
        DynamicObjectCollection ensure = stored.getDynamicObjectCollection("ensureentity");
        // A single row remains: the old row is gone and only the first guarantor was added.
        assertEquals(1, ensure.size());
        DynamicObject row = ensure.get(0);
        assertEquals("担保公司", row.getString("e_ensuretext"));
        assertEquals("bos_org", row.getString("e_type"));
        // e_ensure holds the guarantor org's pk.
        assertEquals(stored.getDynamicObjectCollection("entry_guaranteeorg").get(0).getDynamicObject("a_guaranteeorg").getPkValue(),
                row.getLong("e_ensure"));
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("e_ensurerate")));
        assertEquals(0, new BigDecimal("600").compareTo(row.getBigDecimal("e_amount")));
    }

    @Test
    void leavesTheEnsureEntryAloneWithoutAGuaranteeWay() {
        // Without ensure in guaranteeway, the save leaves the ensure entry untouched.
        DynamicObject contract = contract("mortgage");

        OperationServiceHelper.executeOperate("save", "gm_guaranteecontract", new DynamicObject[]{contract}, OperateOption.create());

        DynamicObjectCollection ensure = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "gm_guaranteecontract")
                .getDynamicObjectCollection("ensureentity");
        assertEquals(1, ensure.size());
        assertEquals("旧行", ensure.get(0).getString("e_ensuretext"));
    }
}
