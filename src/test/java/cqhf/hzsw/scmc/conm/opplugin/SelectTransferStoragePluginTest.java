/*
 * Drives the cqhf_topractical button on a saved sales contract form. When the contract has
 * cqhf_oldbillno, the non-virtual im_saloutbill bills whose cqhf_htbh equals it, that are not yet
 * transferred and whose row quantity is nonzero get cqhf_transfernum set to the contract's billno
 * and are shown in a list; without cqhf_oldbillno the form only shows a tip.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Form;
import standin.Forms;
import standin.Store;

class SelectTransferStoragePluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    private static DynamicObject saleOut(String billno, String contractNo, boolean transferred, String qty) {
        DynamicObject bill = Data.object("im_saloutbill", "billno", billno, "cqhf_htbh", contractNo,
                "isvirtualbill", false, "cqhf_iftransfer", transferred);
        Data.row(bill, "billentry", "qty", new BigDecimal(qty));
        Store.save(bill);
        return bill;
    }

    @Test
    void toPracticalStampsTheTemporaryContractsOutboundBillsAndListsThem() {
        // S1 is the only bill meeting every condition: S2 is already transferred, S3 names LS-2
        // and S4 has quantity 0.
        saleOut("S1", "LS-1", false, "5");
        saleOut("S2", "LS-1", true, "5");
        saleOut("S3", "LS-2", false, "5");
        saleOut("S4", "LS-1", false, "0");
        Form form = Forms.open("conm_salcontract", Data.save("conm_salcontract", "billno", "HT-1", "cqhf_oldbillno", "LS-1").getPkValue());

        form.itemClick("cqhf_topractical", "topractical");

        for (DynamicObject s : Store.all("im_saloutbill")) {
            // Bills that were not picked must keep an empty transfer number, so this loop also
            // checks that nothing beyond S1 is stamped.
            assertEquals("S1".equals(s.getString("billno")) ? "HT-1" : "", s.getString("cqhf_transfernum"));
        }
        List<DynamicObject> shown = Forms.list(form.view().lastShown());
        assertEquals(1, shown.size());
        assertEquals("S1", shown.get(0).getString("billno"));
    }

    @Test
    void aContractWithoutTemporaryContractGetsTheTip() {
        // This contract is saved without cqhf_oldbillno.
        Form form = Forms.open("conm_salcontract", Data.save("conm_salcontract", "billno", "HT-1").getPkValue());

        form.itemClick("cqhf_topractical", "topractical");

        assertEquals(List.of("该合同没有临时合同"), form.view().tips());
        assertTrue(form.view().shown().isEmpty());
    }
}
