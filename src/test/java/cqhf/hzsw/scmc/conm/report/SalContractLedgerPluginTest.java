/*
 * Checks the cqhf_unexecuted column on each sales contract ledger row, with LEDGER supplying one
 * row per contract entry and the expected value derived from the contract, invoiced and returned
 * quantities.
 */
package cqhf.hzsw.scmc.conm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Data;
import standin.Reports;
import standin.Store;

class SalContractLedgerPluginTest {
    /** The platform's own ledger query (not the project's): contract, ordered, invoiced and returned quantities per entry. */
    private static final AbstractReportListDataPlugin LEDGER = new AbstractReportListDataPlugin() {
        @Override
        public DataSet query(ReportQueryParam param, Object selected) {
            // Null filter and null order by, so every contract entry becomes a row under the
            // aliases qty_c, invqty_o and backqty_o.
            return QueryServiceHelper.queryDataSet("ledger", "conm_salcontract",
                    "billno,billentry.qty as qty_c,billentry.invqty as invqty_o,billentry.backqty as backqty_o", null, null);
        }
    };

    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void eachRowGetsTheQuantityNotYetExecuted() {
        DynamicObject contract = Data.object("conm_salcontract", "billno", "HT1");
        // 100 - 30 + 5 = 75: the invoiced quantity counts as executed, and the returned quantity
        // goes back to unexecuted.
        Data.row(contract, "billentry", "qty", 100, "invqty", 30, "backqty", 5);
        // This row has no invoiced or returned quantity, so its unexecuted quantity is the full
        // 50.
        Data.row(contract, "billentry", "qty", 50);
        Store.save(contract);

        List<String> lines = new ArrayList<>();
        for (DynamicObject r : Reports.open("conm_salcontractledger", LEDGER).query()) lines.add(r.getBigDecimal("cqhf_unexecuted").toPlainString());

        assertEquals(List.of("75", "50"), lines);
    }
}
