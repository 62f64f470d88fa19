/*
 * Runs after an operation on a batch price-change bill commits. For each bill with change type
 * "A", it gathers the purchase orders referenced by entries whose pre-adjustment total is
 * positive. In each such order, entries with a positive adjusted total take the adjusted price and
 * amount fields. The order's header totals are then recomputed from all its entries, and the order
 * is saved, followed by the batch bill. onPreparePropertys makes sure the fields read or set on
 * the batch bill are loaded into the operation's data entities.
 */
package cqhf.hzsw.scmc.pm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchPurOrderOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields added here are loaded into the operation's entities;
        // afterExecuteOperationTransaction reads the change type, pre-adjustment total and order
        // id, and sets the valid flag.
        e.getFieldKeys().add("cqhf_amountandtax");
        e.getFieldKeys().add("cqhf_purbillid");
        e.getFieldKeys().add("cqhf_valid");
        e.getFieldKeys().add("cqhf_changetype");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
                //变更后单据
                List<Long> billids = new ArrayList<Long>();
                //变更类型
                String changetype = data.getString("cqhf_changetype");
                // Only change type "A" is processed; bills of any other type pass through
                // untouched.
                if ("A".equals(changetype)) {
                    DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        //调整前价税合计
                        BigDecimal amountandtax = entry.getBigDecimal("cqhf_amountandtax");
                        //如果大于0
                        if (amountandtax.compareTo(BigDecimal.ZERO) > 0) {
                            //放入变更后单据集合
                            billids.add(entry.getLong("cqhf_purbillid"));
                        }
                    }
                    //勾选有效
                    data.set("cqhf_valid", true);
                    // The valid flag set above is persisted only by the save inside this block, so
                    // a type-"A" bill with no positive-total entry is not re-saved.
                    if (billids.size() > 0) {
                        // Ids are not de-duplicated: two batch entries pointing at one order load
                        // and save it twice, and the second pass writes the same adjusted values
                        // again.
                        for (int i = 0; i < billids.size(); i++) {
                            Long billId = billids.get(i);
                            DynamicObject purorderbillObj = BusinessDataServiceHelper.loadSingle(billId, "pm_purorderbill");
                            //采购单分录
                            DynamicObjectCollection billentrys = purorderbillObj.getDynamicObjectCollection("billentry");
                            //写入调整后价格和金额
                            for (DynamicObject billentry : billentrys) {
                                BigDecimal changeamountandtax = billentry.getBigDecimal("cqhf_changeamountandtax");//调整后价税合计
                                // Only entries with a positive adjusted total are overwritten;
                                // entries at zero or below keep their current prices and amounts.
                                if (changeamountandtax.compareTo(BigDecimal.ZERO) > 0) {
                                    //调整后单价
                                    BigDecimal changeprice = billentry.getBigDecimal("cqhf_changeprice");
                                    billentry.set("price", changeprice);

                                    //调整后含税单价
                                    BigDecimal changepriceandtax = billentry.getBigDecimal("cqhf_changepriceandtax");
                                    billentry.set("priceandtax", changepriceandtax);

                                    //调整后不含税金额
                                    BigDecimal changeamount = billentry.getBigDecimal("cqhf_changeamount");
                                    billentry.set("amount", changeamount);
                                    // The "cur" counterparts receive the same values as the base
                                    // amount, tax and total fields.
                                    billentry.set("curamount", changeamount);

                                    //调整后税额
                                    BigDecimal changetaxamount = billentry.getBigDecimal("cqhf_changetaxamount");
                                    billentry.set("taxamount", changetaxamount);
                                    billentry.set("curtaxamount", changetaxamount);

                                    //调整后价税合计
                                    billentry.set("amountandtax", changeamountandtax);
                                    billentry.set("curamountandtax", changeamountandtax);
                                }

                            }

                            //重新计算合计金额
                            BigDecimal totaltaxamount = BigDecimal.ZERO;//合计税额
                            BigDecimal totalamount = BigDecimal.ZERO;//合计金额
                            // Totals sum every entry, adjusted or not: entries with amounts 100
                            // (adjusted to 80) and 50 give totalamount 130.
                            BigDecimal totalallamount = BigDecimal.ZERO;//价税合计
                            for (DynamicObject billentry : billentrys) {

                                //重新计算合计金额
                                BigDecimal amount = billentry.getBigDecimal("amount");//金额
                                totalamount = totalamount.add(amount);

                                BigDecimal taxamount = billentry.getBigDecimal("taxamount");//税额
                                totaltaxamount = totaltaxamount.add(taxamount);

                                BigDecimal amountandtax = billentry.getBigDecimal("amountandtax");//价税合计
                                totalallamount = totalallamount.add(amountandtax);
                            }

                            //合计金额
                            purorderbillObj.set("totalamount", totalamount);
                            //合计税额
                            purorderbillObj.set("totaltaxamount", totaltaxamount);
                            //价税合计
                            purorderbillObj.set("totalallamount", totalallamount);

                            //保存采购订单
                            SaveServiceHelper.save(new DynamicObject[]{purorderbillObj});
                        }

                        //保存批量变更采购订单
                        SaveServiceHelper.save(new DynamicObject[]{data});
                    }


                }

            }
        }
    }

}
