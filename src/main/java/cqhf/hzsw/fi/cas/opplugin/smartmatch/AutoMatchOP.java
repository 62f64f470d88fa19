/*
 * After the operation's transaction, reads the comma-separated ids of the selected auto-match
 * results from the operation option and passes them to doConfirmMatchOp. That method loads each
 * result with its smart-match rule. Each one-to-one or one-to-many result yields one
 * AutoMatchInfoParam per business-bill entry, paired with the result's first entry, the
 * transaction detail. It then walks those params. For every paid bill of type cas_paybill, it
 * copies the bizdate of the bei_intelpay record with the detail's id into the bill's paydate and
 * saves the bills one at a time.
 */
package cqhf.hzsw.fi.cas.opplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.enums.MatchRelEnum;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

public class AutoMatchOP extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 当前选中的单据
        String[] selectedPkDatas = new String[0];
        // Without the selectedRowsData option the array stays empty, so no ids are loaded; with
        // "101,102" it becomes {"101","102"}.
        if (getOption().containsVariable("selectedRowsData")) {
            String selectedRowsDatas = getOption().getVariableValue("selectedRowsData");
            selectedPkDatas = selectedRowsDatas.split(",");
        }
        doConfirmMatchOp(selectedPkDatas);
    }

    /**
     * 根据自动核对结果，用交易明细的业务日期更新付款单的付款日期
     *
     * @param selectedPkDatas 选中的自动核对结果id
     */
    private void doConfirmMatchOp(String[] selectedPkDatas) {
        List<Object> pkList = new ArrayList<>(selectedPkDatas.length);
        for (int i = 0; i < selectedPkDatas.length; i++) {
            // Each part must be a decimal long; a blank or non-numeric part makes Long.valueOf
            // throw NumberFormatException before anything is loaded.
            pkList.add(Long.valueOf(selectedPkDatas[i]));
        }
        // 加载自动核对结果
        DynamicObject[] resultObjArr = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("cas_autocalresult"));
        // Nothing is updated when no result is found for the ids.
        if (EmptyUtil.isEmpty(resultObjArr) || resultObjArr.length <= 0) {
            return;
        }
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(resultObjArr.length);
        // 保存业务单据id作为自动核对的标记
        Set<Object> autoRecOrPayBizBillSet = new HashSet<>(resultObjArr.length);
        Map<Object, String> detailRuleNameMap = new HashMap<>(resultObjArr.length);
        List<Long> detailIds = new ArrayList<>(resultObjArr.length);
        // These are only starting values: sourceEntityKey is reset for each result from its
        // direction, and billFlag is reset for each business entry from its record type.
        String sourceEntityKey = "bei_intelrec";
        String billFlag = "cas_recbill";
        for (DynamicObject resultObj : resultObjArr) {
            Long ruleEntryId = resultObj.getLong("ruleentry");
            DynamicObject smartmatchDO = resultObj.getDynamicObject("smartmatch");
            String direction = smartmatchDO.getString("direction");
            sourceEntityKey = direction.equals("rec") ? "bei_intelrec" : "bei_intelpay";
            DynamicObjectCollection smartMatchEntrys = smartmatchDO.getDynamicObjectCollection("entryentity");
            // Falls back to one-to-one when no entry of the smart-match rule has the result's
            // ruleentry id; if several entries match, the last one wins.
            String matchRel = MatchRelEnum.ONE_TO_ONE.getValue();
            for (DynamicObject smartEntry : smartMatchEntrys) {
                if (smartEntry.getLong("id") == ruleEntryId) {
                    matchRel = smartEntry.getString("e_matchrel");
                }
            }
            DynamicObjectCollection entryentity = resultObj.getDynamicObjectCollection("entryentity");
            MatchRelEnum matchRelEnum = MatchRelEnum.getByValue(matchRel);
            // Only one-to-one and one-to-many results produce params; any other relation adds
            // nothing.
            switch (matchRelEnum) {
                case ONE_TO_ONE:
                case ONE_TO_MANY:
                    // Entry 0 is taken as the transaction detail and entries 1..n as business
                    // bills, so a result with three entries yields two params sharing the same
                    // detail number and id.
                    DynamicObject detailEntry = entryentity.get(0);
                    Long detailId = detailEntry.getLong("billid");
                    detailIds.add(detailId);
                    detailRuleNameMap.put(detailId, resultObj.getString("rulename"));
                    for (int i = 1; i < entryentity.size(); i++) {
                        DynamicObject bizEntry = entryentity.get(i);
                        AutoMatchBillTypeEnum billTypeEnum = AutoMatchBillTypeEnum.getByValue(bizEntry.getString("record"));
                        billFlag = billTypeEnum.getBillEntity();
                        String traceType = "";
                        if (billTypeEnum == AutoMatchBillTypeEnum.EXCHANGEBILL) {
                            // Exchange bills get trade type buy for receipts and sell for any
                            // other direction; all other bill types keep an empty trade type.
                            traceType = "rec".equals(direction) ? "buy" : "sell";
                        }
                        Long bizBillid = bizEntry.getLong("billid");
                        if (smartmatchDO.getBoolean("autoconfirm")) {
                            autoRecOrPayBizBillSet.add(bizBillid);
                        }
                        // payamount is used when present, otherwise amount.
                        BigDecimal amt = EmptyUtil.isEmpty(bizEntry.getBigDecimal("payamount")) ? bizEntry.getBigDecimal("amount") : bizEntry.getBigDecimal("payamount");
                        // Every param is tagged one-to-many, whatever relation the rule entry
                        // gave.
                        tAutoMatchInfoList.add(new AutoMatchInfoParam(sourceEntityKey, // 银行事务（款项来源单据标识）
                                detailEntry.getString("num"),
                                detailEntry.getLong("billid"),
                                billFlag,
                                bizEntry.getString("num"), // billno
                                bizEntry.getLong("billid"), // entry.billid
                                bizEntry.getLong("billentryid"), // entry.billentryid
                                resultObj.getLong("currency.id"), traceType, amt,
                                null,
                                null,
                                resultObj.getString("number"),
                                direction, // bo.direction
                                resultObj.getString("rulename"), // auto.match.rulename
                                MatchRelEnum.ONE_TO_MANY.getValue()
                        ));
                    }

                    break;
                default:
                    break;
            }
        }
        //付款单的付款日期更新为交易明细的业务日期
        if (tAutoMatchInfoList.size() > 0) {
            // Each param triggers its own loads and save, so a paid bill referenced by several
            // params is loaded and saved once per param, each time with that param's detail date.
            for (AutoMatchInfoParam item : tAutoMatchInfoList) {
                String recedBillType = item.getRecedBillType();
                if ("cas_paybill".equals(recedBillType)) {
                    Long transDetailId = item.getTransDetailId();
                    // The detail is always looked up as bei_intelpay, regardless of the
                    // sourceEntityKey stored in the param; if no such record exists the bill is
                    // left unchanged.
                    DynamicObject intelpayObj = BusinessDataServiceHelper.loadSingle(transDetailId, "bei_intelpay");
                    if (intelpayObj != null) {
                        String transDetailNumber = item.getTransDetailNumber();
                        Date bizdate = intelpayObj.getDate("bizdate");
                        String recedBillNumber = item.getRecedBillNumber();
                        Long recedBillId = item.getRecedBillId();
                        DynamicObject casPaybill = BusinessDataServiceHelper.loadSingle(recedBillId, "cas_paybill");
                        if (casPaybill != null) {
                            // The payment date is overwritten even when the detail's bizdate is
                            // null.
                            casPaybill.set("paydate", bizdate);
                            SaveServiceHelper.save(new DynamicObject[]{casPaybill});
                        }
                    }
                }
            }
        }
    }
}
