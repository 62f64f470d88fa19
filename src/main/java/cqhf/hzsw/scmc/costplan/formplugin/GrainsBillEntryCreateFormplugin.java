/*
 * Regenerates the grain storage bill's daily grid when its start or end date changes, and sets the
 * previous-period quantity. It takes the accumulated quantity from the latest entry dated before
 * the start date on an audited grain storage bill of the same contract. When no such entry is
 * found, it falls back to the header quantity cqhf_conqty. The result is written to
 * cqhf_lastbalance. When both dates are present it then adds one row per day from start to end
 * inclusive, and each row copies the header material and unit.
 */
package cqhf.hzsw.scmc.costplan.formplugin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GrainsBillEntryCreateFormplugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        e.getChangeSet();
        
        String propName = e.getProperty().getName();
        switch (propName) {
            case "cqhf_startdate":
            case "cqhf_enddate": {
                //开始日期
                Date startdate = (Date) getModel().getValue("cqhf_startdate");
                //结束日期
                Date enddate = (Date) getModel().getValue("cqhf_enddate");

                BigDecimal balance = BigDecimal.ZERO;
                //   cqhf_paydate 小于开始日期 and billstatus = C and contract = 合同号 and sumqty > 0
                QFilter dateQtr = new QFilter("entryentity.cqhf_paydate", "<", startdate);
                QFilter contractBillnoQtr = new QFilter("cqhf_contract", "=", getModel().getValue("cqhf_contract"));

                QFilter billstatusQtr = new QFilter("billstatus", "=", "C");

                // Only positive accumulated quantities are considered, so entries whose quantity
                // has dropped to zero are passed over.
                QFilter balanceQtr = new QFilter("entryentity.cqhf_sumqty", ">", BigDecimal.ZERO);
                QFilter allQtr = dateQtr.and(contractBillnoQtr).and(billstatusQtr).and(balanceQtr);
                DataSet grainsSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_grainstorage", "entryentity.cqhf_paydate as paydate,entryentity.cqhf_sumqty as balance", new QFilter[]{allQtr}, "entryentity.cqhf_paydate desc");
                // 拷贝数据集
                DataSet grainsSetCopy = grainsSet.copy();
                // 上期余额
                if (!grainsSetCopy.isEmpty()) {
                    // 取最近一条累计数量
                    grainsSetCopy = grainsSetCopy.top(1);
                    Iterator<Row> grainsIterator = grainsSetCopy.iterator();
                    while (grainsIterator.hasNext()) {
                        Row grainsRow = grainsIterator.next();
                        // After the descending pay-date sort and top(1), at most one row is read
                        // here: the newest qualifying quantity.
                        balance = grainsRow.getBigDecimal("balance");
                    }
                }
                grainsSet.close();
                grainsSetCopy.close();
                // The filter admits only positive quantities, so a zero here means no earlier
                // entry matched, and the contract quantity from the header is used instead.
                if (balance.compareTo(BigDecimal.ZERO) == 0) {
                    // 无上期余额时取 cqhf_conqty
                    BigDecimal conqty = (BigDecimal) getModel().getValue("cqhf_conqty");
                    balance = conqty;
                }
                // 设置上期余额
                getModel().setValue("cqhf_lastbalance", balance);
                this.getView().updateView("cqhf_lastbalance");
                //上期余额
                BigDecimal lastbalance = (BigDecimal) getModel().getValue("cqhf_lastbalance");
                DynamicObject materiel = (DynamicObject) getModel().getValue("cqhf_materiel");
                DynamicObject unit = (DynamicObject) getModel().getValue("cqhf_unitfield");

                // Rows are rebuilt only when both dates are filled; otherwise the balance field is
                // still updated but the old rows stay.
                if (startdate != null & enddate != null) {
                    getModel().deleteEntryData("entryentity");
                    // 获取单据体集合
                    DynamicObjectCollection entryentityCols = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    // 创建Calendar实例
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startdate);
                    // The loop includes the end day: the 1st to the 3rd yields three rows, and an
                    // end before the start leaves the cleared grid empty.
                    while (!calendar.getTime().after(enddate)) {
                        // 添加新行
                        DynamicObject entryCol = entryentityCols.addNew();
                        // 设置日期值
                        Date currentDate = calendar.getTime();
                        entryCol.set("cqhf_paydate", currentDate);
                        entryCol.set("cqhf_material", materiel);
                        entryCol.set("cqhf_unit", unit);

                        // 增加一天
                        calendar.add(Calendar.DATE, 1);
                    }
                    // 刷新单据体视图
                    this.getView().updateView("entryentity");
                }
            }
        }
    }
}
