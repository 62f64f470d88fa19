/*
 * On audit of a summary bill, pushes the payment-application entries listed in its
 * cqhf_subentryentity rows into new cas_paybill bills and then sets the bill's cqhf_istruecas
 * flag. onPreparePropertys has the subentry fields loaded. beforeExecuteOperationTransaction
 * collects one selected row per subentry with a positive cqhf_enappamount, calls the conversion
 * service once per bill, and on success sets the flag and saves the bill. A failed push throws
 * with the first bill report's message.
 */
package cqhf.hzsw.fi.cas.opplugin.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 付款汇总单审核时，把原单剩余金额下推至付款处理单
 */
public class PaySummaryBillAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each field read or written in beforeExecuteOperationTransaction is listed here so the
        // platform loads it onto the data entities handed to the operation.
        e.getFieldKeys().add("cqhf_enappamount");
        e.getFieldKeys().add("cqhf_sourcebillid");
        e.getFieldKeys().add("cqhf_sourceentryid");
        e.getFieldKeys().add("cqhf_istruecas");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();

        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
                // Rows are collected per summary bill, so each bill gets its own push call.
                List<ListSelectedRow> selectedRows = new ArrayList<>();

                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection subentryentitys = entry.getDynamicObjectCollection("cqhf_subentryentity");
                    for (DynamicObject subentryentity : subentryentitys) {
                        BigDecimal enappamount = subentryentity.getBigDecimal("cqhf_enappamount");
                        // Only subentries with a positive allocated amount are pushed, so a zero
                        // amount leaves that source entry out.
                        if (enappamount.compareTo(BigDecimal.ZERO) > 0) {
                            ListSelectedRow row = new ListSelectedRow();
                            // The source bill id and entry id come from the subentry rows that
                            // PaySummaryBillOp fills. They point at an ap_payapply bill and its
                            // "entry" row.
                            row.setPrimaryKeyValue(subentryentity.getLong("cqhf_sourcebillid"));
                            row.setEntryEntityKey("entry");
                            row.setEntryPrimaryKeyValue(subentryentity.getLong("cqhf_sourceentryid"));
                            selectedRows.add(row);
                        }
                    }
                }

                // A bill with no positive subentry amount is skipped entirely: no push, no flag,
                // no save.
                if (selectedRows.size() > 0) {
                    PushArgs pushArgs = new PushArgs();
                    pushArgs.setSourceEntityNumber("ap_payapply");
                    pushArgs.setTargetEntityNumber("cas_paybill");
                    // Configured conversion rule id for ap_payapply to cas_paybill. pushAndSave
                    // applies it and saves the generated bills in the same call.
                    pushArgs.setRuleId("2033522809619119104");
                    // The conversion report is what fills getBillReports, which the failure branch
                    // reads.
                    pushArgs.setBuildConvReport(true);
                    pushArgs.setSelectedRows(selectedRows);

                    ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
                    if (!pushResult.isSuccess()) {
                        // The exception carries the first bill report's failure text and
                        // propagates out of the audit.
                        String failMessage = pushResult.getBillReports().get(0).getFailMessage();
                        throw new KDBizException("下推失败:" + failMessage);
                    } else {
                        //操作成功
                        String message = "成功生成" + pushResult.getTargetBillIds().size() + "张付款处理单";
                        // The message is set once per bill, so with several audited bills only the
                        // last bill's count remains.
                        this.operationResult.setMessage(message);

                        // The flag is saved right away with its own save call rather than left to
                        // the audit's save.
                        data.set("cqhf_istruecas", true);
                        SaveServiceHelper.save(new DynamicObject[]{data});

                    }
                }

            }
        }
    }
}
