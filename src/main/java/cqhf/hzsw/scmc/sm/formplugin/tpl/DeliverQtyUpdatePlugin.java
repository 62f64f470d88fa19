/*
 * Recomputes a row's over-delivery ceilings whenever its quantity really changes. It copies the
 * row's cqhf_ydzbl percentage into deliverrateup, scales both the quantity and the base quantity
 * by one plus that percentage, and writes both ceilings back to the same row.
 */
package cqhf.hzsw.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scmc.sm.util.CommonUtils;

/**
 * 修改发货数量 自动根据超发比例分配数量
 *
 */
public class DeliverQtyUpdatePlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "qty":
                for (int i = 0; i<changeSet.length; i++) {
                    // Entries whose value did not actually change are skipped, so their ceilings
                    // are not rewritten.
                    if (CommonUtils.isRealChanged(changeSet[i])) {
                        int row = changeSet[i].getRowIndex();
                        BigDecimal newQty = (BigDecimal) changeSet[i].getNewValue();
                        if(newQty == null){
                            newQty = BigDecimal.ZERO;
                        }
                        // A null percentage counts as zero, which leaves both ceilings equal to
                        // their quantities.
                        BigDecimal overflow = this.getModel().getValue("cqhf_ydzbl", row) != null ? (BigDecimal) this.getModel().getValue("cqhf_ydzbl", row) : BigDecimal.ZERO;
                        this.getModel().setValue("deliverrateup", overflow, row);
                        BigDecimal one = BigDecimal.ONE;
                        // Example: qty 10 with cqhf_ydzbl 5 gives 10 × (1 + 5/100) = 10.50;
                        // dividing by 100 always terminates, so no rounding mode is needed.
                        BigDecimal deliverqtyup = newQty.multiply(one.add(overflow.divide(BigDecimal.valueOf(100L))));
                        this.getModel().setValue("deliverqtyup", deliverqtyup, row);
                        //基本单位上限按基本数量计算
                        BigDecimal baseQty = this.getModel().getValue("baseqty", row) != null ? (BigDecimal) this.getModel().getValue("baseqty", row) : BigDecimal.ZERO;
                        // Uses the baseqty value the model holds at this moment, with the same
                        // factor; a null base quantity gives a zero ceiling.
                        this.getModel().setValue("deliverbaseqtyup", baseQty.multiply(one.add(overflow.divide(BigDecimal.valueOf(100L)))), row);

                    }
                }
                break;
            default:
                break;
        }
    }


}
