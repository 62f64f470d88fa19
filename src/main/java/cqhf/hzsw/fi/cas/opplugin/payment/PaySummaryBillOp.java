/*
 * After the operation's transaction, rebuilds each summary bill's cqhf_subentryentity from the
 * ap_payapply entries linked upstream of its entries, then spreads each entry's cqhf_appamount
 * across those rows. Source rows come from the BOTP link tracker. For each one, the application's
 * date and bill number are loaded, and its unpaid amount is queried as apply amount less locked
 * amount. Records go into a TreeMap keyed by the nested PaymentRecord, so subentries are added
 * earliest application first, and the allocation pass fills them in that order. Each bill is saved
 * after the rebuild and again after allocation.
 */
package cqhf.hzsw.fi.cas.opplugin.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 付款汇总单回写付款申请单单据内码到付款汇总单-付款明细 字段，并且回写付款申请单到付款汇总单-付款明细 字段
 */
public class PaySummaryBillOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // cqhf_appamount is read by both passes in afterExecuteOperationTransaction, so it is
        // added to the fields the operation loads.
        e.getFieldKeys().add("cqhf_appamount");
    }

    /**
     * Sort key for the TreeMap below. Inside this class the nested type shadows the same-package
     * top-level PaymentRecord. It declares no equals or hashCode, so key matching in the TreeMap
     * rests on compareTo alone.
     */
    class PaymentRecord implements Comparable<PaymentRecord> {
        Date applyDate;
        Long sourceBillId;

        public PaymentRecord(Date applyDate, Long sourceBillId) {
            this.applyDate = applyDate;
            this.sourceBillId = sourceBillId;
        }

        /**
         * TreeMap treats keys that compare as 0 as the same key, so two source rows with the same
         * apply date and bill id share one list. A null date or bill id throws
         * NullPointerException.
         */
        @Override
        public int compareTo(@NotNull PaymentRecord other) {
            // First compare by applyDate (ascending)
            int result = this.applyDate.compareTo(other.applyDate);
            if (result == 0) {
                // If applyDate is the same, compare by sourceBillId (ascending)
                result = this.sourceBillId.compareTo(other.sourceBillId);
            }
            return result;
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null && datas.length > 0) {
            // The map is created once for all selected bills. Records from earlier bills stay in
            // it but attach only where their entry id matches an entry of the bill being rebuilt.
            TreeMap<PaymentRecord, List<PaymentDetail>> sortedRecords = new TreeMap<>();

            for (DynamicObject data : datas) {
                TableDefine srcMainTable = EntityMetadataCache.loadTableDefine("ap_payapply", "ap_payapply");
                TableDefine srcEntryTable = EntityMetadataCache.loadTableDefine("ap_payapply", "entry");
                String targetEntityNumber = this.billEntityType.getName();
                String targetEntryKey = "entryentity";
                TableDefine tagEntryTable = EntityMetadataCache.loadTableDefine(targetEntityNumber, targetEntryKey);

                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");

                for (DynamicObject entry : entrys) {
                    Set<Object> entryIds = new HashSet<>();
                    entryIds.add(entry.getLong("id"));
                    BigDecimal appAmount = entry.getBigDecimal("cqhf_appamount");
                    Long entryId = entry.getLong("id");
                    // Only entries with a positive amount look up sources. Any other entry ends up
                    // with an empty subentry collection after the clear below.
                    if (appAmount.compareTo(BigDecimal.ZERO) > 0) {

                        // Upstream link nodes are loaded for this single summary-bill entry row.
                        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes("cqhf_paysummarybill", "entryentity", entryIds.toArray(new Long[0]));
                        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
                            Long targetEntryId = linkUpNode.getRowId().getEntryId();
                            // Filtering by the ap_payapply entry table id gives nodes whose row
                            // ids carry the source bill id and source entry id.
                            List<BFRowLinkUpNode> srcRowNodes = linkUpNode.findSourceNodes(srcEntryTable.getTableId());
                            for (BFRowLinkUpNode srcRowNode : srcRowNodes) {
                                Long sourceEntryId = srcRowNode.getRowId().getEntryId();
                                Long sourceBillid = srcRowNode.getRowId().getBillId();

                                // The full application is loaded once per linked source row, only
                                // to read applydate and billno.
                                DynamicObject payapply = BusinessDataServiceHelper.loadSingle(sourceBillid, "ap_payapply");
                                Date applyDate = payapply.getDate("applydate");
                                String sourceBill = payapply.getString("billno");

                                QFilter qFilter_1 = new QFilter("entry.id", "=", sourceEntryId);
                                // The unpaid amount is computed in the query for the single
                                // matching entry. For example, e_applyamount 1000 and lockedamt
                                // 300 give nopayamount 700.
                                DynamicObject payapplyBill = QueryServiceHelper.queryOne("ap_payapply", "entry.e_applyamount - entry.lockedamt as nopayamount ", new QFilter[]{qFilter_1});
                                BigDecimal nopayamount = payapplyBill.getBigDecimal("nopayamount");
                                PaymentDetail record = new PaymentDetail(entryId, sourceEntryId, sourceBillid, sourceBill, nopayamount);
                                PaymentRecord key = new PaymentRecord(applyDate, sourceBillid);
                                // Records for the same key are appended in link order, so that
                                // order is kept within one application.
                                sortedRecords.computeIfAbsent(key, k -> new ArrayList<>()).add(record);
                            }
                        }

                    }
                }


                // Clearing first makes each run replace the subentries rather than append to rows
                // from a previous run.
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("cqhf_subentryentity");
                    subentryentity.clear();
                }


                // Iteration follows the key order: ascending apply date, then ascending bill id.
                for (Map.Entry<PaymentRecord, List<PaymentDetail>> dateEntry : sortedRecords.entrySet()) {
                    PaymentRecord key = dateEntry.getKey();

                    for (PaymentDetail record : dateEntry.getValue()) {
                        Long recordEntryId = record.getEntryId();
                        BigDecimal noPayAmount = record.getNoPayAmount();
                        Long sourceBillId = record.getSourceBillId();
                        String sourceBillno = record.getSourceBillno();
                        Long sourceEntryId = record.getSourceEntryId();

                        for (DynamicObject entry : entrys) {
                            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("cqhf_subentryentity");
                            BigDecimal appAmount = entry.getBigDecimal("cqhf_appamount");
                            long sourceId = entry.getLong("id");
                            // recordEntryId is unboxed to long, so ids are compared by value, not
                            // by reference.
                            if (recordEntryId == sourceId) {
                                DynamicObject subentryentityObj = subentryentity.addNew();
                                subentryentityObj.set("cqhf_sourcebill", sourceBillno);
                                subentryentityObj.set("cqhf_sourcebillid", sourceBillId);
                                subentryentityObj.set("cqhf_sourceentryid", sourceEntryId);
                                subentryentityObj.set("cqhf_sourceamount", noPayAmount);
                            }
                        }
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{data});
            }

            // The second pass reads the subentries in the order the rebuild added them, so earlier
            // applications are filled first.
            for (DynamicObject data : datas) {
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    BigDecimal appAmount = entry.getBigDecimal("cqhf_appamount");
                    // enappAmount holds what is left of the entry's amount for the next subentry.
                    BigDecimal enappAmount = appAmount;

                    DynamicObjectCollection subentryentitys = entry.getDynamicObjectCollection("cqhf_subentryentity");
                    for (DynamicObject subentryentity : subentryentitys) {
                        BigDecimal sourceAmount = subentryentity.getBigDecimal("cqhf_sourceamount");
                        // Example: appAmount 100 and source amounts 60, 30, 50 give 60 (40 left),
                        // 30 (10 left), then 10 (-40 left); any further row gets 0. If the
                        // remainder is exactly 0, no branch matches and the new row keeps its
                        // initial value.
                        if (enappAmount.compareTo(BigDecimal.ZERO) < 0) {
                            subentryentity.set("cqhf_enappamount", BigDecimal.ZERO);
                        } else if (sourceAmount.compareTo(enappAmount) == 0) {
                            subentryentity.set("cqhf_enappamount", sourceAmount);
                        } else if (sourceAmount.compareTo(enappAmount) > 0 && enappAmount.compareTo(BigDecimal.ZERO) > 0) {
                            subentryentity.set("cqhf_enappamount", enappAmount);
                        } else if (sourceAmount.compareTo(enappAmount) < 0) {
                            subentryentity.set("cqhf_enappamount", sourceAmount);
                        }
                        // The full source amount is always subtracted, so the remainder can go
                        // negative, which sends later rows to the zero branch.
                        enappAmount = enappAmount.subtract(sourceAmount);
                    }
                }

                SaveServiceHelper.save(new DynamicObject[]{data});

            }

        }
    }
}
