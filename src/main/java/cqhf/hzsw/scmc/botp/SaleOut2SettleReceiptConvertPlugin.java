/*
 * Fills the signed quantity on each settlement bill produced from a sales outbound conversion. It
 * looks up the sales contract whose bill number is in the bill's cqhf_contract field. It adds up
 * the quantities on that contract's entry rows and writes the total to cqhf_signqty. When no
 * contract matches, the field is set to zero.
 */
package cqhf.hzsw.scmc.botp;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出库单生成结算单
 */
public class SaleOut2SettleReceiptConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String targetEntityName = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityName);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            String contract = dataEntity.getString("cqhf_contract");
            QFilter contractQtr = new QFilter("billno","=",contract);
            // groupBy() with no fields folds all matching entry rows into a single summed row, so
            // the loop below sees at most one row.
            DataSet salcontractSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"conm_salcontract","billentry.qty as qty",contractQtr.toArray(),null)
                    .groupBy().sum("qty").finish();
            BigDecimal qty = BigDecimal.ZERO;
            // The loop reads a copy, which leaves the summed DataSet itself unread.
            DataSet salcontractSetCopy = salcontractSet.copy();
            if (!salcontractSetCopy.isEmpty()){
                Iterator<Row> iterator = salcontractSetCopy.iterator();
                while (iterator.hasNext()){
                    Row row = iterator.next();
                    qty = row.getBigDecimal("qty");
                }
            }
            salcontractSetCopy.close();
            salcontractSet.close();
                // Runs for every bill, so a bill whose contract is not found still gets an
                // explicit zero.
                dataEntity.set("cqhf_signqty",qty);
        }
    }
}
