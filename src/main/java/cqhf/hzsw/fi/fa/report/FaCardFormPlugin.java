/*
 * Fills the report's total row: sums cqhf_assetamount and cqhf_addupyeardepre over all rows and
 * writes both sums onto any row whose number is 合计.
 */
package cqhf.hzsw.fi.fa.report;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FaCardFormPlugin extends AbstractReportFormPlugin {
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Two iterators give two passes, so every sum is complete before any row is written and a
        // total row placed first still gets the full sums.
        Iterator<DynamicObject> iterator = rowData.iterator();
        Iterator<DynamicObject> iterators = rowData.iterator();
        BigDecimal assetamountAll = BigDecimal.ZERO;
        BigDecimal addupyeardepreAll = BigDecimal.ZERO;
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            BigDecimal assetamount = row.getBigDecimal("cqhf_assetamount");
            // Null amounts count as zero, so rows with 10, null and 5 give 15; every row, the
            // total row included, is added in.
            assetamountAll = assetamountAll.add(assetamount == null ? BigDecimal.ZERO : assetamount);
            BigDecimal addupyeardepre = row.getBigDecimal("cqhf_addupyeardepre");
            addupyeardepreAll = addupyeardepreAll.add(addupyeardepre == null ? BigDecimal.ZERO : addupyeardepre);
        }
        while (iterators.hasNext()) {
            DynamicObject row = iterators.next();
            String number = row.getString("number");
            if ("合计".equals(number)) {
                row.set("cqhf_assetamount", assetamountAll);
                row.set("cqhf_addupyeardepre", addupyeardepreAll);
            }
        }
    }
}
