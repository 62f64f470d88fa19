/*
 * During an audit, splits a single write-back total across several source entry rows. Rows are
 * taken in ascending entry id order. Each row is capped at the amount its source bill entry
 * allows, and rows reached after the total is used up get zero.
 */
package cqhf.hzsw.scmc.costplan.botp;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcWriteDailyBill extends AbstractWriteBackPlugIn{
    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        // With no per-row map, or only one row, there is nothing to split, so the platform's own
        // values stand.
        if (e.getSrcRowVal() == null || e.getSrcRowVal().size() <= 1) {
            return;
        }

        this.getCurrLinkSetItem();
        this.getTargetSubMainType();
        // Only the audit operation is redistributed; every other operation keeps the per-row
        // values it was given.
        if ("audit".equalsIgnoreCase(this.getOpType())) {
            BigDecimal allVal = e.getVal();
            // This is the event's own map, so each put below directly replaces the value written
            // back to that row.
            Map<BFRowId, BigDecimal> srcRowVal = e.getSrcRowVal();
            // 按源单分录id排序，依次分摊回写值
            List<Map.Entry<BFRowId, BigDecimal>> sortedEntries = srcRowVal.entrySet()
                .stream()
                .sorted((entry1, entry2) -> Long.compare(entry1.getKey().getEntryId(), entry2.getKey().getEntryId()))
                .collect(Collectors.toList());
            // Because the guard above needs more than one row, i is at least 2 here and never
            // changes, so the i > 0 test always passes.
            int i = sortedEntries.size();
            for (Map.Entry<BFRowId, BigDecimal> entry : sortedEntries) {
                BFRowId rowId = entry.getKey();
                rowId.getMainTableId();
                rowId.getTableId();
                rowId.getBillId();
                Long entryId = rowId.getEntryId();
                // The same entry id is looked up in four bill types, and each query aliases its
                // amount field to cqhf_provision so one key reads any of them. A row found in none
                // of them keeps its original value.
                QFilter sourceEntryQtr = new QFilter("entryentity.id", QFilter.equals, entryId);
                DynamicObject dailyBill = QueryServiceHelper.queryOne("cqhf_dailybill", "entryentity.cqhf_provision as cqhf_provision",
                new QFilter[]{sourceEntryQtr});
                DynamicObject capitalbil = QueryServiceHelper.queryOne("cqhf_capitalbill", "entryentity.cqhf_applyamount as cqhf_provision", 
                new QFilter[]{sourceEntryQtr});
                DynamicObject delaybill = QueryServiceHelper.queryOne("cqhf_delaybill", "entryentity.cqhf_applyamounttotal as cqhf_provision", 
                new QFilter[]{sourceEntryQtr});
                DynamicObject grainsbill = QueryServiceHelper.queryOne("cqhf_grainstorage", "entryentity.cqhf_applyamount as cqhf_provision", 
                new QFilter[]{sourceEntryQtr});
                BigDecimal provision = BigDecimal.ZERO;
                if(i > 0 && (dailyBill != null || capitalbil != null || delaybill != null || grainsbill != null)){
                    if(allVal.compareTo(BigDecimal.ZERO)>0){
                        // When several bill types match, the first match in this order supplies
                        // the cap: daily, capital, delay, grain storage.
                        if(dailyBill != null){
                            provision = dailyBill.getBigDecimal("cqhf_provision");
                        } else if(capitalbil != null){
                            provision = capitalbil.getBigDecimal("cqhf_provision");
                        } else if(delaybill != null){
                            provision = delaybill.getBigDecimal("cqhf_provision");
                        } else if(grainsbill != null){
                            provision = grainsbill.getBigDecimal("cqhf_provision");
                        }
                        // Each row gets the smaller of the remaining total and its cap. For
                        // example, a total of 100 with caps 60, 70 and 30 gives 60, then 40, then
                        // 0.
                        if(allVal.compareTo(provision)>0){
                            srcRowVal.put(rowId, provision);
                        } else {
                            srcRowVal.put(rowId, allVal);
                        }
                        // The whole cap is subtracted even when only part of it was granted, so
                        // the remainder can go negative. In the example it goes 100, then 40, then
                        // -30, and later rows then fall to the zero branch.
                        allVal = allVal.subtract(provision);
                    } else {
                        // 回写值已分摊完，其余行回写0
                        srcRowVal.put(rowId, BigDecimal.ZERO);
                    }
                }
            }
        }
        return;
    }
}
