/*
 * Builds a per-company balance report that stacks four kinds of rows into one DataSet: bank
 * accounts, cash accounts, and rows for receivable and payable acceptance taken from the
 * opening-period entries. Each kind follows the same pattern. It takes an initial balance, adds
 * the net of bills dated before the start date to get the opening balance, then adds in-period
 * inflow and subtracts outflow to get the closing balance. Joined sums are turned from null to 0
 * before they are added or subtracted. All four sets end in the same 16 columns in the same order,
 * are unioned, renamed to the report's cqhf_ fields, and rows with a zero closing balance are
 * dropped.
 */
package cqhf.hzsw.fi.cas.newreport.report;

import cqhf.hzsw.common.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Extends the platform's report list data plugin; query supplies the report's rows as a single
 * DataSet.
 */
public class BalanceAccountReport extends AbstractReportListDataPlugin {
    /**
     * The second parameter is never read. The filter values are read first because every query
     * below filters on the company number and most also filter on the two dates; each section then
     * reassigns its DataSet step by step, so the order of the statements within a section matters.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        List<FilterItemInfo> filters = reportQueryParam.getFilter().getFilterItems();
        // When no start-date item is present, this stays at the moment query runs, so "before
        // start" bills cover everything up to then. An item with no value sets it to null instead.
        Date selectStartDate = new Date();
        // Same rule as the start date: it defaults to now when the item is absent and becomes null
        // when the item has no value.
        Date selectEndDate = new Date();
        Map<String, String> mapFilters = new HashMap<String, String>();
        // Items are matched by property name only; any other filter item falls through to the
        // default branch and changes nothing.
        for (FilterItemInfo filterItem : filters) {
            switch (filterItem.getPropName()) {
                case "cqhf_startdate":
                    selectStartDate = filterItem.getValue() == null ? null
                            : filterItem.getDate();
                    break;
                case "cqhf_enddate":
                    selectEndDate = filterItem.getValue() == null ? null
                            : filterItem.getDate();
                    break;
                case "cqhf_company":
                    // The company filter value is a DynamicObject and only its number is kept.
                    // Every query below filters on that number, so when no company is chosen, the
                    // filters are built with a null value.
                    mapFilters.put("company", filterItem.getValue() == null ? null
                            : String.valueOf(((DynamicObject)filterItem.getValue()).getString("number")));
                    break;
                default:
                    break;
            }
        }
        String startdate = mapFilters.get("startdate");
        String enddate = mapFilters.get("enddate");
        String company = mapFilters.get("company");
        //1) 银行账户
        /*账户id，公司，账号，账户性质，开户银行，账户用途名称，账户用途编码，账户状态*/
        String selectbankFields = "id as accountid,company.id as org,bankaccountnumber,acctstyle,bank.name as bank,acctproperty.name as acctpropertyname,acctproperty.number as  acctproperty,acctstatus";
        // Limits the bank accounts to the chosen company by number.
        QFilter accountbankOrgQtr = new QFilter("company.number","=",company);//银行账户公司
        DataSet accountbankSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_accountbanks", selectbankFields, accountbankOrgQtr.toArray(), null);
        // Keeps the eight aliased columns; accountid stays until the section's final projection.
        accountbankSet = accountbankSet.select(new String[]{"accountid","org","bankaccountnumber","acctstyle","bank","acctpropertyname","acctproperty","acctstatus"});
        //银行账户期初信息
        QFilter cashmgtinitOrgQtr = new QFilter("org.number","=",company);//现金银行期初
        //通过银行账户id查询 期初
        String selectcashmgtinitFields = "org.id as org,entrybank.bank_accountbank.id as accountbankid,entrybank.bank_journalbalance as journalbalance";
        // Initial balances come from the bank entry rows of cas_cashmgtinit, each giving an
        // account id and its journal balance. The left join below keeps accounts with no entry row
        // and gives them a journal balance of 0.
        DataSet cashmgtinitSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_cashmgtinit",
                selectcashmgtinitFields, cashmgtinitOrgQtr.toArray(), null);
        //在银行账户中加登账余额字段
        accountbankSet = accountbankSet.leftJoin(cashmgtinitSet).on("accountid","accountbankid")
                .select(Common.addFileds(Common.getDataSetFieldArray(accountbankSet),"case when journalbalance = null then 0 else journalbalance end as journalbalance"))
                .finish();
        //查询银行账户查询开始日期之前的流水信息
        QFilter journalLasttQtr = new QFilter("bizdate","<",selectStartDate);
        // Together with the date filter above, this selects this company's bank journal rows dated
        // strictly before the start date. Their net movement bridges the initial balance and the
        // period's opening balance.
        QFilter journalOrgQtr = new QFilter("org.number","=",company);
        String selectjournalLastFields="accountbank.id as journalid,debitamount,creditamount";
        DataSet bankjournalLastSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_bankjournal",
                selectjournalLastFields, journalLasttQtr.and(journalOrgQtr).toArray(), null);
        // Nulls become 0 before grouping, so a bill with only a debit or only a credit still adds
        // correctly.
        bankjournalLastSet =bankjournalLastSet.select(new String[]{"journalid",
                "case when debitamount = null then 0 else  debitamount end debitamount",
                "case when creditamount = null then 0 else  creditamount end creditamount"});
        // One row per account with its total earlier debits and credits.
        bankjournalLastSet =bankjournalLastSet.groupBy(new String[]{"journalid"}).sum("debitamount","debitamount").sum("creditamount","creditamount").finish();
        // Defaults the grouped sums to 0 again before they are subtracted.
        bankjournalLastSet =bankjournalLastSet.select(new String[]{"journalid",
                "case when debitamount = null then 0 else  debitamount end debitamount",
                "case when creditamount = null then 0 else  creditamount end creditamount"});
        // Net earlier movement. For an account with initial balance 1000, earlier debits 300 and
        // credits 100, amount is 200. The following lines default a missing amount to 0 and set
        // journalbalance to 1000 + 200 = 1200, the opening balance of the period.
        bankjournalLastSet =bankjournalLastSet.select(new String[]{"journalid",
                "debitamount - creditamount as amount"});
        //账户余额上期余额=期初+本期前发生额

        //在银行账户加入账户的上期余额
        accountbankSet =accountbankSet.leftJoin(bankjournalLastSet).on("accountid","journalid")
                .select(Common.addFileds(Common.getDataSetFieldArray(accountbankSet),"case when amount = null then 0 else  amount end amount"))
                .finish();
        //计算期初余额=期初+本期前发生额
        accountbankSet=accountbankSet.select(new String[]{"accountid","org","bankaccountnumber","acctstyle","bank",
        "acctpropertyname","acctproperty","journalbalance + amount as journalbalance","acctstatus"});
        //查询银行账户本期数据
        QFilter journalStartQtr = new QFilter("bizdate",">=",selectStartDate);
        // Both bounds are inclusive, so a bill dated exactly on the start date counts in the
        // period and not in the earlier movement, which uses a strict less-than.
        QFilter journalEndQtr = new QFilter("bizdate","<=",selectEndDate);
        QFilter journalOrgNumQtr = new QFilter("org.number","=",company);
        QFilter journalQtr = journalStartQtr.and(journalEndQtr).and(journalOrgNumQtr);
        String selectjournalFields="accountbank.id as journalid,debitamount,creditamount";
        // The period's bank journal rows, restricted to the same company as the earlier query.
        DataSet bankjournalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_bankjournal",
                selectjournalFields, journalQtr.toArray(), null);

        // Sums are grouped per account without defaulting nulls first; the left join below
        // defaults them to 0, which also covers accounts with no bill in the period. The closing
        // remamount is journalbalance + debit - credit, e.g. 1200 + 500 - 200 = 1500.
        bankjournalSet = bankjournalSet.groupBy(new String[]{"journalid"}).sum("debitamount","debitamount").sum("creditamount","creditamount").finish();
        //在银行账户加入账户的本期数据
        accountbankSet =accountbankSet.leftJoin(bankjournalSet).on("accountid","journalid")
                .select(Common.addFileds(Common.getDataSetFieldArray(accountbankSet),
                        "case when debitamount = null then 0 else  debitamount end debitamount",
                        "case when creditamount = null then 0 else  creditamount end creditamount"))
                .finish();
        //期末余额=期初余额+借方发生额-贷方发生额
        accountbankSet =accountbankSet.select(Common.addFileds(Common.getDataSetFieldArray(accountbankSet),
        "journalbalance + debitamount - creditamount as remamount"));
        //按账户用途拆分专用账户(ZHYT03)与一般账户余额
        accountbankSet =accountbankSet.select(Common.addFileds(Common.getDataSetFieldArray(accountbankSet),
        "case when acctproperty = 'ZHYT03' then remamount end as band",
                "case when acctproperty != 'ZHYT03' then remamount end as normal"));
        //现金账户新增空字段
        accountbankSet = accountbankSet.addField("0","cash");
        //应收承兑新增空字段
        accountbankSet = accountbankSet.addField("0","receacce");
        //应付承兑新增空字段
        accountbankSet = accountbankSet.addField("0","payacce");
        // Before this select, the ZHYT03 split has no else branch: with acctproperty ZHYT03, band
        // is 1500 and normal is null, otherwise the reverse. cash, receacce and payacce are
        // constant 0. This select drops accountid and fixes the column order that all four
        // sections share for the union.
        accountbankSet =accountbankSet.select(new String[]{"org","bankaccountnumber","acctstyle","bank",
                "acctpropertyname","acctproperty","journalbalance","debitamount","creditamount","remamount",
                "normal","band","cash","receacce","payacce","acctstatus"});
        //2)现金账户
        String selectaccountcashFields = "id as cashid,org.id as org";
        // Cash accounts of the chosen company; cashid joins the initial balance and the cash
        // journals onto them.
        QFilter accountcashQtr = new QFilter("org.number","=",company);
        DataSet accountcashSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_accountcash",
                selectaccountcashFields, accountcashQtr.toArray(), null);
        accountcashSet = accountcashSet.select(new String[]{"cashid","org"});
        //在现金账户中加现金期初和现金流水
        //查询现金账户期初
        QFilter cashOrgQtr = new QFilter("org.number","=",company);//现金银行期初

        // Cash initial balances come from the cash entry rows of the same cas_cashmgtinit bill.
        // The join below defaults a missing balance to 0.
        String selectcashinitFields = "org.id as org,entrycash.cash_accountcash.id as cashid,entrycash.cash_balance as balance";
        DataSet cashinitSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_cashmgtinit",
                selectcashinitFields, cashOrgQtr.toArray(), null);


        //在现金账户中加入现金的期初余额
        accountcashSet =accountcashSet.leftJoin(cashinitSet).on("cashid","cashid")
                .select(Common.addFileds(Common.addFileds(Common.getDataSetFieldArray(accountcashSet)),
                        "case when balance = null then 0 else  balance end as balance"))
                .finish();

        QFilter cashjournalLasttQtr = new QFilter("bizdate","<",selectStartDate);
        QFilter cashjournalOrgQtr = new QFilter("org.number","=",company);
        String selectcashjournalLastFields="accountcash.id as cashid,debitamount,creditamount";
        // Cash journal rows dated strictly before the start date, mirroring the bank section.
        DataSet cashjournalLastSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_cashjournal",
                selectcashjournalLastFields, cashjournalLasttQtr.and(cashjournalOrgQtr).toArray(), null);
        // Null amounts become 0 so the per-account sums are not affected by one-sided bills.
        cashjournalLastSet =cashjournalLastSet.select(new String[]{"cashid",
                "case when debitamount = null then 0 else  debitamount end debitamount",
                "case when creditamount = null then 0 else  creditamount end creditamount"});
        cashjournalLastSet =cashjournalLastSet.groupBy(new String[]{"cashid"}).sum("debitamount","debitamount").sum("creditamount","creditamount").finish();
        // Net earlier cash movement. Below, it is defaulted to 0 when missing and added to the
        // initial balance, e.g. 300 + (80 - 50) = 330 as the opening balance.
        cashjournalLastSet =cashjournalLastSet.select(new String[]{"cashid",
                "debitamount - creditamount as amount"});
        //在现金账户加入账户的上期余额
        accountcashSet =accountcashSet.leftJoin(cashjournalLastSet).on("cashid","cashid")
                .select(Common.addFileds(Common.addFileds(Common.getDataSetFieldArray(accountcashSet)),
                        "case when amount = null then 0 else  amount end amount"))
                .finish();
        //计算期初余额=期初+本期前发生额
        accountcashSet=accountcashSet.select(new String[]{"cashid","org","balance + amount as  balance"});
        //查询现金账户本期数据
        QFilter cashjournalStartQtr = new QFilter("bizdate",">=",selectStartDate);
        QFilter cashjournalEndQtr = new QFilter("bizdate","<=",selectEndDate);
        QFilter cashjournalOrgNumQtr = new QFilter("org.number","=",company);
        // Same inclusive date window and company filter as the bank period query.
        QFilter cashjournalQtr = cashjournalStartQtr.and(cashjournalEndQtr).and(cashjournalOrgNumQtr);
        String selectcashjournalFields="accountcash.id as cashid,debitamount,creditamount";
        DataSet cashjournalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_cashjournal",
                selectcashjournalFields, cashjournalQtr.toArray(), null);

        // Per-account period totals. The join below defaults them to 0, and remamount = balance +
        // debit - credit, e.g. 330 + 100 - 40 = 390. That closing value is also copied into cash,
        // with null turned into 0.
        cashjournalSet = cashjournalSet.groupBy(new String[]{"cashid"}).sum("debitamount","debitamount").sum("creditamount","creditamount").finish();
        //在现金账户加入账户的本期数据
        accountcashSet =accountcashSet.leftJoin(cashjournalSet).on("cashid","cashid")
                .select(Common.addFileds(Common.getDataSetFieldArray(accountcashSet),
                        "case when debitamount = null then 0 else  debitamount end  debitamount",
                " case when creditamount = null then 0 else  creditamount end  creditamount"))
                .finish();
        //期末余额=期初余额+借方发生额-贷方发生额
        accountcashSet =accountcashSet.select(Common.addFileds(Common.getDataSetFieldArray(accountcashSet),
                "balance + debitamount - creditamount as remamount"));
        //现金账户
        accountcashSet =accountcashSet.select(Common.addFileds(Common.getDataSetFieldArray(accountcashSet),
                        "case when remamount = null then 0 else  remamount end   as cash"))
                        ;
        //银行账户新增空字段
            accountcashSet = accountcashSet.addNullField("bankaccountnumber");
            // Cash rows have no bank details, so these descriptive columns are null. normal, band,
            // receacce and payacce are set to 0, so the closing balance shows only in remamount
            // and cash.
            accountcashSet = accountcashSet.addNullField("acctstyle");
            accountcashSet = accountcashSet.addNullField("bank");
            accountcashSet = accountcashSet.addNullField("acctpropertyname");
        accountcashSet = accountcashSet.addNullField("acctproperty");
        accountcashSet = accountcashSet.addNullField("acctstatus");
            //一般账户、专用账户新增空字段
            accountcashSet = accountcashSet.addField("0","normal");
            accountcashSet = accountcashSet.addField("0","band");
            //应收承兑新增空字段
            accountcashSet = accountcashSet.addField("0","receacce");
            //应付承兑新增空字段
            accountcashSet = accountcashSet.addField("0","payacce");

        // Renames balance to journalbalance so cash rows line up with the bank rows column for
        // column.
        accountcashSet=accountcashSet.select(new String[]{"org","bankaccountnumber","acctstyle","bank",
                "acctpropertyname","acctproperty",
                "balance as journalbalance","debitamount","creditamount","remamount",
                "normal","band","cash",
        "receacce","payacce","acctstatus"
        });
        //3)应收承兑
        //a.1)查询承兑期初数据
        //应收承兑期初
        QFilter beginOrgQtr = new QFilter("entryentity.cqhf_org.number","=",company);
        // Each opening-period entry row carries an org id with both the receivable and the payable
        // starting amounts. This single query feeds both acceptance sections.
        String beginOrgFields = "entryentity.cqhf_org.id as org,entryentity.cqhf_receacce as receacce,entryentity.cqhf_payacce as payacce";
        DataSet beginSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_beginperiod",
                beginOrgFields, beginOrgQtr.toArray(), null);
        beginSet =beginSet.select(new String[]{"org","receacce","payacce"});
        // Two separate copies let the receivable and payable chains each keep only their own
        // starting amount.
        DataSet receacceSet = beginSet.copy();
        receacceSet = receacceSet.select(new String[]{"org","receacce"});
        DataSet payacceSet = beginSet.copy();
        payacceSet = payacceSet.select(new String[]{"org","payacce"});
        //期初余额=期初+前期收款(收款类型HZSKLX0001)-前期收款(指定结算方式)-前期付款(结算方式JSFS09)
        //a.1）查询开始日期之前的收款单
        QFilter recbillLasttQtr = new QFilter("bizdate","<",selectStartDate);
        QFilter recbillOrgQtr = new QFilter("org.number","=",company);
        List<String> settletypeList = new ArrayList<String>();
        settletypeList.add("JSFS07");
        settletypeList.add("JSFS13");
        settletypeList.add("JSFS06");
        QFilter recbilllLastQtr = recbillLasttQtr.and(recbillOrgQtr);
        // Earlier receipts with their receiving-type and settlement-type numbers; each receipt is
        // later classified by both codes independently.
        String selectrecbillLastFields = "org.id as org,actrecamt,receivingtype.number as receivingtype,settletype.number as settletype";
        DataSet recbilllLastSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_recbill",
                selectrecbillLastFields, recbilllLastQtr.toArray(), null);
        recbilllLastSet =recbilllLastSet.select(new String[]{"org", "actrecamt", "receivingtype","settletype"});
        // Defaults the received amount to 0 before classification.
        recbilllLastSet =recbilllLastSet.select(new String[]{"org",
                "case when actrecamt = null then 0 else  actrecamt end as actrecamt ",
                "receivingtype","settletype"});
        //a.2)不同结算类型的金额
        DataSet settleTypeLastSet = recbilllLastSet.select(new String[]{"org", "actrecamt",  "settletype"});
        // Only receipts whose settlement type is JSFS07, JSFS13 or JSFS06 contribute to
        // billdisamount; other rows yield null here.
        settleTypeLastSet = settleTypeLastSet.select(new String[]{"org",
                "case when settletype = 'JSFS07' or  settletype = 'JSFS13'  or  settletype = 'JSFS06' then  actrecamt end as billdisamount"
                });
        settleTypeLastSet = settleTypeLastSet.groupBy(new String[]{"org"}).sum("billdisamount","billdisamount").finish();
        // Attaches each org's total from the listed settlement types to the receivable starting
        // rows.
        receacceSet = receacceSet.leftJoin(settleTypeLastSet).on("org","org")
                .select(Common.addFileds(Common.getDataSetFieldArray(receacceSet),"billdisamount"))
                .finish();
        //a.3)不同收款类型的金额
        DataSet receTypeLastSet = recbilllLastSet.select(new String[]{"org", "actrecamt",  "receivingtype"});
        // Receipts with receiving type HZSKLX0001 contribute to bankamount. A receipt that matches
        // both this type and a listed settlement type counts in both sums, so its effect on the
        // balance nets to 0.
        receTypeLastSet = receTypeLastSet.select(new String[]{"org",
                "case when receivingtype = 'HZSKLX0001'  then  actrecamt end as bankamount"
        });
        receTypeLastSet = receTypeLastSet.groupBy(new String[]{"org"}).sum("bankamount","bankamount").finish();
        // Orgs without an opening-period entry get no row, because the starting set is always the
        // left side of these joins.
        receacceSet = receacceSet.leftJoin(receTypeLastSet).on("org","org")
                .select(Common.addFileds(Common.getDataSetFieldArray(receacceSet),"bankamount"))
                .finish();
        //处理空值
        receacceSet =receacceSet.select(new String[]{"org",
                "case when receacce = null then 0 else receacce end as receacce",
                "case when billdisamount = null then 0 else billdisamount end as  billdisamount",
                "case when bankamount = null then 0 else bankamount end as bankamount"});
        //查询开始日期之前结算方式为JSFS09的付款单
        QFilter paybilllLasttQtr = new QFilter("bizdate","<",selectStartDate);
        QFilter paybilllOrgQtr = new QFilter("org.number","=",company);
        QFilter paysettletypeLastQtr = new QFilter("settletype.number","=","JSFS09");
        // Earlier payment bills of this company settled as JSFS09; their total is subtracted from
        // the receivable opening balance.
        QFilter paybillllLastQtr = paybilllLasttQtr.and(paybilllOrgQtr).and(paysettletypeLastQtr);
        String selectpaybillLastFields = "org.id as org,actpayamt";
        DataSet paybilllLastSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
                selectpaybillLastFields, paybillllLastQtr.toArray(), null);
        // One total of actpayamt per org.
        paybilllLastSet =paybilllLastSet.groupBy(new String[]{"org"}).sum("actpayamt","actpayamt").finish();

        receacceSet = receacceSet.leftJoin(paybilllLastSet).on("org","org")
                .select(Common.addFileds(Common.getDataSetFieldArray(receacceSet),"actpayamt"))
                .finish();
        // Defaults every joined amount to 0. The opening balance below is receacce + bankamount -
        // billdisamount - actpayamt; for example, 10000 + 4000 - 3000 - 1000 = 10000.
        receacceSet =receacceSet.select(new String[]{"org",
                "case when receacce = null then 0 else  receacce end as receacce",
                "case when bankamount = null then 0 else  bankamount end as bankamount",
               "case when billdisamount = null then 0 else  billdisamount end as billdisamount",
                "case when actpayamt = null then 0 else  actpayamt end as actpayamt"
        });
        //期初余额 = 期初 + 前期收入 - 前期支出（不同结算）- 付款单
        receacceSet =receacceSet.select(new String[]{"org", "receacce + bankamount -  billdisamount  - actpayamt as balance"});
        //a.4) 查询本期收款单
        QFilter recbillStartQtr = new QFilter("bizdate",">=",selectStartDate);
        QFilter recbillEndQtr = new QFilter("bizdate","<=",selectEndDate);
        QFilter recbillOrgNumQtr = new QFilter("org.number","=",company);
        // Receipts inside the inclusive date window for the chosen company.
        QFilter recbilllQtr = recbillStartQtr.and(recbillEndQtr).and(recbillOrgNumQtr);
        String selectrecbillFields = "org.id as org,actrecamt,receivingtype.number as receivingtype,settletype.number as settletype";
        DataSet recbilllSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_recbill",
                selectrecbillFields, recbilllQtr.toArray(), null);
        recbilllSet = recbilllSet.select(new String[]{"org", "actrecamt", "receivingtype","settletype"});

        // Sums per org and per code pair first, so each receiving-type and settlement-type
        // combination is classified once.
        recbilllSet = recbilllSet.groupBy(new String[]{"org","receivingtype","settletype"}).sum("actrecamt","actrecamt").finish();
        recbilllSet =recbilllSet.select(new String[]{"org",
                "case when actrecamt = null then 0 else  actrecamt end as actrecamt",
                "receivingtype","settletype"});

        // Same classification rules as for earlier receipts; the in-period closing uses only these
        // two receipt sums.
        recbilllSet = recbilllSet.select(new String[]{"org",  "receivingtype",  "settletype",

                "case when receivingtype = 'HZSKLX0001' then  actrecamt end as bankamount",
                "case when settletype = 'JSFS07' or  settletype = 'JSFS13'  or  settletype = 'JSFS06' then  actrecamt end as billdisamount"
        });


        // Null classifications become 0 before regrouping, so the per-org sums are not affected by
        // unmatched rows.
        recbilllSet = recbilllSet.select(new String[]{"org",   "case when billdisamount = null then 0 else  billdisamount end as billdisamount",
                "case when bankamount = null then 0 else  bankamount end as bankamount"});
        // Collapses to one row per org for the join onto the receivable opening rows.
        recbilllSet = recbilllSet.groupBy(new String[]{"org"}).sum("billdisamount","billdisamount").sum("bankamount","bankamount").finish();
        //a.6)计算期初 + 本期收入（银行） - 本期支出（不同结算）
        receacceSet=receacceSet.leftJoin(recbilllSet).on("org","org")
                .select(new String[]{"org",
                        "case when balance = null then 0 else  balance end as balance ",

                        "case when billdisamount = null then 0 else  billdisamount end as billdisamount",
                        "case when bankamount = null then 0 else  bankamount end as bankamount"})
                .finish();
        // Closing receivable balance. For opening 10000, period bankamount 2000 and billdisamount
        // 500, remamount is 11500. The next select exposes bankamount as the inflow column,
        // billdisamount as the outflow column, and the closing value again as receacce.
        receacceSet = receacceSet.select(new String[]{"org", "balance","bankamount","billdisamount",
        "balance + bankamount-billdisamount as remamount"});
        //应收承兑
        receacceSet = receacceSet.select(new String[]{"org",
        "balance as journalbalance",
        "bankamount as debitamount",
                "billdisamount as creditamount",
                "remamount", "remamount as receacce"
        });
        //应收承兑增加银行账号
        receacceSet = receacceSet.addField("'应收承兑'", "bankaccountnumber");
        //应收承兑银行账户新增空字段
        receacceSet = receacceSet.addNullField("acctstyle");
        // The account-number column holds a fixed label for this row kind. The bank detail columns
        // are null, and normal, band, payacce and cash are set to 0.
        receacceSet = receacceSet.addNullField("acctstatus");
            receacceSet = receacceSet.addNullField("bank");
        receacceSet = receacceSet.addNullField("acctpropertyname");
        receacceSet = receacceSet.addNullField("acctproperty");
        //一般账户、专用账户新增空字段
        receacceSet = receacceSet.addField("0","normal");
        receacceSet = receacceSet.addField("0","band");
        //应付承兑新增空字段
        receacceSet = receacceSet.addField("0","payacce");

        //现金账户新增空字段
        receacceSet = receacceSet.addField("0","cash");
        // Same 16-column layout as the bank and cash sections, so the union below lines up.
        receacceSet =receacceSet.select(new String[]{"org","bankaccountnumber","acctstyle","bank",
                "acctpropertyname","acctproperty","journalbalance","debitamount","creditamount","remamount",
                "normal","band","cash","receacce","payacce","acctstatus"});
        //4)应付信息
        //期初余额=期初+前期付款（指定结算方式）-前期付款（付款类型FKLX0107）
        //a.1）查询开始日期之前的付款单
        QFilter paybillLasttQtr = new QFilter("bizdate","<",selectStartDate);
        QFilter paybillOrgQtr = new QFilter("org.number","=",company);
        QFilter paybilllLastQtr = paybillLasttQtr.and(paybillOrgQtr);
        // paymenttype is aliased as receivingtype here, so the earlier payment rows carry the same
        // column names as the receipt rows.
        String selecpaybillLastFields = "org.id as org,actpayamt,paymenttype.number as receivingtype,settletype.number as settletype";
        DataSet paybillLastSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
                selecpaybillLastFields, paybilllLastQtr.toArray(), null);
        paybillLastSet = paybillLastSet.select(new String[]{"org",  "case when actpayamt = null then 0 else  actpayamt end as actpayamt", "receivingtype","settletype"});

        DataSet paysettletypeLastSet = paybillLastSet.select(new String[]{"org","case when actpayamt = null then 0 else  actpayamt end as actpayamt",  "settletype"
        });
        // Earlier payments settled as JSFS07, JSFS13 or JSFS06 feed paybankamount, which increases
        // the payable opening balance.
        paysettletypeLastSet = paysettletypeLastSet.select(
                new String[]{ "org",
                "case when settletype = 'JSFS07' or  settletype = 'JSFS13'  or  settletype = 'JSFS06' then  actpayamt end as paybankamount"
        });
        paysettletypeLastSet = paysettletypeLastSet.groupBy(new String[]{"org"}).sum("paybankamount","paybankamount").finish();
        // Attaches each org's total from the listed settlement types to the payable starting rows.
        payacceSet = payacceSet.leftJoin(paysettletypeLastSet).on("org","org")
                .select(Common.addFileds(Common.getDataSetFieldArray(payacceSet),"paybankamount"))
                .finish();
        //a.3)不同付款类型的金额
        DataSet payreceivingtypeLastSet = paybillLastSet.select(new String[]{"org", "case when actpayamt = null then 0 else  actpayamt end as actpayamt",  "receivingtype"});
        // Earlier payments of type FKLX0107 feed receamount, which decreases the payable opening
        // balance; a bill matching both rules counts in both.
        payreceivingtypeLastSet = payreceivingtypeLastSet.select(new String[]{"org",
                "case when receivingtype = 'FKLX0107' then  actpayamt end as receamount"
        });
        payreceivingtypeLastSet = payreceivingtypeLastSet.groupBy(new String[]{"org"}).sum("receamount","receamount").finish();
        payacceSet = payacceSet.leftJoin(payreceivingtypeLastSet).on("org","org")
                .select(Common.addFileds(Common.getDataSetFieldArray(payacceSet),"receamount"))
                .finish();
        // Defaults each joined amount to 0 before the arithmetic on the next line.
        payacceSet =payacceSet.select(new String[]{"org",
                "case when payacce = null then 0 else  payacce end as payacce",
                "case when paybankamount = null then 0 else  paybankamount end as paybankamount",
                "case when receamount = null then 0 else  receamount end as receamount"});
        // Payable opening balance, e.g. a starting amount of 5000 plus 1500 from the listed
        // settlement types minus 700 of FKLX0107 payments gives 5800.
        payacceSet =payacceSet.select(new String[] {"org", "payacce + paybankamount - receamount as payacce"});

        //a.4) 查询本期付款单
        QFilter paybillStartQtr = new QFilter("bizdate",">=",selectStartDate);
        QFilter paybillEndQtr = new QFilter("bizdate","<=",selectEndDate);
        QFilter paybillOrgNumQtr = new QFilter("org.number","=",company);
        // Payment bills inside the inclusive date window for the chosen company.
        QFilter paybilllQtr = paybillStartQtr.and(paybillEndQtr).and(paybillOrgNumQtr);
        String selectpayFields = "org.id as org,actpayamt,paymenttype.number as paymenttype,settletype.number as settletype";
        DataSet paybilllSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
                selectpayFields, paybilllQtr.toArray(), null);
        paybilllSet = paybilllSet.select(new String[]{"org", "actpayamt", "paymenttype","settletype"});

        paybilllSet =paybilllSet.select(new String[]{"org",
                "case when actpayamt = null then 0 else  actpayamt end as actpayamt",
                "paymenttype","settletype"});
        // FKLX0107 payments become billdisamount and listed-settlement payments become bankamount.
        // Unlike the receipts, rows are not pre-grouped by code pair before this classification.
        paybilllSet = paybilllSet.select(new String[]{"org",  "paymenttype",  "settletype",

                "case when paymenttype = 'FKLX0107' then  actpayamt end as billdisamount",
                "case when settletype = 'JSFS07' or  settletype = 'JSFS13'  or  settletype = 'JSFS06' then  actpayamt end as bankamount"
        });
        paybilllSet = paybilllSet.select(new String[]{"org",   "case when billdisamount = null then 0 else  billdisamount end as billdisamount",
                "case when bankamount = null then 0 else  bankamount end as bankamount"});
        // One row per org with both period totals, ready to join onto the payable opening rows.
        paybilllSet = paybilllSet.groupBy(new String[]{"org"}).sum("bankamount","bankamount").sum("billdisamount","billdisamount").finish();
        //a.6)计算期初 + 本期收入（银行） - 本期支出（不同结算）
        payacceSet=payacceSet.leftJoin(paybilllSet).on("org","org")
                .select(Common.addFileds(Common.getDataSetFieldArray(payacceSet),
                        "case when bankamount = null then 0 else  bankamount end as bankamount",
                        "case when billdisamount = null then 0 else  billdisamount end as billdisamount"))
                .finish();
        // Closing payable balance, e.g. 5800 + 900 - 300 = 6400. The next select puts bankamount
        // in the inflow column, billdisamount in the outflow column, and the closing value again
        // in payacce.
        payacceSet = payacceSet.select(new String[]{"org","payacce","bankamount","billdisamount",
                "payacce + bankamount-billdisamount as remamount"});
        //应付承兑
        payacceSet = payacceSet.select(new String[]{"org",
                "payacce as journalbalance",
                "bankamount as debitamount",
                "billdisamount as creditamount",
                "remamount","remamount as payacce"
        });
        // Payable rows get their own fixed label in the account-number column, with null bank
        // details.
        payacceSet = payacceSet.addField("'应付承兑'","bankaccountnumber");
        payacceSet = payacceSet.addNullField("acctstyle");
        payacceSet = payacceSet.addNullField("bank");
        payacceSet = payacceSet.addNullField("acctpropertyname");
        payacceSet = payacceSet.addNullField("acctproperty");
        payacceSet = payacceSet.addNullField("acctstatus");
        //一般账户、专用账户新增空字段
        payacceSet = payacceSet.addField("0","normal");
        payacceSet = payacceSet.addField("0","band");
        // The unrelated balance columns are set to 0, so the payable closing balance shows only in
        // remamount and payacce.
        payacceSet = payacceSet.addField("0","receacce");

        //现金账户新增空字段
        payacceSet = payacceSet.addField("0","cash");
        // Final shared layout. The lines below union bank, cash, receivable and payable rows, then
        // rename the columns to the report's cqhf_ fields, dropping acctstyle and acctproperty.
        payacceSet = payacceSet.select(new String[]{"org","bankaccountnumber","acctstyle","bank","acctpropertyname","acctproperty","journalbalance","debitamount","creditamount","remamount","normal","band","cash","receacce","payacce","acctstatus"});
        //合并表
        DataSet totalSet = accountbankSet.union(accountcashSet).union(receacceSet).union(payacceSet);
        //查询出与字段列一致的结果
        totalSet = totalSet.select(new String[]{"org as cqhf_org","bankaccountnumber as cqhf_accpunt","acctstatus as cqhf_acctstatus","bank as cqhf_bank","acctpropertyname as cqhf_acctproperty","journalbalance as cqhf_lastbalance","debitamount as cqhf_inflow","creditamount as cqhf_outflow","remamount as cqhf_remainamount","normal as cqhf_normal","band as cqhf_band","cash as cqhf_cash","receacce as cqhf_receacce","payacce as cqhf_payacce"});
        //过滤掉余额为0的
        totalSet = totalSet.filter("cqhf_remainamount != 0");
        // The returned set holds only rows with a non-zero closing balance. For example, an
        // account with opening balance 200, no inflow and outflow 200 closes at 0 and is left out.
        return totalSet;
    }
}
