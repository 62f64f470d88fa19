/*
 * Fills each report row's unexecuted quantity from its contract, invoiced and returned quantities
 * as the rows are processed for display.
 */
package cqhf.hzsw.scmc.conm.report;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class SalContractLedgerPlugin extends AbstractReportFormPlugin {

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        if (rowData != null) {
            Iterator<DynamicObject> iterator = rowData.iterator();

            while(iterator.hasNext()) {
                DynamicObject row = iterator.next();
                // Null rows are skipped, and so is a null collection.
                if (row != null) {
                    BigDecimal qty_c = row.getBigDecimal("qty_c");
                    BigDecimal invqty_o = row.getBigDecimal("invqty_o");
                    BigDecimal backqty_o = row.getBigDecimal("backqty_o");

                    // 未执行 = qty_c - invqty_o + backqty_o
                    BigDecimal cqhf_unexecuted = qty_c.subtract(invqty_o).add(backqty_o);
                    row.set("cqhf_unexecuted", cqhf_unexecuted);
                }
            }
        }
    }
}
