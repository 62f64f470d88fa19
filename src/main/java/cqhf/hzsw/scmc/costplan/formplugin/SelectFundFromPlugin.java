/*
 * Fills in the fund bill's daily interest rows when the toolbar item cqhf_selectfund is clicked.
 * It walks the existing rows in grid order. For each row it sums that day's grain receipts and
 * that day's cas_paybill payable amounts for the contract, and carries a running balance that
 * starts from cqhf_lastbalance. Each row receives its receipts, payments, resulting balance and
 * daily interest, and the grid is refreshed once at the end. The rows and their pay dates must
 * already exist before the item is clicked.
 */
package cqhf.hzsw.scmc.costplan.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SelectFundFromPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("cqhf_selectfund".equalsIgnoreCase(itemKey)) {
            BigDecimal lastbalance = (BigDecimal) getModel().getValue("cqhf_lastbalance");
            String contract = (String) getModel().getValue("cqhf_contract");
            Date startdate = (Date) getModel().getValue("cqhf_startdate");
            Date enddate = (Date) getModel().getValue("cqhf_enddate");
            BigDecimal fund = (BigDecimal) getModel().getValue("cqhf_fund");
            DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
            // The balance carries over from row to row, so order matters: each row starts from the
            // previous row's result, and the first row starts from cqhf_lastbalance.
            for (DynamicObject entryentity : entrys) {
                //收款日期
                Date paydate = entryentity.getDate("cqhf_paydate");
                //粮款金额
                //获取粮款单收入金额

                QFilter recestartDateQtr = new QFilter("cqhf_date", "=", paydate);

                QFilter contractQtr = new QFilter("cqhf_contract", "=", contract);
                // 查询当日粮款收款金额
                String receipFields = "cqhf_contract as contract,entryentity.cqhf_amount as amount," +
                        "cqhf_date as  receipttime";
                // The query selects receipt entries whose bill date equals the row's pay date
                // exactly and whose contract matches.
                DataSet receiptbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_receiptbill", receipFields, recestartDateQtr.and(contractQtr).toArray(), null);
                // 按合同汇总金额
                receiptbillSet = receiptbillSet.groupBy(new String[]{"contract"}).sum("amount", "amount").finish();
                // 拷贝数据集
                DataSet receiptbillSetCopy = receiptbillSet.copy();
                //粮款余额金额
                BigDecimal grainamount = BigDecimal.ZERO;
                // 资金金额
                if (!receiptbillSetCopy.isEmpty()) {
                    // 获取receiptbill的金额
                    Iterator<Row> receiptIterator = receiptbillSetCopy.iterator();
                    while (receiptIterator.hasNext()) {
                        Row receiptRow = receiptIterator.next();
                        // Grouping by contract under a single-contract filter leaves at most one
                        // row, so this is the day's total receipt; it stays zero when there are no
                        // receipts.
                        grainamount = receiptRow.getBigDecimal("amount");
                    }
                }
                receiptbillSet.close();
                receiptbillSetCopy.close();

                //支出金额
                QFilter casstartDateQtr = new QFilter("bizdate", "=", paydate);
                QFilter casContractQtr = new QFilter("entry.contractnumber", "=", contract);
                // 查询当日资金支出金额
                String casFields = "entry.contractnumber as contract,entry.e_payableamt as payableamt ";
                // Payments are matched on bizdate and on the entry's contract number, and the
                // payable amounts of all matching entries are summed in the same way.
                DataSet casbillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill", casFields, casstartDateQtr.and(casContractQtr).toArray(), null);
                // 按合同汇总金额
                casbillSet = casbillSet.groupBy(new String[]{"contract"}).sum("payableamt", "payableamt").finish();
                // 拷贝数据集
                DataSet casbillSetCopy = casbillSet.copy();
                //支出余额金额
                BigDecimal payamount = BigDecimal.ZERO;
                // 支出金额
                if (!casbillSetCopy.isEmpty()) {
                    // 获取cas_paybill的金额
                    Iterator<Row> casbillIterator = casbillSetCopy.iterator();
                    while (casbillIterator.hasNext()) {
                        Row casbillRow = casbillIterator.next();
                        payamount = casbillRow.getBigDecimal("payableamt");
                    }
                }
                casbillSet.close();
                casbillSetCopy.close();
                // Example: a previous balance of 100,000, receipts of 20,000 and payments of 5,000
                // give 115,000, which becomes the next row's starting balance. Interest is then
                // balance × cqhf_fund × 0.01 / 360, rounded half-up to two places: 1,000,000 with
                // a fund of 3.6 gives 100.00, and the unpaid amount gets the same figure.
                lastbalance = lastbalance.add(grainamount).subtract(payamount);
                // 粮款的金额
                entryentity.set("cqhf_grainamount", grainamount);
                // 支出的金额
                entryentity.set("cqhf_payamount", payamount);
                // 计息本金
                entryentity.set("cqhf_balance", lastbalance);
                // 应收利息
                entryentity.set("cqhf_interest", (lastbalance.multiply(fund).multiply(BigDecimal.valueOf(0.01))).divide(BigDecimal.valueOf(360), 2, RoundingMode.HALF_UP));
                // 未付金额
                entryentity.set("cqhf_nopayamount", (lastbalance.multiply(fund).multiply(BigDecimal.valueOf(0.01))).divide(BigDecimal.valueOf(360), 2, RoundingMode.HALF_UP));

            }
            // All values were set on the model's entry objects, so this single refresh after the
            // loop shows every row; nothing is saved here.
            this.getView().updateView("entryentity");
        }
    }
}
