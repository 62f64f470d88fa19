/*
 * Regenerates the capital bill's daily grid when its start or end date changes, and fills in the
 * previous-period capital balance. Among audited capital bills of the same contract, it finds the
 * latest entry dated before the start date that still has a positive balance. It writes that
 * balance, or zero when there is none, to cqhf_lastbalance. When both dates are present it then
 * rebuilds one row per day. Each row gets a second date, shifted from its pay date by the
 * interest-free day count and adjusted by the cqhf_include flag.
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

public class FundBillEntryCreateFormplugin extends AbstractBillPlugIn {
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
                //是否包含首日
                Boolean include = (Boolean) getModel().getValue("cqhf_include");
                //免息期
                int fundfree = (int) getModel().getValue("cqhf_fundfree");
                // Without a start date nothing happens: no query runs, the balance field is left
                // as it is, and the existing rows stay.
                if (startdate == null) {
                    // 未填开始日期时不查询上期余额
                    break;
                }

                BigDecimal balance = BigDecimal.ZERO;
                //   cqhf_paydate 小于开始日期 and billstatus = C and contract = 合同号 and balance > 0
                QFilter dateQtr = new QFilter("entryentity.cqhf_paydate", "<", startdate);
                QFilter contractBillnoQtr = new QFilter("cqhf_contract", "=", getModel().getValue("cqhf_contract"));

                QFilter billstatusQtr = new QFilter("billstatus", "=", "C");

                // Only entries with a balance above zero count, so entries whose balance fell to
                // zero are skipped and the search reaches back to the last positive one.
                QFilter balanceQtr = new QFilter("entryentity.cqhf_balance", ">", BigDecimal.ZERO);
                QFilter allQtr = dateQtr.and(contractBillnoQtr).and(billstatusQtr).and(balanceQtr);
                DataSet capitalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_capitalbill", "entryentity.cqhf_paydate as paydate,entryentity.cqhf_balance as balance", new QFilter[]{allQtr}, "entryentity.cqhf_paydate desc");
                // 拷贝数据集
                DataSet capitalSetCopy = capitalSet.copy();
                // 上期资金金额
                if (!capitalSetCopy.isEmpty()) {
                    // 取最近一条资金余额
                    capitalSetCopy = capitalSetCopy.top(1);
                    Iterator<Row> capitalIterator = capitalSetCopy.iterator();
                    while (capitalIterator.hasNext()) {
                        Row capitaltrow = capitalIterator.next();
                        // With the pay-date-descending sort and top(1), this is the latest
                        // qualifying balance; it stays zero when nothing matched.
                        balance = capitaltrow.getBigDecimal("balance");
                    }
                }
                capitalSet.close();
                capitalSetCopy.close();
                // 设置上期资金余额
                getModel().setValue("cqhf_lastbalance",balance);
                this.getView().updateView("cqhf_lastbalance");
                //上期资金余额
                BigDecimal lastbalance = (BigDecimal) getModel().getValue("cqhf_lastbalance");
                // The grid is rebuilt only when the end date is also set; with the start date
                // alone, the balance above is still updated but the old rows remain.
                if (startdate != null & enddate != null) {
                    getModel().deleteEntryData("entryentity");
                    // 获取单据体集合
                    DynamicObjectCollection entryentityCols = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    // 创建Calendar实例
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startdate);
                    // The loop includes the end day: the 1st to the 3rd gives three rows, and a
                    // start after the end leaves the cleared grid empty.
                    while (!calendar.getTime().after(enddate)) {
                        // 添加新行
                        DynamicObject entryCol = entryentityCols.addNew();
                        // 设置日期值
                        Date currentDate = calendar.getTime();
                        entryCol.set("cqhf_paydate", currentDate);
                        // 包含首日
                        if (include) {
                            //创建一个新的 Calendar 实例，用于进行二次运算
                            Calendar newCalendar = Calendar.getInstance();
                            //设置为当前日期
                            newCalendar.setTime(currentDate);
                            //给新日期加上（免息期-1）天数
                            newCalendar.add(Calendar.DATE, fundfree-1);
                            //获取新的日期结果
                            Date newDate = newCalendar.getTime();
                            // When the first day is included, the offset is one day shorter: a pay
                            // date of the 1st with 10 interest-free days gives the 10th here,
                            // against the 11th in the other branch.
                            entryCol.set("cqhf_fundfreestartdate", newDate);
                        } else {
                            //创建一个新的 Calendar 实例，用于进行二次运算
                            Calendar newCalendar = Calendar.getInstance();
                            //设置为当前日期
                            newCalendar.setTime(currentDate);
                            //给新日期加上免息期天数
                            newCalendar.add(Calendar.DATE, fundfree);
                            //获取新的日期结果
                            Date newDate = newCalendar.getTime();
                            // Here the full day count is added, so zero interest-free days leaves
                            // the pay date itself, whereas the branch above would move it one day
                            // back.
                            entryCol.set("cqhf_fundfreestartdate", newDate);
                        }
                        // 增加一天
                        calendar.add(Calendar.DATE, 1);
                    }
                    // 刷新单据体视图
                    this.getView().updateView("entryentity");
                }


                break;
            }
        }
    }
}
