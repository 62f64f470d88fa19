/*
 * Rebuilds the daily detail grid whenever the calculation start or end date changes. It adds one
 * row per calendar day from start to end inclusive, and each row copies the header standard and
 * material. Unless the bill is flagged as the first one, it then looks up the latest audited daily
 * bill of the same contract whose period ended before the new start date. That bill's last entry
 * supplies the quantity, capacity amount and total shared for the header's previous-period fields,
 * which are set to zero when no such bill exists.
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

public class DailyBillEntryCreateFormplugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        if (propName.equals("cqhf_calstartdate") || propName.equals("cqhf_calenddate")) {
            Date calstartdate = (Date) getModel().getValue("cqhf_calstartdate");
            Date calenddate = (Date) getModel().getValue("cqhf_calenddate");
            BigDecimal stand = (BigDecimal) getModel().getValue("cqhf_botpstand");
            DynamicObject materiel = (DynamicObject) getModel().getValue("cqhf_botpmateriel");

            // Rows are rebuilt only when both dates are filled; old rows are removed first so that
            // a date change never leaves days from the previous range in the grid.
            if (calenddate != null & calstartdate != null) {
                getModel().deleteEntryData("entryentity");
                // 获取单据体集合
                DynamicObjectCollection entryentityCols = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(calstartdate);
                // The loop includes the end day: a start on the 1st and an end on the 3rd give
                // three rows, and a start after the end adds none. The comparison uses full
                // timestamps, so the time of day held in the start date also counts.
                while (!calendar.getTime().after(calenddate)) {
                    // 添加新行
                    DynamicObject entryCol = entryentityCols.addNew();
                    // 设置日期值
                    Date currentDate = calendar.getTime();
                    entryCol.set("cqhf_paydate", currentDate);
                    entryCol.set("cqhf_stand", stand);
                    entryCol.set("cqhf_materiel", materiel);

                    // 增加一天
                    calendar.add(Calendar.DATE, 1);
                }
                // 刷新单据体视图
                this.getView().updateView("entryentity");

                Boolean iffirst = (Boolean) getModel().getValue("cqhf_iffirst");
                // Only a bill that is not the first one looks back. The filter keeps audited
                // (status C) bills of this contract that ended before the new start date, and
                // sorts them newest entry pay date first.
                if (!iffirst) {
                    QFilter dateQtr = new QFilter("cqhf_calenddate", "<", calstartdate);
                    QFilter contractBillnoQtr = new QFilter("cqhf_contract", "=", getModel().getValue("cqhf_contract"));

                    QFilter billstatusQtr = new QFilter("billstatus", "=", "C");

                    QFilter allQtr = dateQtr.and(contractBillnoQtr).and(billstatusQtr);
                    DataSet dailyBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_dailybill", "billno,cqhf_calstartdate,cqhf_calenddate,cqhf_totalshared,entryentity.cqhf_qty as cqhf_qty,entryentity.cqhf_capacityamount as cqhf_capacityamount", new QFilter[]{allQtr}, "entryentity.cqhf_paydate desc");
                    // 拷贝数据集
                    DataSet dailyBillSetCopy = dailyBillSet.copy();
                    // After the descending sort, top(1) keeps a single row, so the loop below sets
                    // the three previous-period fields at most once.
                    if (!dailyBillSetCopy.isEmpty()) {
                        // 取最近一条分录的数据作为上期数据
                        dailyBillSetCopy = dailyBillSetCopy.top(1);
                        Iterator<Row> dailyBillIterator = dailyBillSetCopy.iterator();
                        while (dailyBillIterator.hasNext()) {
                            Row dailyBillRow = dailyBillIterator.next();
                            getModel().setValue("cqhf_lastqty", dailyBillRow.get("cqhf_qty"));
                            getModel().setValue("cqhf_lasttotalamount", dailyBillRow.get("cqhf_capacityamount"));
                            getModel().setValue("cqhf_lastshared", dailyBillRow.get("cqhf_totalshared"));
                        }
                    } else {
                        // 无上期已审核单据，清空上期数据
                        getModel().setValue("cqhf_lastqty", BigDecimal.ZERO);
                        getModel().setValue("cqhf_lasttotalamount", BigDecimal.ZERO);
                        getModel().setValue("cqhf_lastshared", BigDecimal.ZERO);
                    }
                    // The original data set and the trimmed copy are both closed once they have
                    // been read.
                    dailyBillSet.close();
                    dailyBillSetCopy.close();
                }

            } else {
                // When either date is missing, only the grid is cleared and the previous-period
                // fields keep their values.
                getModel().deleteEntryData("entryentity");
            }
        }

    }
}
