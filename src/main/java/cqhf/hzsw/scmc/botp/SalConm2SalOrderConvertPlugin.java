/*
 * Sets the upper delivery-quantity limits on the entry rows of the target bills produced by a
 * conversion. For sales orders it also switches on quantity control; for delivery notices it does
 * not. For any other target entity it leaves the rows unchanged. Each limit is the row quantity
 * (the base quantity for the base-unit limit) raised by the row's upper delivery rate, read as a percentage.
 */
package cqhf.hzsw.scmc.botp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 销售合同生成销售订单/发货通知单时计算发货数量上限
 */
public class SalConm2SalOrderConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // The target entity name selects the converted bills from the result set, and each bill's
        // own type name then picks the branch.
        String targetEntityName = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityName);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            String name = dataEntity.getDataEntityType().getName();
            DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                BigDecimal one = BigDecimal.ONE;
                if ("sm_salorder".equals(name)){
                    // Only sales orders get iscontrolqty turned on; the delivery-notice branch
                    // sets just the two limits.
                    billentry.set("iscontrolqty",true);
                    BigDecimal qty = billentry.getBigDecimal("qty");
                    BigDecimal deliverrateup = billentry.getBigDecimal("deliverrateup");
                    // Worked example: qty 100 with deliverrateup 5 gives 100 × (1 + 5/100) = 105.
                    // Dividing by 100 always ends, so divide needs no scale here. The
                    // base-unit limit is taken from baseqty, the unit limit from qty.
                    billentry.set("deliverbaseqtyup",billentry.getBigDecimal("baseqty").multiply(one.add(deliverrateup.divide(BigDecimal.valueOf(100)))));
                    billentry.set("deliverqtyup",qty.multiply(one.add(deliverrateup.divide(BigDecimal.valueOf(100)))));
                } else if ("sm_delivernotice".equals(name)) {
                    BigDecimal qty = billentry.getBigDecimal("qty");
                    BigDecimal deliverrateup = billentry.getBigDecimal("deliverrateup");
                    billentry.set("deliverqtyup",qty.multiply(one.add(deliverrateup.divide(BigDecimal.valueOf(100)))));
                    billentry.set("deliverbaseqtyup",billentry.getBigDecimal("baseqty").multiply(one.add(deliverrateup.divide(BigDecimal.valueOf(100)))));
                }
            }
        }
    }
}
